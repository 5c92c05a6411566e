/*
 * Builds camera-style luminance frames for decoder tests. frame allocates one byte per pixel,
 * fills it with white (0xFF) and hands it to draw. draw encodes the text with ZXing's
 * MultiFormatWriter and writes 0 for every set module, offset by (x, y). Rows are indexed with the
 * width argument, so a caller can pass a stride wider than the decoded image.
 */
package com.honeywell.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/** Luminance frames, as a camera gives them, of barcodes made with ZXing's writers. */
public final class BarcodeImages {
    private BarcodeImages() {
    }

    /** A width x height frame, white, with the barcode drawn dark at (x, y). */
    public static byte[] frame(int width, int height, BarcodeFormat format, String text, int x, int y, int size) {
        byte[] frame = new byte[width * height];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        return draw(frame, width, format, text, x, y, size);
    }

    public static byte[] draw(byte[] frame, int width, BarcodeFormat format, String text, int x, int y, int size) {
        try {
            // Linear formats are requested a third as tall as wide; for example CODE_128 at size
            // 280 asks for 280 by 93. QR, Data Matrix and Aztec are requested square.
            boolean linear = format != BarcodeFormat.QR_CODE && format != BarcodeFormat.DATA_MATRIX
                    && format != BarcodeFormat.AZTEC;
            BitMatrix matrix = new MultiFormatWriter().encode(text, format, size, linear ? size / 3 : size);
            for (int row = 0; row < matrix.getHeight(); row++) {
                for (int col = 0; col < matrix.getWidth(); col++) {
                    if (matrix.get(col, row)) {
                        // The matrix must fit the frame: a column past width lands in the next
                        // row, and a row past the last one throws ArrayIndexOutOfBoundsException.
                        frame[(y + row) * width + x + col] = 0;
                    }
                }
            }
            return frame;
        } catch (WriterException e) {
            // A WriterException, such as text the format cannot encode, is rethrown unchecked so
            // tests need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }
}
