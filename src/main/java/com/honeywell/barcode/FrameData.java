package com.honeywell.barcode;

/**
 * Holds information about the frame which is getting decoded.
 */
public class FrameData {
    /**
     * Null until a frame is assigned; the other fields default to 0.
     */
    public byte[] pixels = null;
    public int width;
    public int height;
    public int rowStride;
}
