package com.honeywell.barcode;

import android.hardware.camera2.CaptureRequest;

/**
 * Receives the preview's request builder once the capture session is configured, so the app can
 * set its own capture parameters.
 */
public interface CaptureRequestBuilderListener {
    void OnCaptureRequestBuilderAvailable(CaptureRequest.Builder builder);
}
