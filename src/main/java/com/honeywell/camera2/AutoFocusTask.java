/*
 * Runs one autofocus retry on an AsyncTask background thread. It cancels any focus in progress on
 * the controller's camera, waits 10 ms, then starts autofocus with no callback, and only logs any
 * exception.
 */
package com.honeywell.camera2;

import android.os.AsyncTask;

import com.honeywell.misc.HSMLog;

class AutoFocusTask extends AsyncTask<Void, Void, Void> {

    private CameraController cameraController;

    public AutoFocusTask(CameraController cameraController) {
        this.cameraController = cameraController;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            //AutoFocus Retry
            cameraController.getCamera().cancelAutoFocus();
            Thread.sleep(10);
            cameraController.getCamera().autoFocus(null);
        } catch (Exception ex) {
            HSMLog.e(ex);
        }

        return null;
    }
}
