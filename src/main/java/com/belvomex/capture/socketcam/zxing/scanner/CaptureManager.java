package com.belvomex.capture.socketcam.zxing.scanner;

import android.app.Activity;

/**
 * Runs a scan in the C820 scanner view: one read that ends the scan activity, or, in continuous
 * mode, every read while the activity stays open. Each read goes to {@link #returnResult}.
 */
public class CaptureManager extends com.journeyapps.barcodescanner.CaptureManager {
    /**
     * False by default, so each read ends the scan unless this is set to true.
     */
    protected boolean mIsContinuousMode;
    private final DecoratedBarcodeView barcodeView;

    public CaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
        super(activity, barcodeView);
        this.barcodeView = barcodeView;
    }

    /** Decodes until the activity is closed; every read is returned, on the main thread. */
    public void decodeContinuous() {
        // Each zxing result is wrapped again without its source data before it reaches
        // returnResult.
        barcodeView.decodeContinuous(result -> returnResult(new BarcodeResult(result.getResult(), null)));
    }

    /**
     * Sends the library's own single-read path through the continuous-mode check below.
     */
    @Override
    protected void returnResult(com.journeyapps.barcodescanner.BarcodeResult rawResult) {
        returnResult(new BarcodeResult(rawResult.getResult(), null));
    }

    /** A read: ends the scan with its result unless the scan is continuous. */
    protected void returnResult(BarcodeResult rawResult) {
        // In continuous mode this method does nothing, so the activity stays open. A subclass that
        // wants those reads overrides this method.
        if (!mIsContinuousMode) {
            super.returnResult(rawResult);
        }
    }
}
