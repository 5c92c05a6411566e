/*
 * Holds a bitmap and draws it with its top-left corner at a given point, recording the rectangle
 * it covers in bounds on each draw.
 */
package com.honeywell.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapOverlay {
    public Bitmap bitmap;
    private Rect bounds;

    public BitmapOverlay(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.bounds = new Rect();
    }

    public int getBitmapWidth() {
        return this.bitmap.getWidth();
    }

    /**
     * Example: a 100×50 bitmap drawn at (10,20) sets bounds to left 10, top 20, right 110, bottom
     * 70.
     */
    public void drawAt(Canvas canvas, int x, int y, Paint paint) {
        this.bounds.left = x;
        this.bounds.right = x + this.bitmap.getWidth();
        this.bounds.top = y;
        this.bounds.bottom = y + this.bitmap.getHeight();
        canvas.drawBitmap(this.bitmap, x, y, paint);
    }
}
