/*
 * Routes every camera call to one of two backends, picked by the static useCamera2 flag. One is
 * the com.honeywell.camera2 controller, which hands out android.hardware.Camera objects; the other
 * is Camera2Manager from com.honeywell.camera3. getInstance creates the single instance lazily,
 * and reinitialize swaps the backend. All state except forceLegacy is static, so an old instance
 * reference still follows the current backend. Many calls do nothing on one of the backends, so
 * callers must not assume every setting takes effect.
 */
package com.honeywell.camera;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.FrameData;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.Size;
import com.honeywell.camera2.CameraPreview;
import com.honeywell.camera3.Camera2Manager;
import com.honeywell.camera3.CameraPreviewView;
import com.honeywell.camera3.ImageUtils;
import com.honeywell.misc.HSMLog;

// Entry class for all android camera operations
public class CameraController {

    private static CameraController instance;

    /**
     * The constructor sets only one of these two managers. release clears the one that matches the
     * flag before reinitialize changes it, so at most one is non-null.
     */
    private static Camera2Manager                          camera3Manager;
    private static com.honeywell.camera2.CameraController  camera2Manager;

    /**
     * Both views stay null until addPreviewView runs, so enableScanning and stopPreviewView need
     * it to run first.
     */
    private static com.honeywell.camera2.CameraPreview camera2View;
    private static com.honeywell.camera3.CameraPreviewView camera3View;

    private static Context appContext;
    private static boolean useCamera2 = false;
    private final boolean forceLegacy = false;

    private CameraController(Context context){

        appContext = context;

        // forceLegacy is final false, so the branch rests only on useCamera2, which picks the
        // camera2 package (android.hardware.Camera).
        if (forceLegacy || useCamera2)
            camera2Manager = com.honeywell.camera2.CameraController.getInstance(context);
        else
            camera3Manager = Camera2Manager.getInstance(context);
    }

