package com.honeywell.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;

/**
 * Turns the luminance frames the decoder reads into images an app can show or store.
 */
public class ImageUtils {

    /**
     * @return an opaque grey bitmap of a width x height luminance frame
     */
    public static Bitmap CreateGreyscaleBitmap(byte[] luminance, int width, int height) {
        // luminance needs at least width*height bytes, one per pixel and row by row. Any extra
        // bytes are ignored.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // The mask reads the byte as 0..255, so a byte of -1 is 255 (white), not a negative
            // level.
            int y = luminance[i] & 0xFF;
            pixels[i] = Color.rgb(y, y, y);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * @return a JPEG, at the given quality, of the part of the frame that the barcode's corners
     * enclose
     */
    public static byte[] CreateCroppedGreyscaleJpg(byte[] luminance, int width, int height, BarcodeBounds bounds, int quality) {
        Point[] corners = {bounds.getTopLeft(), bounds.getTopRight(), bounds.getBottomRight(), bounds.getBottomLeft()};
        // Starts from the opposite edges so that the first corner sets all four bounds.
        int left = width, top = height, right = 0, bottom = 0;
        for (Point p : corners) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        // Clamps the box to the frame and widens an empty box to one pixel. For example, if every
        // corner is at x=10, left is 10 and right is 11.
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(width, Math.max(right, left + 1));
        bottom = Math.min(height, Math.max(bottom, top + 1));

        Bitmap frame = CreateGreyscaleBitmap(luminance, width, height);
        Bitmap cropped = Bitmap.createBitmap(frame, left, top, right - left, bottom - top);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // quality is the JPEG quality from 0 to 100.
        cropped.compress(Bitmap.CompressFormat.JPEG, quality, jpg);
        return jpg.toByteArray();
    }
}
