/*
 * Hosts a scan screen whose work lives in a UIHandler. onCreate inflates the layout, builds the
 * handler, gives it the content root and starts its engine from the intent extras. Each later
 * lifecycle callback is forwarded to the handler after the framework's own step. getLayoutId and
 * createUIHandler are the hooks a subclass overrides to swap the layout and the handler while
 * keeping this order.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.os.Bundle;

import com.belvomex.capture.R;

import java.lang.ref.WeakReference;

/**
 * The SocketCam C820 scan screen, opened by SocketCamPermissionActivity with the device handle and
 * the continuous mode in its extras. Its UIHandler does the work; the activity hands it the
 * lifecycle.
 */
public class SocketCamC820Activity extends Activity {
    /**
     * Set in onCreate. Every later callback dereferences it, so it is not ready before onCreate
     * runs.
     */
    private UIHandler mUIHandler;

    protected int getLayoutId() {
        return R.layout.activity_socketcam_c820;
    }

    /**
     * The handler gets only a weak reference, so the handler by itself does not keep the activity
     * in memory.
     */
    protected UIHandler createUIHandler() {
        return new C820UIHandler(new WeakReference<>(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        mUIHandler = createUIHandler();
        mUIHandler.initUI(findViewById(android.R.id.content));
        // Missing extras fall back to device handle 0 and single-read mode.
        mUIHandler.initEngine(getIntent().getIntExtra(UIHandler.EXTRA_DEVICE_HANDLE, 0),
                getIntent().getBooleanExtra(UIHandler.EXTRA_DECODE_CONTINUOUS_MODE, false));
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUIHandler.onViewStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUIHandler.onViewResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUIHandler.onViewPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUIHandler.onViewStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUIHandler.onViewDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUIHandler.onSavedInstance(outState);
    }
}
