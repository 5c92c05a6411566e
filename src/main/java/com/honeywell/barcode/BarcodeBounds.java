package com.honeywell.barcode;

import android.graphics.Point;

/**
 * The four corners of a barcode in the decoded image, with the size of that image. The decoder
 * gives the corners as {x, y} pairs in the order top left, top right, bottom right, bottom left.
 */
public class BarcodeBounds {
    private final Point topLeft;
    private final Point topRight;
    private final Point bottomRight;
    private final Point bottomLeft;
    private final int originalImageWidth;
    private final int originalImageHeight;

    /**
     * corners must hold at least eight values, with x before y for each corner. A shorter array
     * throws ArrayIndexOutOfBoundsException. The image size is stored unchecked.
     */
    public BarcodeBounds(int[] corners, int imageWidth, int imageHeight) {
        topLeft = new Point(corners[0], corners[1]);
        topRight = new Point(corners[2], corners[3]);
        bottomRight = new Point(corners[4], corners[5]);
        bottomLeft = new Point(corners[6], corners[7]);
        originalImageWidth = imageWidth;
        originalImageHeight = imageHeight;
    }

    public Point getTopLeft() {
        return topLeft;
    }

    public Point getTopRight() {
        return topRight;
    }

    public Point getBottomRight() {
        return bottomRight;
    }

    public Point getBottomLeft() {
        return bottomLeft;
    }

    public int getOriginalImageWidth() {
        return originalImageWidth;
    }

    public int getOriginalImageHeight() {
        return originalImageHeight;
    }
}
