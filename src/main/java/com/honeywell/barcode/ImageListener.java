package com.honeywell.barcode;

import android.graphics.Bitmap;

/**
 * Receives the still image taken by HSMDecoder.captureHiResImage.
 */
public interface ImageListener {
    void onImageAvailable(Bitmap image);
}