    /**
     * rotation is in degrees. On the back camera, orientation 90 and rotation 270 give (90 - 270 +
     * 360) % 360 = 180; the added 360 keeps the result from going negative.
     */
    public int getDisplayOrientation(int rotation){

        if (forceLegacy || useCamera2){

            int cameraId = camera2Manager.getCameraId();

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int rotFinal;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotFinal = (info.orientation + rotation) % 360;
                // On the front camera, orientation 270 and rotation 0 give 270, and the mirror
                // step turns it into (360 - 270) % 360 = 90.
                rotFinal = (360 - rotFinal) % 360; // compensate the mirror
            } else // back-facing
                rotFinal = (info.orientation - rotation + 360) % 360;

            return rotFinal;
        }else
            return camera3Manager.getJpegOrientation(rotation);
    }

    /**
     * Only the camera3 backend closes its camera here; on the legacy backend nothing happens.
     */
    public void stopPreview(){

        if (forceLegacy || useCamera2)
            return;

        HSMLog.d("CAM", "Stopping preview of camera");

        camera3Manager.closeCamera();
    }

    public void setZoom(double zoom){

        if (forceLegacy || useCamera2)
            return;

        camera3Manager.setZoomRatio(zoom);
    }

    /**
     * release must run before useCamera2 changes, because it reads the old flag to decide which
     * backend to free. Only then is the new instance built, with the new flag.
     */
    public void reinitialize(Context context, boolean cam2){

        release();

        useCamera2 = cam2;

        instance = new CameraController(context);
    }

    /**
     * Exceptions are logged rather than thrown, and that includes a null camera on the camera3
     * path, where equals is called on it.
     */
    public void setActiveCamera (ActiveCamera camera) {

        try {
            HSMLog.trace();
            if (camera2Manager != null)
                camera2Manager.setFrontFacing(camera == ActiveCamera.FRONT_FACING);
            else if (camera3Manager != null && !forceLegacy && !useCamera2) {
                // requestClose runs only when the requested side differs from the camera in use.
                // Its argument is true when switching to the front camera.
                if (camera3Manager.useFrontCamera && camera.equals(ActiveCamera.REAR_FACING))
                    // front camera in use, switch to the rear one
                    camera3Manager.requestClose(false);

                if (!camera3Manager.useFrontCamera && camera.equals(ActiveCamera.FRONT_FACING))
                    // rear camera in use, switch to the front one
                    camera3Manager.requestClose(true);
            }
        }catch (Exception e){
            HSMLog.e(e);
        }
    }

    public static CameraController getInstance(Context context) {

        return instance == null ? instance = new CameraController(context) : instance;
    }

    public void setCaptureRequestListener(CaptureRequestBuilderListener crbListener){

        if (forceLegacy || useCamera2)
            return;

        camera3Manager.setRequestBuilderListener(crbListener);
    }

    /**
     * Each call builds a new view from appContext and replaces the stored reference, so the enable
     * and stop calls act on the latest view only.
     */
    public void addPreviewView(HSMDecodeComponent decodeComponent, FrameLayout.LayoutParams lp) {

        android.view.View view;

        if (forceLegacy || useCamera2) {

            camera2View = new CameraPreview(appContext);
            view = camera2View;
        }else {

            camera3View = new CameraPreviewView(appContext);
            view = camera3View;
        }

        decodeComponent.addView(view, lp);
    }

    /**
     * The argument is a boxed Boolean, so passing null throws a NullPointerException when it is
     * unboxed.
     */
    public void enableScanning(Boolean enable){

        if (forceLegacy || useCamera2){

            if (enable)
                camera2View.startScanning();

            else
                camera2View.stopScanning();

        }else{

            if (enable)
                camera3View.resume();

            else
                camera3View.pause();
        }
    }

    public void setFocusMode(String mode){

        if (forceLegacy || useCamera2)
            camera2Manager.setFocusMode(mode);
    }

    public void setTorch(boolean enable){

        if (!forceLegacy && !useCamera2)
            camera3Manager.setFlashEnabled(enable);
        else
            camera2Manager.setTorch(enable);

    }

    public void stopPreviewView(){

        if (forceLegacy || useCamera2)
            return;

        camera3View.stop();
    }

    /**
     * On the legacy backend this also sets autoFocusEnabled to keepOpen. Passing false releases
     * that camera, and passing true opens it only if it is closed. On camera3 the call only logs.
     */
    public void setKeepCameraOpen(boolean keepOpen) {

        try {
            HSMLog.trace();
            if (camera2Manager != null) {
                camera2Manager.autoFocusEnabled = keepOpen;
                if (keepOpen && !camera2Manager.isCameraOpen())
                    camera2Manager.openCamera();
                else if (!keepOpen)
                    camera2Manager.releaseCamera();
            }
            if (camera3Manager != null) {

                if (!forceLegacy && !useCamera2)
                    HSMLog.d("No need to keep camera open when camera2 API is used");
            }
        }catch (Exception e){
            HSMLog.e(e);
        }
    }

    /**
     * Only the legacy backend keeps a frame threshold; otherwise the call returns silently.
     */
    public void setFrameThreshold(int frames) {

        HSMLog.trace();

        try {
            if (camera2Manager == null)
                return;

            camera2Manager.setFrameThreshold(frames);
        }catch (Exception e){
            HSMLog.e(e);
        }
    }

    public void release() {

        if (forceLegacy || useCamera2) {
            com.honeywell.camera2.CameraController.releaseInstance();
            camera2Manager = null;
        }else {
            Camera2Manager.releaseInstance();
            camera3Manager = null;
        }

        if (instance != null)
            instance = null;
    }

    /**
     * The camera3 backend has no android.hardware.Camera object, so this returns null there.
     */
    public Camera getCamera(){

        if (forceLegacy || useCamera2)
            return camera2Manager.getCamera();

        else
            return null;
    }

    public Size getPreviewSize(){

        if (forceLegacy || useCamera2){

            // The legacy preview size is read from the opened camera, so the camera is opened
            // first.
            ensureOpen();
            android.hardware.Camera.Size size = camera2Manager.getPreviewSize();
            return new Size(size.width, size.height);
        }else{

            android.util.Size size = camera3Manager.getPreviewSize();
            return new Size(size.getWidth(), size.getHeight());
        }
    }

    public int getFrameThreshold() {

        HSMLog.trace();
        try {
            if (camera2Manager != null)
                return camera2Manager.getFrameThreshold();
        }catch (Exception e){
            HSMLog.e(e);
        }
        // -1 means there is no legacy backend or the read threw an exception.
        return -1;
    }

    /**
     * Legacy uses getPreviewFrame and camera3 uses getSecondaryFrame. With width 640 and rowStride
     * 704, each row holds 64 extra bytes, so the pixels go through removeRowPadding; when
     * rowStride equals width, the buffer is returned unchanged.
     */
    public byte[] getFrameData() {

        FrameData frame;

        if (forceLegacy || useCamera2)
            frame = camera2Manager.getPreviewFrame();

        else
            frame = camera3Manager.getSecondaryFrame();

        if (frame.rowStride > frame.width){ // remove row padding

            return ImageUtils.removeRowPadding(frame.pixels, frame.width, frame.height, frame.rowStride);
        }

        return frame.pixels;
    }

    /**
     * Each getter fetches the frame again on its own call.
     */
    public int getFrameHeight(){

        FrameData frame;

        if (forceLegacy || useCamera2)
            frame = camera2Manager.getPreviewFrame();

        else
            frame = camera3Manager.getSecondaryFrame();

        return frame.height;
    }

    public int getFrameWidth(){

        FrameData frame;

        if (forceLegacy || useCamera2)
            frame = camera2Manager.getPreviewFrame();

        else
            frame = camera3Manager.getSecondaryFrame();

        return frame.width;
    }

    /**
     * This pairs getDecodeFrame with getPrimaryFrame, the opposite pairing from getFrameData.
     */
    public byte[] getPreviewFrameData() {

        FrameData frame;

        if (forceLegacy || useCamera2)
            frame = camera2Manager.getDecodeFrame();

        else
            frame = camera3Manager.getPrimaryFrame();

        if (frame.rowStride > frame.width)
            return ImageUtils.removeRowPadding(frame.pixels, frame.width, frame.height, frame.rowStride);

        return frame.pixels;
    }

    public int getPreviewHeight(){

        FrameData frame;

        if (forceLegacy || useCamera2)
            frame = camera2Manager.getDecodeFrame();

        else
            frame = camera3Manager.getPrimaryFrame();

        return frame.height;
    }

    public int getPreviewWidth(){

        FrameData frame;

        if (forceLegacy || useCamera2)
            frame = camera2Manager.getDecodeFrame();

        else
            frame = camera3Manager.getPrimaryFrame();

        return frame.width;
    }

    /**
     * There is no backend check here, and camera3Manager is null under the legacy backend.
     */
    public android.util.Size getCamera3PreviewSize() {

        return camera3Manager.getPreviewSize();
    }

    /**
     * Zoom is never applied on the legacy backend, so it always reports 1 there.
     */
    public double getZoom() { // returns actual zoom level

        if (forceLegacy || useCamera2)
            return 1;

        return camera3Manager.getZoomRatio();
    }

    public boolean isTorchOn() {

        if (forceLegacy || useCamera2)
            return camera2Manager.isTorchOn();

        else
            return camera3Manager.isFlashOn();
    }

    public void ensureOpen() {

        if (forceLegacy || useCamera2)
            camera2Manager.openCamera();
    }

    /**
     * On legacy, startPreview and pausePreview act directly on the android.hardware.Camera.
     */
    public void startPreview(){

        if (forceLegacy || useCamera2)
            camera2Manager.getCamera().startPreview();

        else
            camera3Manager.startPreview();
    }

    public void pausePreview(){

        if (forceLegacy || useCamera2)
            camera2Manager.getCamera().stopPreview();

        else
            camera3Manager.stopPreview();
    }
}
