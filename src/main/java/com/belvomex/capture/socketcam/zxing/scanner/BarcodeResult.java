package com.belvomex.capture.socketcam.zxing.scanner;

import com.google.zxing.Result;
import com.journeyapps.barcodescanner.SourceData;

/**
 * A barcode read by the C820 scanner view.
 */
public class BarcodeResult extends com.journeyapps.barcodescanner.BarcodeResult {

    /**
     * sourceData may be null. CaptureManager always passes null.
     */
    public BarcodeResult(Result result, SourceData sourceData) {
        super(result, sourceData);
    }
}
