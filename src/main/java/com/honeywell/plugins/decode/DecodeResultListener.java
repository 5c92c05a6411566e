package com.honeywell.plugins.decode;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

/**
 * Receives the barcodes a scan decoded.
 */
public interface DecodeResultListener extends PluginResultListener {
    /**
     * Gets every barcode that one decode found, together in a single array.
     */
    void onHSMDecodeResult(HSMDecodeResult[] results);
}
