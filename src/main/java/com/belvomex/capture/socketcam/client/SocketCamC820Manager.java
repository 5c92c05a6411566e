/*
 * Drives a camera barcode scan on behalf of one device handle. The constructor reads settings from
 * the activity's intent and starts decoding either once or continuously. Each result goes to an
 * optional listener and then, as raw text bytes plus barcode format, to the capture engine.
 * Cancellation is forwarded to the engine under the same handle.
 */
package com.belvomex.capture.socketcam.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.socketcam.zxing.scanner.BarcodeResult;
import com.belvomex.capture.socketcam.zxing.scanner.CaptureManager;
import com.belvomex.capture.socketcam.zxing.scanner.DecoratedBarcodeView;

@SuppressWarnings({"deprecation", "unused"})
public class SocketCamC820Manager extends CaptureManager {

   public static final String TAG = SocketCamC820Manager.class.getSimpleName();

    private CaptureEngine captureEngine;
    private int mDeviceHandle;
    private DataDecodedListener dataDecodedListener;

    public SocketCamC820Manager(Activity activity, Bundle state, DecoratedBarcodeView scannerView, final int deviceHandle) {
        // No engine is given here, so scans are decoded but never forwarded, and single-scan mode
        // is used.
        this(activity, state, scannerView, deviceHandle, false, null);
    }

    public SocketCamC820Manager(Activity activity, Bundle state, DecoratedBarcodeView scannerView, final int deviceHandle, final boolean singleContinuousSessionState, CaptureEngine captureEngine) {
        super(activity, scannerView);
        mDeviceHandle = deviceHandle;
        // Must be set before the decode call below, which uses it to choose between
        // decodeContinuous and decode.
        mIsContinuousMode = singleContinuousSessionState;
        this.captureEngine = captureEngine;
        Intent intent = activity.getIntent();
        initializeFromIntent(intent, state);
        setShowMissingCameraPermissionDialog(true);
        if (mIsContinuousMode) decodeContinuous();
        else decode();
    }

    @Override
    protected void returnResult(final BarcodeResult rawResult) {
        // The listener is notified even when rawResult is null; only non-null results reach the
        // engine.
        super.returnResult(rawResult);
        if (dataDecodedListener != null)
            dataDecodedListener.onDataDecoded();
        if (rawResult != null) {
            // getBytes() uses the platform default charset, so the bytes sent for non-ASCII text
            // depend on it.
            byte[] data = rawResult.getText().getBytes();
            BarcodeFormat format = rawResult.getBarcodeFormat();
            if (captureEngine != null)
                captureEngine.onDataScanned(mDeviceHandle, data, format);
        }
    }

    public void onDataScanCanceled() {
        Log.d(TAG, "onDataScanCanceled");
        if (captureEngine != null)
            captureEngine.onDataScanCanceled(mDeviceHandle);
    }

    public void setDataDecodedListener(DataDecodedListener l) {
        this.dataDecodedListener = l;
    }

    public interface DataDecodedListener {
        void onDataDecoded();
    }
}
