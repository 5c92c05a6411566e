/*
 * Abstract base for a camera scan screen that holds its Activity through a weak reference and
 * wires the screen's close, flash and flip buttons to abstract hooks that subclasses implement.
 * The constructor must run first, and `initUI` must run before `blinkBorderView`, because that is
 * where the view fields are looked up. Subclasses also supply the camera device name, the
 * lifecycle callbacks forwarded from the host and decode cancellation. `beep` and
 * `blinkBorderView` give sound and visual feedback, and the `EXTRA_*` constants are Intent extra
 * keys for continuous mode, device handle and device type.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvomex.capture.R;
import com.belvomex.capture.engine.CaptureEngine;

import java.lang.ref.WeakReference;

public abstract class UIHandler {

    private static final float ALPHA_ANIMATION_START = 0.0f;
    private static final float ALPHA_ANIMATION_END = 1.0f;

    public static final String EXTRA_DECODE_CONTINUOUS_MODE = "EXTRA_DECODE_CONTINUOUS_MODE";
    public static final String EXTRA_DEVICE_HANDLE = "EXTRA_DEVICE_HANDLE";
    public static final String EXTRA_DEVICE_TYPE = "EXTRA_DEVICE_TYPE";

    protected boolean mIsScanContinuousMode;
    private View mBarcodeView;
    private ImageView mFlashImageView;
    private TextView mDeviceNameTextView;
    private ImageView mCloseImageView;
    private ImageButton mFlipCamera;

    /**
     * ToneGenerator volume runs from 0 to 100, so 100 is its loudest setting.
     */
    private int TONE_GENERATOR_VOLUME = 100;
    /**
     * Tone length in milliseconds.
     */
    private int TONE_GENERATOR_DURATION = 150;

    /**
     * Tracks what the flash icon shows; it is kept apart from whatever state `setFlash` keeps in
     * the subclass.
     */
    private boolean isFlashOn = false;
    protected int mDeviceHandle;
    protected boolean mIsFrontCamera;
    protected CaptureEngine captureEngine;
    protected WeakReference<Context> mContextWeakReference;

    @SuppressWarnings("unused")
    private UIHandler() {
    }

    public UIHandler(WeakReference<Context> contextWeakReference) {
        // Only an Activity is accepted because the close button casts the context to Activity and
        // calls `finish`.
        if (!(contextWeakReference.get() instanceof Activity)) {
            throw new IllegalArgumentException("Context must be of type Activity");
        }

        mContextWeakReference = contextWeakReference;
    }

    protected abstract String getCamDeviceName();

    protected void initEngine(final int deviceHandle, final boolean isFrontCamera){}

    protected void initUI(final View rootView) {
        mBarcodeView = rootView.findViewById(R.id.barcodeView);
        mDeviceNameTextView = rootView.findViewById(R.id.camDeviceName);
        // Calls the subclass's `getCamDeviceName`, so the subclass must be able to answer before
        // `initUI` is called.
        mDeviceNameTextView.setText(getCamDeviceName());

        mCloseImageView = rootView.findViewById(R.id.ivClose);
        mCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decode is cancelled before the Activity is finished, so the subclass can
                // stop the camera while the screen still exists.
                cancelDecode();
                ((Activity) mContextWeakReference.get()).finish();
            }
        });

        mFlashImageView = rootView.findViewById(R.id.ivFlash);
        // Runs right after `mFlashImageView` is assigned, since `updateFlashButton` sets that
        // view's visibility.
        updateFlashButton();

        // Turn flash light off
        isFlashOn = false;
        // The icon shows the off state to match the flag set just above.
        mFlashImageView.setImageDrawable(ContextCompat.getDrawable(mContextWeakReference.get(), R.drawable.ic_flashlight_off));

        mFlashImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFlash(!isFlashOn);
                // This branch reads the old flag value before it is flipped below. Trace: the flag
                // starts false, so one tap calls `setFlash(true)`, shows the "on" icon, and then
                // sets the flag to true.
                if (isFlashOn) {
                    mFlashImageView.setImageDrawable(ContextCompat.getDrawable(mContextWeakReference.get(), R.drawable.ic_flashlight_off));
                } else {
                    mFlashImageView.setImageDrawable(ContextCompat.getDrawable(mContextWeakReference.get(), R.drawable.ic_flashlight_on));
                }
                isFlashOn = !isFlashOn;
            }
        });

        mFlipCamera = rootView.findViewById(R.id.btn_flip_camera);
        mFlipCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipCamera();
            }
        });
    }

    protected abstract void onSavedInstance(final Bundle outState);
    protected abstract void onViewStart();
    protected abstract void onViewStop();
    protected abstract void onViewPause();
    protected abstract void onViewResume();
    protected abstract void onViewDestroy();
    protected abstract void flipCamera();

    protected void blinkBorderView() {
        // Alpha goes from 0 (fully transparent) to 1 (opaque), so the border seems to flash in
        // once.
        Animation animation = new AlphaAnimation(ALPHA_ANIMATION_START, ALPHA_ANIMATION_END);
        animation.setDuration(200L);
        mBarcodeView.startAnimation(animation);
    }

    protected void beep() {
        // A new generator is built on the music stream on each call.
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_GENERATOR_VOLUME);
        tg.startTone(ToneGenerator.TONE_CDMA_PIP, TONE_GENERATOR_DURATION);
    }

    protected abstract void setFlash(final boolean isOn);

    protected void handleMenuOptions(final View view) {
    }

    protected abstract void cancelDecode();

    /**
     * Opens the page in any app that handles `ACTION_VIEW` for the address, typically a browser.
     */
    protected void launchAbout() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/sdk-about"));
        mContextWeakReference.get().startActivity(browserIntent);
    }

    protected void launchSurvey() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/sdk-feedback"));
        mContextWeakReference.get().startActivity(browserIntent);
    }

    private void updateFlashButton() {
        boolean hasFlashLight = false;
        try {
            // The flash button is shown only when the device reports a camera flash feature.
            hasFlashLight = mContextWeakReference.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (hasFlashLight) {
                mFlashImageView.setVisibility(View.VISIBLE);
            } else {
                mFlashImageView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception while querying the package manager hides the button, the same as
            // having no flash.
            mFlashImageView.setVisibility(View.GONE);
        }
    }
}
