package com.honeywell.camera3;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class ImageUtils {
    /**
     * Copies plane 0 into an array of height times row stride, so any row padding is kept.
     * removeRowPadding strips it.
     */
    public static byte[] readYPlane(Image image) {
        assert image.getFormat() == ImageFormat.YUV_420_888;
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();

        byte[] data = new byte[image.getHeight() * image.getPlanes()[0].getRowStride()];
        yBuffer.get(data, 0, yBuffer.remaining());

        return data;
    }

    /**
     * Example: width 640 and rowStride 704 skip 64 padding bytes after each row. The output is
     * always width times height bytes.
     */
    public static byte[] removeRowPadding(byte[] bytes, int width, int height, int rowStride) {
        int rowPadding = rowStride - width;
        byte[] newFrame = new byte[width * height];
        int i = 0;
        int offset = 0;
        while (i < height) {
            for (int j = 0; j < width; j++)
                newFrame[(i * width) + j] = bytes[offset + j];
            offset += width + rowPadding;
            i++;
        }
        return newFrame;
    }
}
