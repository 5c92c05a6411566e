/*
 * Runs a Camera2 device behind a TextureView and feeds its frames to a barcode decoder. open
 * stores the request template and view and starts a handler thread. It then calls openCamera,
 * either at once or from the surface listener. openCamera chooses sizes and builds the image
 * readers in prepareCamera, sets the view transform, takes the one-permit cameraLock and opens the
 * device; onOpened then builds the preview and still request builders and a capture session whose
 * onConfigured starts the repeating preview. Each YUV frame is stripped of row padding,
 * centre-cropped to the part visible on screen and handed to a small thread pool that decodes it,
 * rotated or not, recording it in the primary and secondary FrameData. Device, session, readers,
 * handler and the closing, reopenPending and cameraOpened flags are shared by the main thread, the
 * camera handler thread and the decode threads.
 */
package com.honeywell.camera3;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.FrameData;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.ImageListener;
import com.honeywell.callbackmanager.DependencyCallbackManager;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton wrapper for the camera management APIs.
 * <p>
 * Opens the camera on a TextureView, attaches a YUV reader whose frames are cropped to the
 * visible part of the preview and handed to the decoder, and optionally a JPEG reader for
 * still captures.
 * <p>
 * The Camera2Manager also controls some functions of the camera, such as manually changing the
 * camera zoom or enabling/disabling the flash.
 */
public class Camera2Manager {

