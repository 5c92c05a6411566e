/*
 * Drives the scanner screen for a second device type by using the HSMDecoder library directly.
 * initEngine reads an activation id from the app's manifest metadata and activates the decoder
 * license. It then enables every symbology the capture engine reports for the handle and sets the
 * aimer, sound and camera options. onViewStart and onViewStop add and remove the result listener,
 * so decodes arrive only while the view is started. Each decode is passed to the engine singleton
 * with its bytes and symbology id. A failed activation shows a dialog whose buttons both close the
 * screen.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.license.ActivationManager;
import com.honeywell.license.ActivationResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.belvomex.capture.R;
import com.belvomex.capture.socketcam.engine.CaptureEngineC860;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class C860UIHandler extends UIHandler {

    private static final String TAG = C860UIHandler.class.getSimpleName();

    private HSMDecodeComponent mDecodeComponent;
    private HSMDecoder mHsmDecoder;
    /**
     * Last decoded payload in continuous mode, kept to stop the same barcode being reported again
     * while it stays in view.
     */
    byte[] previousData = null;

    public String mEntitlementID;

    DecodeResultListener mDecodeResultListener = new DecodeResultListener() {

        @Override
        public void onHSMDecodeResult(HSMDecodeResult[] hsmDecodeResult) {
            Log.d(TAG, "Decoded -- Result : " + hsmDecodeResult.length);
            Log.d(TAG, "Decoded -- Symbology : " + hsmDecodeResult[0].getSymbologyId() + " - " + hsmDecodeResult[0].getSymbology());
            // Only the first entry of the result array is used.
            byte[] barcodeData = hsmDecodeResult[0].getBarcodeDataBytes();

            if (mIsScanContinuousMode) {
                // Arrays.equals compares contents, and previousData starts null, so the first
                // decode is always reported. Scanning A, A, B, A reports A, B, A, because
                // previousData is B before the last A.
                if (!Arrays.equals(barcodeData, previousData)) {
                    blinkBorderView();
                    beep();
                    captureEngine.onDataScanned(mDeviceHandle, hsmDecodeResult[0].getBarcodeDataBytes(), hsmDecodeResult[0].getSymbologyId());
                }
                previousData = barcodeData;
            } else {
                blinkBorderView();
                beep();
                captureEngine.onDataScanned(mDeviceHandle, hsmDecodeResult[0].getBarcodeDataBytes(), hsmDecodeResult[0].getSymbologyId());
                // In single mode the listener is removed and the activity finished after one
                // report, so no second decode reaches the engine.
                mHsmDecoder.removeResultListener(this);
                ((Activity) mContextWeakReference.get()).finish();
            }
        }
    };

    public C860UIHandler(WeakReference<Context> mContextWeakReference) {
        super(mContextWeakReference);
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        ImageButton menuButton = view.findViewById(R.id.btn_menu);
        menuButton.setVisibility(View.GONE);

    }

    @Override
    protected void initEngine(int deviceHandle, boolean isScanContinuousMode) {

        super.initEngine(deviceHandle,isScanContinuousMode);
        mDeviceHandle = deviceHandle;
        mIsScanContinuousMode = isScanContinuousMode;

        try {
            ApplicationInfo applicationInfo = mContextWeakReference.get().getPackageManager().getApplicationInfo(mContextWeakReference.get().getPackageName(), PackageManager.GET_META_DATA);
            // The activation id comes from the application's meta-data entry under this key, cast
            // to String.
            mEntitlementID = (String) applicationInfo.metaData.get("SWIFT_DECODER_ACTIVATION_ID");
        }
        catch( PackageManager.NameNotFoundException nameNotFoundException )
        {
            Log.e( TAG,  "Unable to get entitlementID" );
            showDialog();
        }

        // Activation is attempted even after the metadata lookup failed. Any result other than
        // SUCCESS shows the same dialog.
        ActivationResult result = ActivationManager.activateEntitlement(mContextWeakReference.get(), String.valueOf(mEntitlementID));

        if( result != ActivationResult.SUCCESS )
        {
            Log.e( TAG,  "Activation failed" );
            showDialog();
        }

        captureEngine = CaptureEngineC860.getInstance();

        // The decoder is a singleton obtained with the application context.
        mHsmDecoder =  HSMDecoder.getInstance(mContextWeakReference.get().getApplicationContext());

        mHsmDecoder.setCaptureRequestBuilderListener(new CaptureRequestBuilderListener() {
            @Override
            public void OnCaptureRequestBuilderAvailable(CaptureRequest.Builder builder) {
            }
        });

        // The engine's format list is treated as Longs, and each one is narrowed to an int
        // symbology id for the decoder.
        List<Long> captureEngineSupportedFormats = (List<Long>) captureEngine.getSupportedBarcodeFormats(deviceHandle);

        for (Long barcodeFormat : captureEngineSupportedFormats) {
            mHsmDecoder.enableSymbology(barcodeFormat.intValue());
        }

        // Decoder flash and sound are switched off here. The listener gives feedback with
        // blinkBorderView and beep instead.
        mHsmDecoder.enableFlashOnDecode(false);
        mHsmDecoder.enableSound(false);
        mHsmDecoder.enableAimer(true);
        mHsmDecoder.setAimerColor(Color.RED);
        mHsmDecoder.setOverlayText("");
        mHsmDecoder.setOverlayTextColor(Color.WHITE);
        mHsmDecoder.setActiveCamera(ActiveCamera.REAR_FACING);

    }

    @Override
    protected void setFlash(boolean enabled) {
        if( mHsmDecoder != null ) {
            mHsmDecoder.toggleFlash(enabled);
        }
    }

    @Override
    protected void flipCamera() {
        // The opposite camera to the current flag is chosen, and the flag is then flipped to
        // match.
        mHsmDecoder.setActiveCamera(mIsFrontCamera ? ActiveCamera.REAR_FACING : ActiveCamera.FRONT_FACING);
        mIsFrontCamera = !mIsFrontCamera;
    }

    @Override
    protected String getCamDeviceName() {
        return mContextWeakReference.get().getString(R.string.socketcam_c860);
    }

    @Override
    protected void cancelDecode() {
        captureEngine.onDataScanCanceled(mDeviceHandle);
    }

    @Override
    protected void onViewStart() {
        // Paired with removeResultListener in onViewStop, so results are delivered only between
        // start and stop.
        mHsmDecoder.addResultListener(mDecodeResultListener);
    }

    @Override
    protected void onViewResume() {

    }

    @Override
    protected void onViewPause() {
    }

    @Override
    protected void onViewStop() {
        mHsmDecoder.removeResultListener(mDecodeResultListener);
    }

    @Override
    protected void onViewDestroy() {
        HSMLog.trace();
        // Clears the listener set in initEngine.
        mHsmDecoder.setCaptureRequestBuilderListener(null);
    }

    public void showDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContextWeakReference.get());
        builder.setTitle(R.string.socketcam_c860);
        builder.setMessage(R.string.error_activation_failed);
        builder.setPositiveButton(
                R.string.contact_belvomex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons finish the activity, so a failed activation always closes
                        // the scanner screen.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.belvomex.com/about-us/contact-us"));
                        mContextWeakReference.get().startActivity(intent);
                        dialog.dismiss();
                        ((Activity) mContextWeakReference.get()).finish();
                    }
                });
        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((Activity) mContextWeakReference.get()).finish();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onSavedInstance(Bundle outState) {
    }
}
