package com.honeywell.plugins.ar;

import android.graphics.Point;

import com.honeywell.barcode.HSMDecodeResult;

/**
 * A decoded barcode as the AR plugin shows it: its corners in view coordinates, the number shown
 * on it, and whether the user picked it.
 */
public class BarcodeFrame {
    public final HSMDecodeResult result;
    public final Point topLeft;
    public final Point topRight;
    public final Point bottomLeft;
    public final Point bottomRight;
    public final int index;
    public boolean selected;

    public BarcodeFrame(HSMDecodeResult result, Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, int index) {
        this.result = result;
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
        this.index = index;
    }

    /**
     * @return whether the point lies inside the quadrilateral of the corners
     */
    public boolean contains(int x, int y) {
        // The corners go in order round the edge. With topRight and bottomLeft swapped, the edges
        // would cross and the test would go wrong.
        Point[] polygon = {topLeft, topRight, bottomRight, bottomLeft};
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            Point a = polygon[i];
            Point b = polygon[j];
            // This is an even-odd ray test that flips for each edge crossed by a ray running right
            // from (x, y). The y test skips horizontal edges, so b.y - a.y is never zero here. The
            // float cast keeps the crossing point fractional.
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (float) (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        // An odd number of crossings means inside; a point exactly on an edge may fall either way.
        return inside;
    }

    public Point getCenter() {
        // Integer division truncates. For example, x corners 0, 10, 0 and 11 sum to 21 and give 5.
        return new Point((topLeft.x + topRight.x + bottomLeft.x + bottomRight.x) / 4,
                (topLeft.y + topRight.y + bottomLeft.y + bottomRight.y) / 4);
    }
}