    /**
     * Installed on decodeExecutor. With a SynchronousQueue, a task is rejected once all five
     * threads are busy and none is free to take it; this handler drops it, so that frame is
     * skipped and execute does not throw RejectedExecutionException.
     */
    static class DiscardingRejectedHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        }
    }

    /**
     * Set by getInstance and cleared by releaseInstance; it keeps the Context passed on the first
     * call.
     */
    private static Camera2Manager instance = null;

    private Context context;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest.Builder captureRequestBuilder;
    private CameraManager cameraManager;
    private String cameraId;
    private TextureView textureView;
    private ImageReader analysisReader;
    private ImageReader captureReader;
    private int sensorOrientation;
    /**
     * Preview-stream size from chooseOptimalSize; prepareCamera passes it as the aspect target to
     * chooseMatchingAspectSize.
     */
    private static Size previewSize;
    /**
     * YUV analysis size; it is also the SurfaceTexture buffer size and the frame size
     * updateTransform works from, and getPreviewSize returns it.
     */
    private Size outputSize;
    /**
     * Largest YUV output size; it sets the dimensions of the JPEG reader.
     */
    private static Size largestSize;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Rebuilt by each updateTransform with the view scale only, without the display rotation, and
     * read by computeFrameSize through getPreviewMatrix; null until the first transform.
     */
    private static Matrix previewMatrix;
    /**
     * Kept by open so that onOpened and a reopen from onClosed use the same template.
     */
    private int requestTemplate;
    /**
     * A value of 1.0 leaves SCALER_CROP_REGION unset when a preview session is built.
     */
    private double zoomRatio = 1.0;
    public boolean useFrontCamera = false;
    /**
     * Updated from the autofocus state in the preview capture callbacks; null until the first
     * result that carries an AF state.
     */
    private Boolean focusLocked;
    private Boolean flashOn = false;
    /**
     * Last view size given to prepareCamera; computeFrameSize measures the visible area against
     * it.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Side outputs of cropFrame, read right after each call in analysisListener.
     */
    private int cropWidth;
    private int cropHeight;
    /**
     * These two objects are reused: setPrimaryFrame and setSecondaryFrame overwrite their fields
     * in place, so callers of the getters see them change.
     */
    private FrameData primaryFrame = new FrameData();
    private FrameData secondaryFrame = new FrameData();
    /**
     * When true, the analysis reader uses the largest YUV size instead of one matching the preview
     * aspect ratio.
     */
    private boolean useLargestSize = false;
    /**
     * Cleared after a failed session configuration so that the retry omits the JPEG surface;
     * nothing in this class sets it back to true, so later sessions omit it too.
     */
    private boolean captureReaderEnabled = true;
    private ThreadPoolExecutor decodeExecutor;
    /**
     * Filled once, in the constructor. prepareCamera takes the first id of a set that has a stream
     * configuration map, and HashSet iteration order is unspecified.
     */
    private Set<String> frontCameraIds = new HashSet<>();
    private Set<String> backCameraIds = new HashSet<>();
    /**
     * Set by requestClose; while set, onClosed posts a reopen. It is cleared when the next session
     * configures or fails.
     */
    private boolean closing = false;
    private boolean reopenPending = false;
    /**
     * True from onOpened until onClosed; closeCamera and getJpegOrientation check it.
     */
    private boolean cameraOpened = false;
    /**
     * One permit, held from openCamera until the state callback that ends the opening, and by
     * closeCamera for the length of a close.
     */
    private Semaphore cameraLock = new Semaphore(1);
    /**
     * Read by analysisListener together with the decoder's frozen and results-enabled states.
     */
    private boolean continuousDecode = false;

    /**
     * Given the preview builder after each session configures and before startPreview, so settings
     * it makes go into the first repeating request.
     */
    public CaptureRequestBuilderListener requestBuilderListener;

    /**
     * Cameras are enumerated once, here; the facing sets are not refreshed later.
     */
    private Camera2Manager(Context context) {
        HSMLog.trace();
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Three core and five maximum threads, 60 s idle timeout. A SynchronousQueue holds no
        // tasks, so each frame needs a free thread or a new one up to five.
        decodeExecutor = new ThreadPoolExecutor(3,5, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        decodeExecutor.setRejectedExecutionHandler(new DiscardingRejectedHandler());
        enumerateCameras();
    }

    /**
     * Creates the instance on the first call; later calls return it and ignore their context
     * argument.
     */
    public static Camera2Manager getInstance(Context context) {

        if(Camera2Manager.instance == null) {
            Camera2Manager.instance = new Camera2Manager(context);
        }

        return Camera2Manager.instance;
    }

    /**
     * Considers only sizes at least width by height. It tracks the smallest aspect ratio at or
     * above the view's and the largest at or below it, and returns whichever is closer, with ties
     * going to the lower one. Example: for 1920x1080 (ratio 1.778) with choices 1920x1080 and
     * 2048x1536, the first takes the upper slot at 1.778 and the second the lower at 1.333; the
     * distances are 0 and 0.444, so 1920x1080 is returned.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        // Among the sizes at least as big as the preview Surface, pick the ones whose
        // aspect ratio is closest above and below the preview's.
        float previewRatio = (float) width / height;

        // Holds the best ratio found on the upper side, not a difference; MAX_VALUE means nothing
        // found there yet.
        float previewDiffGreater = Float.MAX_VALUE;
        // Float.MIN_VALUE is the smallest positive float, not the most negative one, so it acts as
        // nothing found below yet for any positive ratio.
        float previewDiffLess = Float.MIN_VALUE;
        // Returned for a side on which no choice qualified.
        int bestWidthGreater = 1920;
        int bestHeightGreater = 1080;
        int bestWidthLess = 1920;
        int bestHeightLess = 1080;

        // The >= and <= comparisons let a later choice with an equal ratio replace an earlier one.
        // An exact ratio match always lands in the upper slot because that branch is tested first.
        for (Size option : choices) {
            float optionRatio = (float) option.getWidth() / option.getHeight();
            if (option.getWidth() >= width && option.getHeight() >= height && previewDiffGreater >= optionRatio && optionRatio >= previewRatio) {
                bestWidthGreater = option.getWidth();
                bestHeightGreater = option.getHeight();
                previewDiffGreater = optionRatio;
            } else if (option.getWidth() >= width && option.getHeight() >= height && previewDiffLess <= optionRatio && optionRatio <= previewRatio) {
                bestWidthLess = option.getWidth();
                bestHeightLess = option.getHeight();
                previewDiffLess = optionRatio;
            }
        }

        // If the upper side found nothing, diffGreater is huge; if the lower side found nothing,
        // diffLess is about previewRatio. So with only an upper candidate it wins just when its
        // ratio is below twice previewRatio, and with no candidates 1920x1080 is returned.
        float diffGreater = previewDiffGreater - previewRatio;
        float diffLess = previewRatio - previewDiffLess;

        if (diffGreater < diffLess) {
            return new Size(bestWidthGreater, bestHeightGreater);
        } else {
            return new Size(bestWidthLess, bestHeightLess);
        }
    }

    /**
     * Keeps sizes whose height equals width times the target height over the target width, in
     * integer arithmetic, and with at most 5,000,000 pixels. It returns the maximum of these by
     * SizeComparator. Example: with target 1920x1080, 1280x720 matches because 1280*1080/1920 =
     * 720, while 4000x3000 gives 2250 and is dropped.
     */
    private Size chooseMatchingAspectSize(Size[] choices, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();

        int designatedWidth = aspectRatio.getWidth();
        int designatedHeight = aspectRatio.getHeight();

        for (Size size : choices) {
            long previewPixels = size.getWidth() * size.getHeight();

            // The integer division truncates, so a size matches only if its height equals the
            // truncated quotient.
            if (size.getHeight() == size.getWidth() * designatedHeight / designatedWidth && previewPixels <= 5000000) {
                bigEnough.add(size);
            }
        }

        // With no match the first listed size is used; an empty choices array would throw here.
        if (bigEnough.size() > 0) {
            return Collections.max(bigEnough, new SizeComparator());
        } else {
            // If no matching size, just use a supported size
            return choices[0];
        }
    }

    /**
     * Scales the preview to fill the view about its centre and rotates it against the display
     * rotation. The scale alone is also kept in previewMatrix. It returns early when no view or
     * output size exists yet, as after a prepareCamera that found no usable camera.
     */
    private void updateTransform(int viewWidth, int viewHeight) {
        if((null == textureView) || (null == outputSize) || (context == null)) {
            return;
        }

        RectF viewRect = new RectF(0.0F, 0.0F, (float) viewWidth, (float) viewHeight);
        int previewWidth = outputSize.getWidth();
        int previewHeight = outputSize.getHeight();
        int previewRotation = this.sensorOrientation;
        // Sensor orientation converted to a clockwise angle, e.g. 90 becomes 270.
        int previewRotationCw = (360 - previewRotation) % 360;
        int displayRotation = this.getDisplayRotation();

        // True when the converted sensor angle and the display rotation differ by a multiple of
        // 180. Then the output dimensions are used as they are; otherwise width and height are
        // exchanged. Example: sensor 90 and display 0 give 270 % 180 = 90, so a 1920x1080 output
        // is treated as 1080x1920.
        boolean swappedDimensions = (previewRotationCw - displayRotation) % 180 == 0;
        float previewWidthFinal;
        float previewHeightFinal;

        if(swappedDimensions) {
            previewWidthFinal = (float)previewWidth;
            previewHeightFinal = (float)previewHeight;
        } else {
            previewWidthFinal = (float)previewHeight;
            previewHeightFinal = (float)previewWidth;
        }

        float viewAspectRatio = viewRect.width() / viewRect.height();
        float previewAspectRatio = previewWidthFinal / previewHeightFinal;
        Matrix matrix = new Matrix();
        PointF scale;
        previewMatrix = new Matrix();

        // Both branches use the unswapped previewWidth and previewHeight. Example: view 1080x1920
        // with a 1920x1080 output, sensor 90 and display 0 gives equal aspect ratios of 0.5625, so
        // the else branch computes 0.5625 * 1.778 = 1.0 and the scale is (1, 1).
        if(viewAspectRatio < previewAspectRatio) {
            float viewWidthDistortion = viewRect.height() / viewRect.width();
            viewWidthDistortion *= (float)previewHeight / (float)previewWidth;
            scale = new PointF(viewWidthDistortion, 1.0F);
        } else {
            float viewHeightDistortion = viewRect.width() / viewRect.height();
            viewHeightDistortion *= (float)previewWidth / (float)previewHeight;
            scale = new PointF(1.0F, viewHeightDistortion);
        }

        // In the 90 and 270 display rotations both axes are scaled again by the same factor, so
        // this step does not change the aspect correction above.
        if((displayRotation % 180) != 0) {
            float aspectRatio;

            if(viewAspectRatio < previewAspectRatio) {
                aspectRatio = previewAspectRatio;
            } else {
                aspectRatio = previewHeightFinal / previewWidthFinal;
            }

            scale.x *= aspectRatio;
            scale.y *= aspectRatio;
        }

        float viewCenterX = viewRect.centerX();
        float viewCenterY = viewRect.centerY();
        matrix.setScale(scale.x, scale.y, viewCenterX, viewCenterY);
        // previewMatrix gets the same scale before the rotation is added to matrix, so
        // computeFrameSize sees the scale only.
        previewMatrix.setScale(scale.x, scale.y, viewCenterX, viewCenterY);

        // Negating the angle turns the view back against the display rotation, about the view
        // centre.
        if(displayRotation != 0) {
            displayRotation = 0 - displayRotation;
            matrix.postRotate((float)displayRotation, viewCenterX, viewCenterY);
        }

        textureView.setTransform(matrix);
    }

    /**
     * Only the first id in the set that has a stream configuration map is used: sizes are chosen,
     * both readers are built, cameraId is recorded and the method returns. If no id has a map,
     * cameraId and the readers keep their earlier values.
     */
    private void prepareCamera(int width, int height, Set<String> cameraIds) {
        try {
            viewWidth = width;
            viewHeight = height;

            // By default, we don't swap the screen dimensions
            boolean swappedDimensions = false;

            // Iterate through the list of available cameras and select the one(s)
            // that match what is requested.
            for(String cameraId : cameraIds) {

                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                if(map == null) {
                    continue;
                }

                // The rotation here is a Surface.ROTATION_* constant, not degrees, which is why
                // the cases below use those constants.
                int displayRotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                switch(displayRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        // The sensor sits 90 degrees from the display's natural orientation, so
                        // the view's width and height are exchanged before matching sizes.
                        if(sensorOrientation == 90 || sensorOrientation == 270) {
                            swappedDimensions = true;
                        }
                        break;

                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        if(sensorOrientation == 0 || sensorOrientation == 180) {
                            swappedDimensions = true;
                        }
                        break;

                    default:
                        HSMLog.e("Display rotation is invalid: " + displayRotation);
                }

                int designatedWidth;
                int designatedHeight;

                // Example: a portrait view 1080x1920 with sensor 90 and display 0 is matched
                // against 1920x1080 sensor sizes.
                if(swappedDimensions) {
                    designatedWidth = height;
                    designatedHeight = width;
                } else {
                    designatedWidth = width;
                    designatedHeight = height;
                }

                // get maximum supported size
                Size electedSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)), new SizeComparator());
                // largestSize is set before the readers are built because the JPEG reader below
                // reads it.
                largestSize = electedSize;
                previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), designatedWidth, designatedHeight, electedSize);

                // Either the max frame size or a frame size matching the preview's aspect ratio
                Size finalOutputSize;

                if (useLargestSize) {
                    finalOutputSize = electedSize;
                } else {
                    // previewSize is passed as the aspect target, so the analysis frames share the
                    // preview's shape.
                    finalOutputSize = chooseMatchingAspectSize(map.getOutputSizes(ImageFormat.YUV_420_888), previewSize);
                }

                outputSize = finalOutputSize;

                // Up to two YUV images may be held at once; the listener runs on
                // backgroundHandler.
                analysisReader = ImageReader.newInstance(finalOutputSize.getWidth(), this.outputSize.getHeight(), ImageFormat.YUV_420_888, 2);
                analysisReader.setOnImageAvailableListener(analysisListener, backgroundHandler);

                // One JPEG at a time: captureListener must close each image before the next can be
                // acquired.
                captureReader = ImageReader.newInstance(largestSize.getWidth(), largestSize.getHeight(), ImageFormat.JPEG, 1);
                captureReader.setOnImageAvailableListener(captureListener, backgroundHandler);

                this.cameraId = cameraId;
                return;
            }
        } catch (CameraAccessException e) {
            // On failure the fields set so far in this pass keep their values.
            e.printStackTrace();
        } catch (NullPointerException e) {
            HSMLog.e(e);
        }
    }

    /**
     * The back camera is used when asked for and one exists. Otherwise any front camera is used,
     * and useFrontCamera is then set to true even if back was requested. With neither kind present
     * nothing is prepared and the flag is left unchanged.
     */
    private void configureForFacing(int width, int height, boolean useFrontCamera) {
        try {
            if(!useFrontCamera && !this.backCameraIds.isEmpty()) {
                prepareCamera(width, height, backCameraIds);
                this.useFrontCamera = false;
            } else if(!this.frontCameraIds.isEmpty()) {
                prepareCamera(width, height, frontCameraIds);
                this.useFrontCamera = true;
            }
        } catch(NullPointerException e) {
            HSMLog.e(e);
        }
    }

    /**
     * Called from onOpened. The view's SurfaceTexture must already exist; open or the surface
     * listener ensures that before the camera is opened.
     */
    private void createPreviewSession(int templateType, TextureView textureView) {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        assert texture != null;

        // The texture buffer takes the analysis size so that the preview and the YUV frames share
        // dimensions, as updateTransform and computeFrameSize assume.
        texture.setDefaultBufferSize(outputSize.getWidth(), outputSize.getHeight());
        Surface surface = new Surface(texture);

        try {
            previewRequestBuilder = cameraDevice.createCaptureRequest(templateType);
            previewRequestBuilder.addTarget(surface);
            // Targeting the YUV reader from the preview request sends every repeating frame to
            // analysisListener as well as to the screen.
            previewRequestBuilder.addTarget(analysisReader.getSurface());

            // Flash and zoom are applied again from the stored fields, so they last across a close
            // and reopen.
            int flash = flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;

            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, flash);

            if(zoomRatio != 1.0) {
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, createCropRegion(zoomRatio));
            }

            // The still builder has only the template defaults and the JPEG target; the flash and
            // zoom settings above are not copied to it.
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.addTarget(captureReader.getSurface());
            createCaptureSession(surface);
        } catch(CameraAccessException e) {
            HSMLog.e(e.getMessage());
        } catch(IllegalStateException e) {
            HSMLog.d("IllegalStateException in configureCaptureSession()");
        }
    }

    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        // Each of onOpened, onDisconnected and onError releases the permit taken in openCamera, so
        // exactly one release happens per open attempt.
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // The lock taken in openCamera is released by the callback that ends the opening
            // (opened, disconnected or error); closeCamera takes and releases its own.
            cameraLock.release();
            // Set before the device field and the session are ready, so a true value does not yet
            // mean a preview is running.
            cameraOpened = true;
            Camera2Manager.this.cameraDevice = cameraDevice;
            createPreviewSession(requestTemplate, textureView);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            HSMLog.d("Camera device disconnected");
            cameraLock.release();
            // The device is closed here; onClosed then clears cameraOpened and may post a reopen.
            cameraDevice.close();
            Camera2Manager.this.cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraLock.release();
            // Each error code is only logged; a code not listed is not logged.
            String errorDesc = null;

            switch (error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    errorDesc = "Camera device has encountered a fatal error.";
                    HSMLog.e(errorDesc);
                    break;

                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    errorDesc = "Camera device could not be opened due to a device policy.";
                    HSMLog.e(errorDesc);
                    break;

                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    errorDesc = "Camera device is in use already.";
                    HSMLog.e(errorDesc);
                    break;

                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    errorDesc = "Camera service has encountered a fatal error.";
                    HSMLog.e(errorDesc);
                    break;

                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    errorDesc = "Camera device could not be opened because there are too many other open camera devices.";
                    HSMLog.e(errorDesc);
                    break;

                default:
                    break;
            }
            // After an error the preview is restarted on the existing session; nothing here
            // reopens the device. An error before any session exists closes the device.
            if(captureSession != null) {
                restartPreview();
            } else {
                cameraDevice.close();
            }
        }

        @Override
        public void onClosed(CameraDevice cameraDevice) {
            // The reopen runs on the main looper because open works with the TextureView and
            // starts a new handler thread.
            cameraOpened = false;

            if(closing || reopenPending) {
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads requestTemplate, textureView and useFrontCamera when it runs, so
                        // the facing set by requestClose applies.
                        open(requestTemplate, textureView, useFrontCamera);
                    }
                });
            }

            super.onClosed(cameraDevice);
        }
    };

    /**
     * The session's surfaces must include every target of the request builders. The JPEG surface
     * is left out once captureReaderEnabled is false.
     */
    private void createCaptureSession(Surface previewSurface) {
        try {
            List<Surface> surfaceList;

            if(captureReaderEnabled) {
                surfaceList = Arrays.asList(previewSurface, analysisReader.getSurface(), captureReader.getSurface());
            } else {
                surfaceList = Arrays.asList(previewSurface, analysisReader.getSurface());
            }

            cameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession myCaptureSession) {
                    HSMLog.d("Camera capture session configured");

                    // The device may have been cleared by onDisconnected or a destroyed surface
                    // before configuration finished; then this session is not kept or started.
                    if(null == cameraDevice) {
                        return;
                    }

                    captureSession = myCaptureSession;

                    if((requestBuilderListener != null) && (previewRequestBuilder != null)) {
                        requestBuilderListener.OnCaptureRequestBuilderAvailable(previewRequestBuilder);
                    }

                    // The preview starts only after requestBuilderListener has adjusted the
                    // builder.
                    startPreview();

                    if(closing) {
                        closing = false;
                    }

                    if(reopenPending) {
                        reopenPending = false;
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession myCaptureSession) {
                    HSMLog.e("Could not configure capture session.");

                    // The pending flags are cleared on failure as well, so a later requestClose is
                    // not ignored.
                    if(closing) {
                        closing = false;
                    }

                    if(reopenPending) {
                        reopenPending = false;
                    }

                    // Retry once without the still capture reader
                    if(captureReaderEnabled) {
                        // The flag is cleared before the retry, so a second failure stops here.
                        captureReaderEnabled = false;
                        createCaptureSession(previewSurface);
                    }
                }
            }, backgroundHandler);
        } catch(CameraAccessException e) {
            HSMLog.e(e.getMessage());
        } catch(IllegalStateException e) {
            HSMLog.d("IllegalStateException in createCaptureSession()");
        }
    }

    /**
     * Needs captureSession and previewRequestBuilder; it is called from onConfigured and
     * restartPreview. The repeating request carries a callback that tracks focus, with
     * FOCUSED_LOCKED and PASSIVE_FOCUSED counting as focused.
     */
    public void startPreview() {
        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    Integer state = result.get(CaptureResult.CONTROL_AF_STATE);

                    if(state != null) {
                        if(state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || state == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            focusLocked = true;
                        } else {
                            focusLocked = false;
                        }
                    }
                }

                @Override
                public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                    Integer state = partialResult.get(CaptureResult.CONTROL_AF_STATE);

                    if(state != null) {
                        if(state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || state == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            focusLocked = true;
                        } else {
                            focusLocked = false;
                        }
                    }
                }
            }, backgroundHandler);
        } catch(CameraAccessException e) {
            HSMLog.e(e.getMessage());
        } catch(IllegalStateException ex) {
            HSMLog.d("IllegalStateException in startPreview()");
        }
    }

    /**
     * abortCaptures discards pending and in-flight captures before the repeating request is
     * stopped; with no session this does nothing.
     */
    public void stopPreview() {
        try {
            if(captureSession != null) {
                captureSession.abortCaptures();
                captureSession.stopRepeating();
            }
        } catch(CameraAccessException e) {
            HSMLog.e(e.getMessage());
        }
    }

    public boolean isFlashOn() {
        HSMLog.trace();
        return flashOn;
    }

    /**
     * Runs on backgroundHandler for each YUV frame: it copies and crops the Y plane on this thread
     * and leaves the decode to decodeExecutor.
     */
    private ImageReader.OnImageAvailableListener analysisListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                // acquireLatestImage drops older queued frames, so a slow consumer sees only the
                // newest one.
                Image image = reader.acquireLatestImage();
                if(image == null) {
                    return;
                }
                // While the decoder is frozen in continuous mode with results disabled, frames are
                // closed unread.
                if(DecodeManager.getInstance(context).isFrozen() && continuousDecode && !DecodeManager.getInstance(context).isResultsEnabled()) {
                    image.close();
                    return;
                }


                int width = image.getWidth();
                int height = image.getHeight();
                int rowStride = image.getPlanes()[0].getRowStride();

                // Only the Y plane is read; the chroma planes are not used.
                byte[] data = ImageUtils.readYPlane(image);
                byte[] stripped = new byte[width * height];

                // Strip off padding
                if(width != rowStride) {
                    // Each row is rowStride bytes in data but width bytes in stripped. Example:
                    // width 1920 and rowStride 1984 copy row i from offset i*1984 to offset
                    // i*1920.
                    for(int i = 0; i < height; i++) {
                        if(width > 0) {
                            System.arraycopy(data, i * rowStride, stripped, i * width, width);
                        }
                    }

                    data = stripped;
                }

                // Figure out what portion of captured frame corresponds to the actual visible
                // element on the screen.
                Size frameSize = computeFrameSize(width, height);

                // The crop is centred on the frame and sized by computeFrameSize.
                final byte[] cropped = cropFrame(data, width, height, frameSize.getWidth(), frameSize.getHeight());
                // The crop size of this frame, kept before a newer frame changes the fields.
                final int croppedWidth = cropWidth, croppedHeight = cropHeight;

                // If all decode threads are busy, this task is dropped by
                // DiscardingRejectedHandler. The cropped array is tightly packed, so its width is
                // also passed as the row stride.
                decodeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // When the decoder reports it is ready, the frame goes through the
                        // rotating path with bound correction set to 1 around that decode;
                        // otherwise it is decoded as captured.
                        if(DecodeManager.getInstance(context).isDecodeReady()) {
                            DecodeManager.getInstance(context).SetBoundCorrection(1);
                            decodeRotatedFrame(cropped, croppedWidth, croppedHeight, croppedWidth);
                            DecodeManager.getInstance(context).SetBoundCorrection(0);
                        } else {
                            decodeFrame(cropped, croppedWidth, croppedHeight, croppedWidth);
                        }
                    }
                });
                // The image can close before the decode runs because the task holds only the
                // copied bytes.
                image.close();
                // When frozen in continuous mode with results enabled, the preview stops after
                // this frame is submitted.
                if(DecodeManager.getInstance(context).isFrozen() && continuousDecode && DecodeManager.getInstance(context).isResultsEnabled()) {
                    stopPreview();
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Takes a centred window of a tightly packed 8-bit frame; the window is clamped to the frame,
     * and the offsets are never negative. Example: 1920x1080 data and a desired 1600x900 give
     * offsets 160 and 90, and row i is copied from (90 + i) * 1920 + 160.
     */
    public byte[] cropFrame(byte[] data, int dataWidth, int dataHeight, int desiredWidth, int desiredHeight) {
        final int offsetX = Math.max((dataWidth - desiredWidth) / 2, 0);
        final int offsetY = Math.max((dataHeight - desiredHeight) / 2, 0);

        // The crop size is stored in fields instead of being returned; the caller copies them
        // before a newer frame can change them.
        cropWidth = Math.min(desiredWidth, dataWidth - offsetX);
        // If the desired size exceeds the frame, the offset is 0 and the crop takes the full
        // dimension.
        cropHeight = Math.min(desiredHeight, dataHeight - offsetY);

        byte[] cropped = new byte[cropWidth * cropHeight];

        for(int i = 0; i < cropHeight; i++) {
            int position = (offsetY + i) * dataWidth + offsetX;
            System.arraycopy(data, position, cropped, i * cropWidth, cropWidth);
        }

        return cropped;
    }

    /**
     * Maps the view rectangle through previewMatrix to find how far the scaled preview overflows
     * the view on each axis, then subtracts those amounts from the frame's dimensions, pairing the
     * axes by sensor and display rotation. Example: view 1080x1920 at scale (1, 1), display 0 and
     * sensor 90 give diffs of 0, so a 1920x1080 frame is kept whole.
     */
    private Size computeFrameSize(int width, int height) {
        // First, get the display rotation.
        int displayRotation = getDisplayRotation();
        RectF imageRect = new RectF(0, 0, viewWidth, viewHeight);
        // Needs updateTransform to have run first; mapRect writes the result into imageRect and
        // leaves the shared matrix as it is.
        Matrix matrix = getPreviewMatrix();

        matrix.mapRect(imageRect);

        int previewWidth, previewHeight;

        // For the 90 and 270 display rotations the mapped width and height are exchanged to line
        // up with the view's axes.
        if (displayRotation == 0 || displayRotation == 180) {
            previewWidth = (int) imageRect.width();
            previewHeight = (int) imageRect.height();
        } else {
            previewWidth = (int) imageRect.height();
            previewHeight = (int) imageRect.width();
        }

        int diffWidth = Math.abs(previewWidth - viewWidth);
        int diffHeight = Math.abs(previewHeight - viewHeight);

        int outputWidth = viewWidth;
        int outputHeight = viewHeight;

        // For display 0 or 180 with sensor 0 or 180, no case branch applies and the view size
        // itself is returned.
        switch (displayRotation) {
            case 0:
            case 180:
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    outputHeight = Math.abs(height - diffWidth);
                    outputWidth = Math.abs(width - diffHeight);
                }
                break;

            case 90:
            case 270:
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    outputHeight = Math.abs(height - diffHeight);
                    outputWidth = Math.abs(width - diffWidth);
                } else {
                    outputHeight = Math.abs(height - diffWidth);
                    outputWidth = Math.abs(width - diffHeight);
                }
                break;

            default:
                HSMLog.e("Display rotation is invalid: " + displayRotation);
        }

        return new Size(outputWidth, outputHeight);
    }

    /**
     * Runs on backgroundHandler after captureStill. It copies the single JPEG plane and decodes it
     * to a Bitmap only when an imageListener is set; the image is closed in either case so that
     * the one-image reader can deliver the next.
     */
    private ImageReader.OnImageAvailableListener captureListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = captureReader.acquireLatestImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            int size = buffer.capacity();
            byte[] bytes = new byte[size];

            buffer.get(bytes);

            if(imageListener != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, size, null);
                imageListener.onImageAvailable(bm);
            }

            image.close();
        }
    };

    // templateType should be one of
    // TEMPLATE_PREVIEW = 1
    // TEMPLATE_STILL_CAPTURE = 2
    // TEMPLATE_RECORD = 3
    // TEMPLATE_VIDEO_SNAPSHOT = 4
    // TEMPLATE_MANUAL = 6
    public void open(int templateType, TextureView textureView, boolean useFrontCamera) {
        // useFrontCamera is passed straight to openCamera only when the view is ready. Otherwise
        // it is not stored: onSurfaceTextureAvailable later opens with the current useFrontCamera
        // field.
        this.requestTemplate = templateType;
        this.textureView = textureView;
        // Each call starts a new HandlerThread and replaces the references to any earlier one.
        startBackgroundThread();

        if(this.textureView.isAvailable()) {
            int viewWidth = this.textureView.getWidth();
            int viewHeight = this.textureView.getHeight();

            openCamera(viewWidth, viewHeight, useFrontCamera);
        } else {
            this.textureView.setSurfaceTextureListener(surfaceListener);
        }
    }

    /**
     * The ratio is always stored, so a session built later applies it; a live session gets it at
     * once. The new repeating request has no capture callback, so focusLocked stops updating until
     * startPreview or restartPreview runs again.
     */
    public void setZoomRatio(double newZoomRatio) {
        this.zoomRatio = newZoomRatio;

        try {
            if(captureSession != null) {
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, createCropRegion(newZoomRatio));
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
            }
        } catch(CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clamps the ratio to the camera's maximum digital zoom and returns a centred rectangle
     * covering 1 / zoom of the active array on each axis. Example: a 4000x3000 array at zoom 2
     * gives centre (2000, 1500), deltas 1000 and 750, and the rectangle (1000, 750, 3000, 2250).
     * cameraId must already be set.
     */
    private Rect createCropRegion(double zoomRatio) throws CameraAccessException {
        CameraCharacteristics c = cameraManager.getCameraCharacteristics(cameraId);
        double zoomLimit = c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        if(zoomRatio > zoomLimit) {
            zoomRatio = zoomLimit;
        }

        Rect originalCropRegion = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect myCropRegion = new Rect();
        int xCenter = originalCropRegion.width() / 2;
        int yCenter = originalCropRegion.height() / 2;
        int xDelta = (int) (0.5f * originalCropRegion.width() / zoomRatio);
        int yDelta = (int) (0.5f * originalCropRegion.height() / zoomRatio);

        myCropRegion.left = xCenter - xDelta;
        myCropRegion.top = yCenter - yDelta;
        myCropRegion.right = xCenter + xDelta;
        myCropRegion.bottom = yCenter + yDelta;
        return myCropRegion;
    }
    /*
     * Callback for monitoring the surface texture lifecycle.
     */
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        // Reached when open found the view not yet available.
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Uses the useFrontCamera field, not the value last passed to open.
            openCamera(width, height, useFrontCamera);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // Only the transform is rebuilt; the stream sizes and readers stay as they were.
            updateTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // closeCamera does not clear the device field, so it is cleared here.
            if(null != cameraDevice) {
                closeCamera();
                cameraDevice = null;
            }

            // The camera is closed, so the view may release the SurfaceTexture.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Order matters: sizes and readers are prepared and the transform set before the device is
     * opened, because onOpened uses the readers and outputSize.
     */
    private void openCamera(int width, int height, boolean useFrontCamera) {

        // Without permission the camera is closed and not opened.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            closeCamera();
            // open() started a handler thread even if no camera was opened
            stopBackgroundThread();
            return;
        }

        configureForFacing(width, height, useFrontCamera);
        updateTransform(width, height);

        try {
            // Lock camera opening so that another thread doesn't try to access it while
            // it is still being opened
            if(!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                // A permit still held by an earlier open with no callback yet ends in this
                // unchecked exception, thrown to the caller of openCamera.
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
        } catch(InterruptedException ie) {
            ie.printStackTrace();
        } catch(CameraAccessException e) {
            // No state callback will come to release the permit.
            cameraLock.release();
            // The permit must be released here or every later open would time out.
            e.printStackTrace();
        }
    }

    /**
     * Returns the live shared object rather than a snapshot.
     */
    public FrameData getPrimaryFrame() {
        return primaryFrame;
    }

    public FrameData getSecondaryFrame() {
        return secondaryFrame;
    }

    /**
     * Synchronized on the instance, as is decodeRotatedFrame, so decodes from the pool run one at
     * a time even with five threads. The primary frame is recorded before the decode and the
     * secondary one only when results come back.
     */
    private synchronized void decodeFrame(byte[] data, int width, int height, int rowStride) {

        try {
            HSMDecodeResult[] results;
            setPrimaryFrame(data, width, height, rowStride);

            results = DecodeManager.getInstance(context).decodeImage(data, width, height, rowStride);

            if(results.length > 0) {
                // Save image for use by other plugins, etc.
                setSecondaryFrame(data, width, height, rowStride);

                PluginManager.notifyDecode(results);
            } else {
                PluginManager.notifyDecodeFailed();
            }
        } catch(Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Rotates the frame to the display orientation for the supported pairs: sensor 90 with display
     * 0 turns 90 degrees clockwise, 270 with 0 turns 270, 90 with 270 or 270 with 90 turns 180,
     * and 90 with 90 or 270 with 270 is used as it is. Any other pair leaves no data, so nothing
     * is decoded and a failure is reported. A successful decode goes to DependencyCallbackManager,
     * not to PluginManager.notifyDecode.
     */
    private synchronized void decodeRotatedFrame(byte[] data, int dataWidth, int dataHeight, int rowPadding) {
        try {
            int rotation;
            HSMDecodeResult[] results;

            // Default values here, used unless the screen dimensions are swapped
            int frameWidth = dataWidth;
            int frameHeight = dataHeight;

            byte[] rdata = null;
            rotation = getDisplayRotation();

            // By default, we don't swap the screen dimensions
            boolean swapScreenSize = false;

            switch(rotation) {
                case 0:
                case 180:
                    if(sensorOrientation == 90 || sensorOrientation == 270) {
                        swapScreenSize = true;
                    }
                    break;

                case 90:
                case 270:
                    if(sensorOrientation == 0 || sensorOrientation == 180) {
                        swapScreenSize = true;
                    }
                    break;

                default:
                    HSMLog.e("Display rotation is invalid: " + rotation);
            }

            // The output width and height are exchanged whenever the sensor is 90 degrees off the
            // display, which matches the 90 and 270 rotations below.
            if(swapScreenSize) {
                frameWidth = dataHeight;
                frameHeight = dataWidth;
            }

            if(sensorOrientation == 90 && rotation == 0) {
                // Rotate 90 degrees clock-wise
                rdata = new byte[dataWidth * dataHeight];

                // Output row j is input column j read bottom to top. Example: a 3x2 input with
                // rows abc and def becomes the 2x3 output with rows da, eb and fc.
                int acc = 0;

                for(int j = 0; j < dataWidth; j++) {
                    for(int k = dataHeight - 1; k >= 0; k--) {
                        rdata[acc] = data[k * dataWidth + j];
                        acc++;
                    }
                }

                data = rdata;
            } else if(sensorOrientation == 270 && rotation == 0) {
                rdata = new byte[dataWidth * dataHeight];

                // Rotate 270 degrees clock-wise
                for(int i = 0; i < dataHeight; i++) {
                    // The pixel at row i, column j moves to row dataWidth - 1 - j, column i of an
                    // output dataHeight wide. Example: rows abc and def become rows cf, be and ad.
                    for(int j = 0; j < dataWidth; j++) {
                        rdata[(dataWidth - 1 - j) * dataHeight + i] = data[i * dataWidth + j];
                    }
                }
                data = rdata;
            } else if((sensorOrientation == 90 && rotation == 270) || (sensorOrientation == 270 && rotation == 90)) {
                rdata = new byte[dataWidth * dataHeight];

                int acc = 0;

                // Reversing the whole array is a 180-degree turn, so the dimensions are not
                // exchanged.
                for(int i = ((dataWidth * dataHeight) - 1); i >= 0; i--) {
                    rdata[acc] = data[i];
                    acc++;
                }

                data = rdata;
            } else if((sensorOrientation == 90 && rotation == 90) || (sensorOrientation == 270 && rotation == 270)) {
                // Do nothing, image data is fine.
            } else {
                data = null;
            }

            // The primary frame is recorded even when data is null, so readers of getPrimaryFrame
            // may see null pixels.
            setPrimaryFrame(data, frameWidth, frameHeight, frameWidth);

            if(data != null) {
                results = DecodeManager.getInstance(context).decodeImage(data, frameWidth, frameHeight, frameWidth);

                if(results.length > 0) {
                    // Save image for use by other plugins, etc.
                    setSecondaryFrame(data, frameWidth, frameHeight, frameWidth);

                    DependencyCallbackManager.swiftCallback(results, data, frameWidth, frameHeight);
                    return; //Decode succeeded. Return early.
                }
            }

            PluginManager.notifyDecodeFailed();
        } catch(Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Set the transmit buffer used to hold raw image/data
     */
    private void setPrimaryFrame(byte[] newData, int width, int height, int rowstride) {
        // Stores the array reference, not a copy; the four fields are written one after another.
        primaryFrame.pixels = newData;
        primaryFrame.width = width;
        primaryFrame.height = height;
        primaryFrame.rowStride = rowstride;
    }

    /**
     * Set the transmit buffer used to hold raw image/data
     */
    private void setSecondaryFrame(byte[] newData, int width, int height, int rowstride) {
        // Written only after a decode that returned results, so it holds the last frame that
        // decoded.
        secondaryFrame.pixels = newData;
        secondaryFrame.width = width;
        secondaryFrame.height = height;
        secondaryFrame.rowStride = rowstride;
    }

    /**
     * Returns the analysis size, outputSize, not the previewSize chosen for the view surface.
     */
    public Size getPreviewSize() {
        return outputSize;
    }

    /**
     * Shared static matrix; it is null until updateTransform first runs.
     */
    public static Matrix getPreviewMatrix() {
        return previewMatrix;
    }

    /**
     * Closes the camera and drops the instance; the next getInstance builds a new one, which
     * enumerates the cameras again and creates a new executor.
     */
    public static void releaseInstance() {
        HSMLog.trace();

        if(Camera2Manager.instance != null) {
            Camera2Manager.instance.closeCamera();
            Camera2Manager.instance = null;
        }

    }

    /**
     * Ids are sorted by LENS_FACING; a camera that is neither front nor back goes into neither
     * set.
     */
    private void enumerateCameras() {
        try {
            for(String cameraId : this.cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                if(facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontCameraIds.add(cameraId);
                } else if(facing == CameraCharacteristics.LENS_FACING_BACK) {
                    backCameraIds.add(cameraId);
                }

            }
        } catch(CameraAccessException cai) {
            HSMLog.e(cai);
        }
    }

    /**
     * The handler thread delivers camera callbacks, session callbacks and image-available events.
     */
    private void startBackgroundThread() {

        try {
            backgroundThread = new HandlerThread("Camera_2_Manager");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        } catch(Exception ex) {
            HSMLog.e(ex.getMessage());
        }
    }

    /**
     * quitSafely lets messages already due run, then join waits for the thread to end. It must not
     * run on backgroundThread itself, since join would then wait on its own thread.
     */
    private void stopBackgroundThread() {

        if(null == backgroundThread) {
            return;
        }

        backgroundThread.quitSafely();

        try {
            if(null == backgroundThread) {
                return;
            }

            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch(InterruptedException e) {
            HSMLog.e(e.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the view's Surface.ROTATION_* value to degrees. The view must be attached to a
     * display, or getDisplay returns null.
     */
    int getDisplayRotation() {
        int rotation = textureView.getDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * For a front lens it returns (sensor + device) % 360; for a back lens, (sensor - device +
     * 360) % 360. Example: sensor 90 and device 270 give 180 for back and 0 for front. It returns
     * -1 when the camera is closed or its characteristics cannot be read.
     */
    public int getJpegOrientation(int deviceOrientation) {
        if(!isCameraOpened()) {
            return -1;
        }

        int returnedOrientation = -1;

        try {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(this.cameraId);
            int surfaceOrientation;

            Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

            if ((facing != null) && (facing == CameraCharacteristics.LENS_FACING_FRONT)) {
                surfaceOrientation = deviceOrientation;

                returnedOrientation = (cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) + surfaceOrientation) % 360;
            }
            else {
                surfaceOrientation = -deviceOrientation;

                returnedOrientation = (cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) + surfaceOrientation + 360) % 360;
            }
        }
        catch(CameraAccessException cai ) {
            HSMLog.e(cai);
        }

        return returnedOrientation;
    }

    public void closeCamera() {
        // Nothing is done unless the camera is open or still opening (the open holds the permit);
        // a close requested while it opens waits for the open to finish.
        if(!isCameraOpened() && cameraLock.availablePermits() > 0) {
            return;
        }

        try {
            // This waits without a timeout for any open in progress to finish. The permit is
            // released in finally.
            cameraLock.acquire();
            HSMLog.trace();

            // The session is closed before the device that owns it; readers and the handler thread
            // are released after both.
            if(null != captureSession) {
                captureSession.close();
                captureSession = null;
            }

            if(null != cameraDevice) {
                cameraDevice.close();
            }

            if(null != analysisReader) {
                analysisReader.close();
                analysisReader = null;
            }

            if(null != captureReader) {
                captureReader.close();
                captureReader = null;
            }

            if(null != backgroundThread) {
                stopBackgroundThread();
            }
        } catch(InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }
    }

    public double getZoomRatio() {
        return zoomRatio;
    }

    /**
     * Returns the boxed form of the cameraOpened flag.
     */
    public Boolean isCameraOpened() {
        return this.cameraOpened;
    }

    public boolean isCaptureReaderEnabled() {
        return this.captureReaderEnabled;
    }

    /**
     * The listener is stored even when no session exists, in which case false is returned. The
     * JPEG arrives through captureListener on the reader's handler, not through a capture
     * callback.
     */
    public boolean captureStill(ImageListener listener) {

        try {
            imageListener = listener;

            if(captureSession != null) {
                captureSession.capture(captureRequestBuilder.build(), null, null);
                return true;
            }
        } catch(CameraAccessException e) {
            HSMLog.e(e.getMessage());
        }

        return false;
    }

    /**
     * Receives the JPEG images taken by captureStill.
     */
    public ImageListener imageListener;

    /**
     * Takes effect when the next capture session is configured.
     */
    public void setRequestBuilderListener(final CaptureRequestBuilderListener listener) {
        this.requestBuilderListener = listener;
    }

    /**
     * Besides restarting the preview, this brings back the focus-tracking callback that
     * setZoomRatio and setFlashEnabled replace.
     */
    public void restartPreview() {
        stopPreview();
        startPreview();
    }

    /**
     * The state is stored for later sessions and sent at once to a live one as torch mode. As with
     * zoom, the new repeating request has no focus callback.
     */
    public void setFlashEnabled(boolean enabled) {
        HSMLog.trace();
        this.flashOn = enabled;

        try {
            if(captureSession != null) {
                int flash = flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, flash);
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }
    }

    public void setContinuousDecode(boolean enabled) {
        this.continuousDecode = enabled;
    }

    /**
     * Ignored while an earlier close is still pending, that is, until a session configures or
     * fails. It records the facing to use and closes the camera; the reopen itself is posted by
     * onClosed.
     */
    public void requestClose(boolean useFront) {
        if (!this.closing) {
            this.closing = true;

            if (useFront) {
                this.useFrontCamera = true;
            } else {
                this.useFrontCamera = false;
            }

            closeCamera();
        }
    }
}
