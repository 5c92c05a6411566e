/*
 * Shows the camera preview on a SurfaceView and feeds preview frames to the barcode decoder. When
 * the surface is created, startPreview binds the shared CameraController's camera to the holder
 * and registers a buffered preview callback. Each valid frame has its first width*height bytes
 * copied, decoded and passed to PluginManager, and the single buffer is requeued while scanning.
 * Each decode result drives a frame counter that launches AutoFocusTask after enough failed frames
 * when focus is not continuous. Stopping resets focus, stops the preview and releases the camera
 * only when autoFocusEnabled is false.
 */
package com.honeywell.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback {

    private Boolean scanning;
    /**
     * Counts failed decode frames toward the next autofocus retry.
     */
    private int frameCounter;
    private CameraController cameraController;
    private DecodeManager decodeManager;
    private Context context;
    private SurfaceHolder surfaceHolder;

    public CameraPreview(Context context) {
        super(context);

        this.scanning = false;
        this.frameCounter = 1;
        this.cameraController = null;
        this.decodeManager = null;
        this.context = null;
        this.surfaceHolder = null;

        this.context = context;

        initialize();
    }

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                if (scanning == true && data != null) {
                    Camera.Size size = cameraController.getCamera().getParameters().getPreviewSize();
                    int width = size.width;
                    int height = size.height;

                    // A frame of width*height bytes or fewer cannot hold the luminance plane plus
                    // colour data. Example: 640x480 needs more than 307200 bytes. The buffer is
                    // still requeued so callbacks keep arriving.
                    if (data.length <= (width * height)) {
                        String msg = "Preview Size Is Not Valid!\r\n" +
                                "The set preview size is " + width + "x" + height + "\r\n" +
                                "The image returned is " + data.length + "bytes but should be at least " + (width * height);
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        cameraController.getCamera().addCallbackBuffer(cameraController.previewBuffer);
                        return;
                    }
                    // Copying lets the shared buffer go back to the camera while the decoder and
                    // plugins keep their own array. The row stride equals the width.
                    byte[] previewData = new byte[width * height];
                    System.arraycopy(data, 0, previewData, 0, width * height);
                    decodeFrame(previewData, width, height, width);
                    PluginManager.notifyImage(previewData, width, height);
                }

                // With buffered callbacks, frames stop arriving once no buffer is returned, so
                // clearing scanning stops the flow.
                if (scanning)
                    cameraController.getCamera().addCallbackBuffer(cameraController.previewBuffer);
            } catch (Exception ex) {
                HSMLog.e(ex);
            }
        }
    };

    Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            HSMLog.e("ERROR: " + error);
            // The media server must be reconnected by reopening the camera.
            if(error == Camera.CAMERA_ERROR_SERVER_DIED)
                cameraController.restartCamera();
        }
    };

    /**
     * Sets scanning before touching the camera. Returns false after logging if any camera call
     * throws, for example when getCamera returns null.
     */
    private Boolean openPreview(SurfaceHolder holder) {
        HSMLog.trace();

        try {
            this.scanning = true;
            this.cameraController.getCamera().setErrorCallback(this.errorCallback);
            this.cameraController.getCamera().setPreviewDisplay(holder);
            this.cameraController.setPictureCallback(this);
            this.cameraController.getCamera().startPreview();

            return true;
        } catch (Exception ex) {
            HSMLog.e(ex);
        }

        return false;
    }


    /**
     * Example with threshold 8: each failed decode (false) raises the counter, and on the eighth
     * it resets to 0 and starts an AutoFocusTask. A success (true) resets the counter to 0, raises
     * it to 1 and never starts a task. While decoding is disabled, the counter is pinned at 1.
     */
    private void adjustFrameCounter(boolean resetCounter) {
        try {
            if (this.scanning == true && this.cameraController.focusSupported == true && this.cameraController.continuousFocus == false) {
                if (this.decodeManager.isDecodeEnabled() == false || resetCounter)
                    this.frameCounter = 0;

                this.frameCounter++;

                if (this.frameCounter >= this.cameraController.getFrameThreshold() && resetCounter == false) {
                    this.frameCounter = 0;

                    new AutoFocusTask(cameraController).execute();
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Synchronized because both the preview callback and onPictureTaken decode frames. The decode
     * frame is stored on every attempt, but the preview frame only when results are found.
     */
    private synchronized void decodeFrame(byte[] data, int width, int height, int rowStride) {
        try {
            this.cameraController.setDecodeFrame(data, width, height, rowStride);

            HSMDecodeResult[] results = this.decodeManager.decodeImage(data, width, height, rowStride);

            if (results.length > 0) {
                this.cameraController.setPreviewFrame(data, width, height, rowStride);
                PluginManager.notifyDecode(results);
                adjustFrameCounter(true);
            } else {
                PluginManager.notifyDecodeFailed();
                adjustFrameCounter(false);
            }


        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * The buffer is queued before the buffered callback is registered, so the first frame has
     * somewhere to land.
     */
    private void startPreview() {
        HSMLog.trace();

        try {
            if (openPreview(this.surfaceHolder)) {
                PluginManager.startAll();
                this.cameraController.getCamera().addCallbackBuffer(this.cameraController.previewBuffer);
                this.cameraController.getCamera().setPreviewCallbackWithBuffer(this.previewCallback);
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * On the C771 model the preview is left running. The camera stays open, and scanning stays
     * true, unless autoFocusEnabled is false.
     */
    private void stopPreview() {
        HSMLog.trace();

        try {
            PluginManager.stopAll();

            if (this.cameraController.isCameraOpen()) {
                this.cameraController.resetFocus();

                if (!android.os.Build.MODEL.equals("C771")) {
                    this.cameraController.getCamera().stopPreview();
                }

                if (this.cameraController.autoFocusEnabled == false) {
                    this.scanning = false;
                    this.cameraController.releaseCamera();
                }
            }

        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Runs from the constructor and again from startScanning. It reopens the camera only when
     * autoFocusEnabled is false and otherwise relies on the open made by CameraController's
     * constructor.
     */
    private void initialize() {
        HSMLog.trace();

        try {
            this.cameraController = CameraController.getInstance(this.context);
            this.decodeManager = DecodeManager.getInstance(this.context);

            if (this.cameraController.autoFocusEnabled == false)
                this.cameraController.openCamera();

            SurfaceHolder holder = getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }


    /**
     * Start the scanner
     */
    public void startScanning() {
        // Re-runs initialize, then startPreview with whatever holder surfaceCreated last stored.
        initialize();
        startPreview();
    }

    /**
     * Stop the scanner
     */
    public void stopScanning() {
        stopPreview();
    }


    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Reads four bytes per pixel from the decoded bitmap and keeps the byte at offset 2 of
        // each pixel. Pixel 0 reads byte 2, pixel 1 reads byte 6, and so on. Preview restarts
        // afterwards because taking a picture stops it.
        Bitmap srcBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        ByteBuffer buffer = ByteBuffer.allocate(srcBitmap.getByteCount());
        srcBitmap.copyPixelsToBuffer(buffer);
        byte[] pixelData = buffer.array();

        int pixelCount = srcBitmap.getWidth() * srcBitmap.getHeight();
        byte[] newPixelData = new byte[pixelCount];

        // Take one byte out of every four-byte pixel as the grey value
        for (int newIdx = 0, i = 2; newIdx < pixelCount; newIdx++, i += 4)
            newPixelData[newIdx] = pixelData[i];

        decodeFrame(newPixelData, srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getWidth());

        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        HSMLog.trace();

        // Recomputes the display orientation from the current screen rotation each time the
        // surface changes.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.cameraController.setDisplayRotation(wm.getDefaultDisplay().getRotation());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder must be stored before startPreview, which passes it to setPreviewDisplay.
        this.surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Tearing down the surface runs the same stop path as stopScanning.
        stopPreview();
    }


}
