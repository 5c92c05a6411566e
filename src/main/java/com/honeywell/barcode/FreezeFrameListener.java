package com.honeywell.barcode;

/**
 * Told when the preview freezes on a frame to pick results from, and when it runs again.
 */
public interface FreezeFrameListener {
    void onFreezeFrame();

    void onUnFreezeFrame();
}
