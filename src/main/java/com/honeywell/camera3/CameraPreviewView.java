package com.honeywell.camera3;

import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

public class CameraPreviewView extends TextureView implements SurfaceHolder.Callback {
    private Context context;
    private Camera2Manager cameraManager = null;
    private boolean started = false;

    public CameraPreviewView(Context context) {
        super(context);
        this.context = context;
        start();
    }

    /**
     * Guarded by started, so a resume after a successful start does nothing. If open throws,
     * started stays false and the next resume tries again.
     */
    private void start() {
        if (started)
            return;

        HSMLog.trace();
        try {
            cameraManager = Camera2Manager.getInstance(context);
            // The controller is a shared instance; this view is handed over as the preview target
            // together with the controller's own front-camera choice.
            cameraManager.open(CameraDevice.TEMPLATE_PREVIEW, this, cameraManager.useFrontCamera);
            started = true;
            PluginManager.startAll();
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public void stop() {
        HSMLog.trace();
        try {
            // Cleared before the calls below so that a later start can run again even if stopping
            // the plugins or closing the camera throws.
            started = false;
            PluginManager.stopAll();
            cameraManager.closeCamera();

        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public void resume() {
        start();
    }

    public void pause() {
        stop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only surface destruction is handled; it stops the plugins and closes the camera.
        stop();
    }
}
