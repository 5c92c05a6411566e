/*
 * Manages one shared android.hardware.Camera through a lazily created singleton whose constructor
 * opens a camera at once. Opening picks front or back facing from the camera ids found, then
 * either configures the camera from scratch (preview size, frame rate, ISO, focus, format, picture
 * size) or reapplies a saved parameter snapshot for that facing. Snapshots are kept per facing and
 * refreshed on every release, so restarting or switching facing restores the last settings. Most
 * methods use the camera field directly and catch exceptions instead of throwing. The class also
 * holds the preview callback buffer and two FrameData holders that callers fill through setters.
 */
package com.honeywell.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.honeywell.barcode.FrameData;
import com.honeywell.misc.HSMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CameraController {

    private FrameData previewFrame;
    private FrameData decodeFrame;

    /**
     * Static, so it outlives releaseInstance and carries over to a new singleton.
     * setFrameThreshold leaves it unchanged for negative input.
     */
    private static int frameThreshold = 8;
    /**
     * Boxed Booleans that the constructor sets to non-null values. Checks such as == true unbox
     * them, so they must stay non-null.
     */
    private Boolean frontFacing;
    private Boolean cameraOpen;
    private Boolean torchOn;
    /**
     * Stays -1 until a camera opens. openFrontCamera then sets the real index, and the fallback
     * open path sets it to 0.
     */
    private int cameraId;
    /**
     * -1 means no camera of that facing was seen. findCameraIds never resets these ids and keeps
     * the highest matching index.
     */
    private int backCameraId;
    private int frontCameraId;
    private Camera camera;

    /**
     * Size chosen by the last configureCamera run. getPreviewSize returns it while the camera is
     * not open.
     */
    private Camera.Size previewSize;

    /**
     * Null means this facing has not been configured yet, so openCamera runs configureCamera
     * instead of applyParameters.
     */
    private Camera.Parameters frontParameters;
    private Camera.Parameters backParameters;
    private Context context;

    /**
     * When false, CameraPreview opens the camera in initialize and releases it in stopPreview.
     */
    public boolean autoFocusEnabled;
    /**
     * Set true only by configureCamera when macro or auto focus is available. CameraPreview needs
     * it true before it counts frames toward autofocus retries.
     */
    public boolean focusSupported;
    /**
     * Updated by setFocusMode. When true, CameraPreview skips its periodic autofocus retries.
     */
    public boolean continuousFocus;

    private static CameraController instance;

    private CameraController(Context context) {
        this.frontFacing = false;
        this.cameraOpen = false;
        this.torchOn = false;
        this.cameraId = -1;
        this.backCameraId = -1;
        this.frontCameraId = -1;
        this.previewSize = null;
        this.autoFocusEnabled = true;
        this.focusSupported = false;
        this.continuousFocus = false;

        // Sized for one NV21 frame of 1920x1080 (1920*1080*3/2 = 3110400 bytes), which matches the
        // largest area findBestPreviewSize accepts.
        this.previewBuffer = new byte[3110400];
        this.decodeFrame = new FrameData();
        this.previewFrame = new FrameData();

        HSMLog.trace();

        this.context = context;

        // Opening here means getInstance hands back an already opened camera whenever one could be
        // opened.
        openCamera();
    }

    /**
     * Combines the sensor mounting angle with the screen rotation. Returns -1 if the camera info
     * cannot be read.
     */
    private int computeDisplayOrientation(int cameraId,
                                          int degrees) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                // Example for the front camera: orientation 270 with rotation 90 gives
                // (270+90)%360 = 0, then (360-0)%360 = 0.
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                // Example for a back camera: orientation 90 with rotation 270 gives
                // (90-270+360)%360 = 180. Adding 360 keeps the value non-negative.
                result = (info.orientation - degrees + 360) % 360;
            }

            return result;
        } catch (Exception ex) {
            HSMLog.e(ex);
        }

        return -1;
    }



    /**
     * Returns the shared instance of CameraController, creating it on first use.
     */
    public static CameraController getInstance(Context context) {
        // Not synchronized. Only the first caller's context is stored, and later contexts are
        // ignored until releaseInstance clears the instance.
        if (CameraController.instance == null)
            CameraController.instance = new CameraController(context);

        return CameraController.instance;
    }

    /**
     * Camera.Area coordinates run from -1000 to 1000 across the frame, so this rectangle is the
     * centre third, given the highest weight of 1000. Devices reporting zero focus areas are left
     * untouched.
     */
    private void applyFocusArea(Camera.Parameters params) {
        try {
            int focusAreaCount = params.getMaxNumFocusAreas();

            if (focusAreaCount > 0) {
                List<Camera.Area> focusArea = new ArrayList<Camera.Area>();
                Rect rect = new Rect(-333, -333, 333, 333);
                focusArea.add(new Camera.Area(rect, 1000));
                params.setFocusAreas(focusArea);
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Takes the last entry of the supported range list. An empty list throws
     * IndexOutOfBoundsException, which is caught and logged, so the default range stays.
     */
    private void applyPreviewFpsRange(Camera.Parameters params) {
        try {
            List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();

            if (fpsRanges != null) {
                int[] range = fpsRanges.get(fpsRanges.size() - 1);
                params.setPreviewFpsRange(range[0], range[1]);
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Restores the snapshot for the current facing onto the live camera. Does nothing when that
     * facing has no snapshot.
     */
    private void applyParameters() {
        try {
            Camera.Parameters params = null;

            if (this.frontFacing == true) {
                if (this.frontParameters != null)
                    params = this.frontParameters;
                else
                    return;
            } else {
                if (this.backParameters != null)
                    params = this.backParameters;
                else
                    return;
            }

            this.camera.setParameters(params);
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Releases the camera first, which also saves its parameter snapshot, then drops the singleton
     * so the next getInstance builds a new controller and reopens a camera.
     */
    public static void releaseInstance() {
        HSMLog.trace();

        if (CameraController.instance != null) {
            CameraController.instance.releaseCamera();
            CameraController.instance = null;
        }
    }

    /**
     * Scans every camera index. When several cameras share a facing, the later index overwrites
     * the earlier one.
     */
    private void findCameraIds() {
        try {
            for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    this.frontCameraId = cameraId;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    this.backCameraId = cameraId;
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Opens the first front-facing index it finds and records it as cameraId. Returns false when
     * there is no front camera or when opening throws.
     */
    private Boolean openFrontCamera() {
        try {
            for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    this.camera = Camera.open(cameraId);
                    this.cameraId = cameraId;
                    return true;
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }

        return false;
    }

    /**
     * Captures the live parameters under the current facing. releaseCamera calls this first,
     * because the parameters cannot be read once the camera is released.
     */
    private void refreshParameters() {
        try {
            if (this.camera != null) {
                if (this.frontFacing == true)
                    this.frontParameters = this.camera.getParameters();
                else
                    this.backParameters = this.camera.getParameters();
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Runs once per facing, when that facing has no snapshot yet. It builds the full parameter
     * set, saves it as the snapshot and applies it.
     */
    private void configureCamera() {
        HSMLog.trace();

        try {
            Camera.Parameters params = this.camera.getParameters();

            // On these devices the first supported preview size is used and the frame rate is
            // fixed. Range values are frames per second times 1000, so 30000 means 30 fps.
            if (android.os.Build.MODEL.toLowerCase(Locale.ENGLISH).contains("glass")) {
                HSMLog.d("Google Glass Detected!");
                Camera.Size size = params.getSupportedPreviewSizes().get(0);

                params.setPreviewSize(size.width, size.height);
                this.previewSize = size;
                params.setPreviewFpsRange(30000, 30000);
            } else {
                Camera.Size size = findBestPreviewSize();

                params.setPreviewSize(size.width, size.height);
                HSMLog.d("Preview: " + String.valueOf(size.width) + "x" + String.valueOf(size.height));
                this.previewSize = size;

                applyPreviewFpsRange(params);

                // Reads a vendor-specific, comma-separated ISO list and picks the first entry
                // equal to "800" or to "ISO800" in any case. Example: "auto,ISO100,iso800" sets
                // iso to "iso800". Without the key, ISO is left alone.
                String isoVals = params.get("iso-values");

                if (isoVals != null) {
                    String[] isoValArray = isoVals.split(",");

                    if (isoValArray != null && isoValArray.length > 0)
                        for (String item : isoValArray)
                            if (item.equals("800") || item.toUpperCase().equals("ISO800")) {
                                params.set("iso", item);
                                break;
                            }
                }
            }

            // Called in both branches, so the centred focus area is requested on every
            // configuration.
            applyFocusArea(params);

            List<String> focusModes = params.getSupportedFocusModes();

            if (focusModes != null) {
                // Macro focus is preferred over auto focus. If neither is offered, the focus mode
                // stays as it was and focusSupported stays false.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    this.focusSupported = true;
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    this.focusSupported = true;
                }
            }

            List<Integer> supportedFormats = params.getSupportedPreviewFormats();

            // NV21 is set only when it is listed. Otherwise the device's default preview format
            // remains.
            if (supportedFormats != null && supportedFormats.contains(ImageFormat.NV21)) {
                params.setPreviewFormat(ImageFormat.NV21);
            }

            // Zoom is forced to level 0 wherever zoom exists.
            if (params.isZoomSupported())
                params.setZoom(0);

            List<Camera.Size> pictures = params.getSupportedPictureSizes();

            if (pictures != null && pictures.size() > 0) {
                // Uses the first listed picture size and JPEG quality 100 for any still capture.
                Camera.Size size = params.getSupportedPictureSizes().get(0);
                params.setPictureSize(size.width, size.height);
                HSMLog.d("Picture: " + String.valueOf(size.width) + "x" + String.valueOf(size.height));
            }

            params.setJpegQuality(100);

            // The snapshot is stored before setParameters runs. If that call throws, the next open
            // of this facing still reapplies these values through applyParameters.
            if (this.frontFacing == true)
                this.frontParameters = params;
            else
                this.backParameters = params;

            this.camera.setParameters(params);
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Saves the snapshot, then releases the camera. The camera field keeps the released object, so
     * callers must check isCameraOpen, which turns false here, before using it.
     */
    public void releaseCamera() {
        HSMLog.trace();

        try {
            refreshParameters();

            if (this.camera != null) {
                this.camera.release();
                this.cameraOpen = false;
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Maps Surface rotation constants to degrees, and any other value counts as 0. Example:
     * ROTATION_90 on a back camera mounted at 90 gives display orientation 0.
     */
    public void setDisplayRotation(int deviceRotation) {
        HSMLog.trace();

        int degrees = 0;

        switch (deviceRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        try {
            int orientation = computeDisplayOrientation(this.cameraId, degrees);
            this.camera.setDisplayOrientation(orientation);
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public void setPictureCallback(Camera.PictureCallback callback) {
        HSMLog.trace();
    }


    public void setFrontFacing(Boolean frontFacing) {
        HSMLog.trace();

        // A restart happens only when the facing really changes. Setting the same facing again is
        // a no-op. The camera is released before the facing changes, so its parameters are saved
        // under its own facing.
        if (frontFacing == this.frontFacing.booleanValue())
            return;

        releaseCamera();
        this.frontFacing = frontFacing;
        openCamera();
    }

    /**
     * Applies the mode straight to the live camera without changing the saved snapshot. Any mode
     * containing "continuous", such as continuous-picture, sets continuousFocus. If setParameters
     * throws, continuousFocus keeps its old value.
     */
    public void setFocusMode(String mode) {
        try {
            Camera.Parameters params = this.camera.getParameters();

            HSMLog.d("Changing focus from: " + params.getFocusMode() + " to " + mode);
            params.setFocusMode(mode);
            this.camera.setParameters(params);

            this.continuousFocus = mode.toLowerCase().contains("continuous");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prefers torch mode and falls back to flash-on. When the device lists neither mode, torchOn
     * becomes false. When the flash mode list is null, torchOn is left unchanged and the
     * parameters are applied unchanged.
     */
    public void setTorch(boolean enabled) {
        HSMLog.trace();

        try {
            Camera.Parameters params = this.camera.getParameters();

            if (enabled == true) {
                List<String> flashModes = params.getSupportedFlashModes();

                if (flashModes != null) {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        this.torchOn = true;
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        this.torchOn = true;
                    } else {
                        this.torchOn = false;
                    }
                }
            } else {
                // Turning off sets flash mode off without checking the supported modes.
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                this.torchOn = false;
            }

            this.camera.setParameters(params);
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Stores the array reference itself, not a copy, so later writes to imageData show through
     * getPreviewFrame.
     */
    public void setPreviewFrame(byte[] imageData, int width, int height, int rowStride) {
        this.previewFrame.pixels = imageData;
        this.previewFrame.width = width;
        this.previewFrame.height = height;
        this.previewFrame.rowStride = rowStride;
    }

    /**
     * Gets the camera that this class manages
     */
    public Camera getCamera() {
        return this.camera;
    }

    /**
     * Zero is accepted and only negative values are ignored. The value is shared by every instance
     * because the field is static.
     */
    public void setFrameThreshold(int frames) {
        if (frames >= 0)
            CameraController.frameThreshold = frames;
    }

    public void setDecodeFrame(byte[] imageData, int width, int height, int rowStride) {
        this.decodeFrame.pixels = imageData;
        this.decodeFrame.width = width;
        this.decodeFrame.height = height;
        this.decodeFrame.rowStride = rowStride;
    }

    /**
     * Reads the live size while the camera is open. Otherwise it returns the size from the last
     * configureCamera run, or null if no configuration has run yet.
     */
    public Camera.Size getPreviewSize() {
        HSMLog.trace();

        if (this.camera != null && this.cameraOpen)
            return this.camera.getParameters().getPreviewSize();
        else if (this.previewSize != null)
            return this.previewSize;
        else
            return null;
    }

    public int getFrameThreshold() {
        return CameraController.frameThreshold;
    }

    public FrameData getPreviewFrame() {
        return this.previewFrame;
    }

    public FrameData getDecodeFrame() {
        return this.decodeFrame;
    }

    public int getCameraId() {
        return this.cameraId;
    }


    /**
     * Needs an open camera. Returns the first supported size when no window manager is available,
     * when nothing qualifies, or when an exception is thrown.
     */
    public Camera.Size findBestPreviewSize() {
        HSMLog.trace();

        Camera.Size previewSize = null;
        List<Camera.Size> sizes = this.camera.getParameters().getSupportedPreviewSizes();

        previewSize = sizes.get(0);

        try {
            WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                // Orders the display dimensions as long side by short side, so the aspect ratio
                // does not depend on whether the screen is portrait or landscape.
                Point displaySize = new Point(Math.max(display.getWidth(), display.getHeight()), Math.min(display.getWidth(), display.getHeight()));

                float screenAR = (float) displaySize.x / (float) displaySize.y;
                int smallestDiff = Integer.MAX_VALUE;
                int referenceArea = 1000 * 1000;

                for (Camera.Size size : sizes) {
                    float ar = (float) size.width / (float) size.height;
                    int area = size.width * size.height;
                    int areaDiff = referenceArea - area;

                    //Reference area is one megapixel
                    if (Math.abs(screenAR - ar) <= 0.40f && areaDiff >= 280 * 280 && area <= 1920 * 1080 && area >= 640 * 480 && Math.abs(areaDiff) < smallestDiff) {
                        previewSize = size;
                        smallestDiff = Math.abs(areaDiff);
                    }
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }

        return previewSize;
    }

    public Boolean isCameraOpen() {
        return this.cameraOpen;
    }

    public boolean isTorchOn() {
        HSMLog.trace();
        return this.torchOn;
    }

    /**
     * Cancels autofocus, switches briefly to infinity, continuous-video or continuous-picture
     * focus (the first one supported), then restores the original mode. If none is supported, the
     * first setParameters just reapplies the current settings.
     */
    public void resetFocus() {
        try {
            this.camera.cancelAutoFocus();

            Camera.Parameters params = this.camera.getParameters();
            String initialMode = params.getFocusMode();
            List<String> modes = params.getSupportedFocusModes();

            if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            this.camera.setParameters(params);

            params.setFocusMode(initialMode);
            this.camera.setParameters(params);
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Does nothing when the camera is already open. Otherwise it finds the camera ids, decides the
     * facing, opens a camera and then configures it or restores its snapshot.
     */
    public void openCamera() {
        HSMLog.trace();

        try {
            if (this.cameraOpen == true)
                return;

            findCameraIds();

            boolean cameraInitialized = false;

            // The facing is forced only when one side is missing. With both present, the current
            // frontFacing choice is kept, and with neither present the method returns without
            // opening.
            if (this.frontCameraId >= 0 && this.backCameraId == -1)
                this.frontFacing = true;
            else if (this.frontCameraId == -1 && this.backCameraId >= 0)
                this.frontFacing = false;
            else if (this.frontCameraId == -1 && this.backCameraId == -1)
                return;

            if (this.frontFacing)
                cameraInitialized = openFrontCamera();

            // Reached for a back-facing request and also when the front open fails. The
            // no-argument Camera.open opens the first back-facing camera, and cameraId is recorded
            // as 0 afterwards.
            if (cameraInitialized == false) {
                int retries = 0;

                // Tries up to 10 times, one second apart. If every attempt fails, camera stays null
                // and the camera is not marked open.
                this.camera = null;
                // If Thread.sleep is interrupted, the exception leaves this loop and reaches the
                // outer catch, so the camera is not marked open.
                while (retries++ < 10) {
                    try {
                        HSMLog.d("Opening camera");

                        this.camera = Camera.open();

                        break;
                    } catch (Exception ex) {
                        HSMLog.d("HSMLog", "Camera Open Fails = "+ retries);
                        Thread.sleep(1000);
                    }
                }

                this.cameraId = 0;
            }

            // Camera.open() returns null when the device has no back-facing camera. In that case
            // cameraOpen stays false.
            if (this.camera == null)
                return;

            this.cameraOpen = true;

            // Each facing is configured on its first open and gets its own snapshot back later.
            if ((this.frontFacing ? this.frontParameters : this.backParameters) == null)
                configureCamera();
            else
                applyParameters();
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * The release saves the current snapshot, and the reopen reapplies it, so the settings survive
     * the restart.
     */
    public void restartCamera() {
        HSMLog.trace();

        releaseCamera();
        openCamera();
    }

    /**
     * CameraPreview queues this buffer for each preview frame and hands it back after processing.
     */
    public byte[] previewBuffer;

}
