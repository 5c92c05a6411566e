package com.honeywell.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;

import com.honeywell.camera.CameraCapture;
import com.honeywell.camera.CameraController;
import com.honeywell.camera.HSMCameraPreview;
import com.honeywell.camera3.Camera2Manager;
import com.honeywell.misc.APIVersion;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.honeywell.plugins.decode.DefaultDecodePlugin;

import java.util.ArrayList;

/**
 * The HSMDecoder class provides an interface to the barcode imaging and decoding functions. This class has been designed as a singleton and hence should be used by calling the {@link #getInstance getInstance} method.
 */
public class HSMDecoder {
    private Long lastScanTime = 0L;
    private static HSMDecoder instance = null;
    private Context context = null;
    private Context appContext = null;
    private Intent previewIntent = null;
    private CameraController cameraManager = null;
    private DefaultDecodePlugin decodePlugin = null;
    private FreezeFrameListener freezeFrameListener = null;

    /**
     * Single private constructor reached only through getInstance. Every failure is logged and
     * swallowed, so a half-built instance can still be returned with cameraManager or decodePlugin
     * left null.
     */
    private HSMDecoder(Context context) {
        HSMLog.trace();
        try {
            this.context = context;
            // Managers are built from the application context so they can outlive the caller. The
            // original context is kept only to start the preview activity and to capture a
            // picture.
            this.appContext = context.getApplicationContext();
            previewIntent = new Intent(this.context, HSMCameraPreview.class);
            // Outside an activity, such as from the application context, the preview needs a task.
            if (!(this.context instanceof Activity)) {
                previewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            cameraManager = CameraController.getInstance(appContext);
            // Called only for its side effect of creating the DecodeManager singleton.
            // DecodeManager.isCreated() checks elsewhere depend on this having run.
            DecodeManager.getInstance(appContext);
            // Always true in a fresh constructor, because the field starts as null.
            if (decodePlugin == null) {
                decodePlugin = new DefaultDecodePlugin(appContext);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Teardown runs in order: the plugin is disposed first, then every registered plugin is
     * stopped and removed, then the camera and decoder are released. If any step throws, the steps
     * after it are skipped and the error is only logged.
     */
    private void releaseResources() {
        HSMLog.trace();
        try {
            if (decodePlugin != null) {
                decodePlugin.dispose();
                decodePlugin = null;
            }
            PluginManager.stopAll();
            PluginManager.removeAllPlugins();
            // Throws when the constructor failed to obtain a camera controller. The catch then
            // leaves DecodeManager unreleased.
            cameraManager.release();
            cameraManager = null;
            DecodeManager.release();
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method should be called after the object is no longer required.
     * <p>
     * <b>Usage:</b>
     * <pre>
     * {@code
     *     byte[] buffer = getFrameData();
     *     HSMDecodeResult[] decodes = decoder.decodeImage(buffer, 0, 0, 720);
     *     HSMDecoder.disposeInstance();
     * }
     * </pre>
     */
    public static void disposeInstance() {
        try {
            if (instance != null) {
                instance.releaseResources();
                instance = null;
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method returns the SDK version of the API
     *
     * @return SDK version string
     */
    public static String getAPIVersion() {
        return APIVersion.getVersion();
    }

    /**
     * This method returns the existing HSMDecoder instance, or creates it if it
     * does not exist.
     * <p>
     * The following method call should only be used once in SDK, where necessary
     * parameters can be passed. Subsequent calls to getInstance will ignore those
     * parameters and return the existing HSMDecoder object.
     * <p>
     * It is recommended that getInstance be called as soon as the parent Application object is created.
     *
     * @param context This should be set to the parent Application context and called only the first time. Subsequent calls can pass in "null" for context, as it is ignored.
     * @return A new HSMDecoder object if one doesn't exist, or the current HSMDecoder object.
     * <p>
     * <b>Usage:</b>
     * <pre>
     * {@code
     *
     *     // NOTE: Do this as soon as possible
     *     // Initialize the HSMDecoder
     *     HSMDecoder decoder = HSMDecoder.getInstance(applicationContext);
     *
     *     // Configure the HSMDecoder
     *     decoder.scanBarcode();
     * }
     * </pre>
     */
    public static HSMDecoder getInstance(Context context) {
        if (instance == null) {
            instance = new HSMDecoder(context);
        }
        return instance;
    }

    /**
     * Registers a listener for the decode event(s)
     *
     * @param listener is the listener object that will receive the decode event
     */
    public void addResultListener(DecodeResultListener listener) {
        try {
            HSMLog.trace();
            if (decodePlugin.getResultListeners().size() == 0) {
                registerPlugin(decodePlugin);
            }

            decodePlugin.addResultListener(listener);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Captures a high resolution image of the frame, will be passed as a byte[] to the ImageListener. If the byte[] is converted into a bitmap, a specific density must be set for the highest resolution.
     *
     * @param listener - an imageListener callback
     * @return - boolean indicating that it was successful
     * <p>
     * <b>Usage:</b>
     * <pre>
     * {@code
     * Button captureButton = (Button) findViewById(R.id.captureButton);
     * captureButton.setOnClickListener(new View.OnClickListener() {
     *      @Override
     *      public void onClick() {
     *          HSMDecoder decoder = HSMDecoder.getInstance(applicationContext);
     *          decoder.captureHiResImage(imageListener);
     *      }
     * });
     *
     * // Implement ImageListener call back
     * public ImageListener imageListener = new ImageListener() {
     *      @Override
     *      public void onImageResult(byte[] bytes) {
     *          Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length)
     *      }
     * }
     * }
     * </pre>
     */
    public boolean captureHiResImage(ImageListener listener) {
        try {
            // This local variable shadows the cameraManager field.
            Camera2Manager camera3Manager = Camera2Manager.getInstance(this.appContext);
            if (camera3Manager == null || !camera3Manager.isCameraOpened() || !camera3Manager.isCaptureReaderEnabled()) {
                return false;
            }
            camera3Manager.captureStill(listener);

            return true;
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    /**
     * This method is used to run the decoder on the specified image.
     *
     * @param imageBuffer A byte array containing YUV data
     * @return the decode results, or null if decoding failed with an error
     */
    public HSMDecodeResult[] decodeImage(byte[] imageBuffer, int width, int height, int stride) {
        HSMLog.trace();

        try {
            return DecodeManager.getInstance(appContext).decodeImage(imageBuffer, width, height, stride);
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return null;
    }

    /**
     * This method disables an individual symbology.
     * <p>
     *     This method calls the disableSymbology(int[] symbology) method.
     * </p>
     *
     * @param symbology (see Symbology Constants)
     */
    public void disableSymbology(int symbology) {
        try {
            this.disableSymbology(new int[]{symbology});
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method disables an array of symbologies
     * <p>
     *     This method calls the SetProperty method within the DecodeManager class for each
     *     symbology passed in.
     * </p>
     *
     * @param symbology (see Symbology Constants)
     */
    public void disableSymbology(int[] symbology) {
        try {
            HSMLog.trace();

            // An empty array changes nothing, and a null array is caught and logged.
            for (int i = 0; i < symbology.length; i++) {
                // ids 1..30 are OCR symbologies, switched through a single OCR property
                if (symbology[i] >= 1 && symbology[i] <= 30) {
                    DecodeManager.getInstance(appContext).SetProperty(437321729, 0);

                } else {
                    DecodeManager.getInstance(appContext).SetProperty(symbology[i], 0);
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method enables a targeting line in the viewfinder
     *
     * @param enabled true enables the aimer, false disables it.
     */
    public void enableAimer(boolean enabled) {
        try {
            HSMLog.trace();
            decodePlugin.enableAimer(enabled);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method enables auto contrast text for OCR scanning
     *
     * @param enabled true enables the auto contrast text, false disables it.
     */
    public void enableAutoContrastText(boolean enabled) {
        try {
            HSMLog.trace();
            decodePlugin.enableAutoContrastText(enabled);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method toggles the decoding
     * @param toggle true enables decoding, false disables it.
     * @see #isDecodingEnabled
     */
    public void enableDecoding(boolean toggle) {
        try {
            HSMLog.trace();
            DecodeManager.getInstance(appContext).setDecodeEnabled(toggle);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method enables the flash on decode, the default decode plugin actually calls toggleFlash(true), then calls toggleFlash(false), after a preview Listener set threshold
     * @param enabled true enables the flash when decoding then turns it off when it is done, false disables it.
     *
     * @see #toggleFlash(boolean)
     */
    public void enableFlashOnDecode(boolean enabled) {
        try {
            HSMLog.trace();
            if (decodePlugin != null) {
                decodePlugin.enableFlash(enabled);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method enables the decode success sound, enables a period beep sound when scanning.
     * @param enabled Enables the sound when decoding a barcode
     */
    public void enableSound(boolean enabled) {
        try {
            HSMLog.trace();
            decodePlugin.enableSound(enabled);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method enables an individual symbology.
     * <p>
     *     This method calls the enableSymbology(int[] symbology) method.
     * </p>
     *
     * @param symbology (see Symbology Constants)
     */
    public boolean enableSymbology(int symbology) {
        try {
            return enableSymbology(new int[]{symbology});
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    /**
     * This method enables an array of symbologies
     * <p>
     *     This method calls the SetProperty method within the DecodeManager class for each
     *     symbology passed in.
     * </p>
     *
     * @param symbology (see Symbology Constants)
     */
    public boolean enableSymbology(int[] symbology) {
        try {
            HSMLog.trace();
            boolean allEnabled = true;
            int sym = 0;
            int ocrResult = 0;

            for (int i = 0; i < symbology.length; i++) {
                // ids 1..30 are OCR symbologies, switched through a single OCR property
                if (symbology[i] >= 1 && symbology[i] <= 30) {
                    // An OCR id is written as the value of the shared OCR property. Enabling
                    // several OCR ids in one call leaves only the last one active.
                    ocrResult = DecodeManager.getInstance(appContext).SetProperty(437321729, symbology[i]);
                    if (ocrResult != 1) {
                        allEnabled = false;
                    }
                } else {
                    // The listed ids receive multi-bit values instead of 1. For example, 0x3F is
                    // 63 and 0x7F is 127, while 3 sets the two lowest bits.
                    switch (symbology[i]) {
                        case 436367361:    //special handling
                        case 436375553:
                            sym = 3;
                            break;
                        case 436379649:    //special handling
                            sym = 0x3F;
                            break;
                        case 436371457:    //special handling
                            sym = 0x7F;
                            break;
                        default:
                            sym = 1;
                    }

                    // Uses &= so one failure keeps the result false while the remaining ids are
                    // still written.
                    allEnabled &= (DecodeManager.getInstance(appContext).SetProperty(symbology[i], sym) == 1);
                }
            }

            return allEnabled;
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    /**
     * This method enables the vibration on decode event
     * @param enabled true enables the vibration, false disables it.
     */
    public void enableVibration(boolean enabled) {
        try {
            HSMLog.trace();
            decodePlugin.enableVibrator(enabled);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method returns the current camera object.
     *
     * @return the camera if there is one available, null otherwise.
     */
    public Camera getCamera() {
        HSMLog.trace();
        try {
            if (cameraManager == null) {
                return null;
            }

            cameraManager.ensureOpen();

            return cameraManager.getCamera();
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return null;
    }

    /**
     * This method returns a list of codabar length(s) in the list.
     *
     * @return An ArrayList of integers
     * @see #setCodabarLength(ArrayList)
     */
    public ArrayList<Integer> getCodabarLength() {
        ArrayList<Integer> intList = new ArrayList<Integer>();
        try {
            HSMLog.trace();
            if (DecodeManager.isCreated()) {
                intList = DecodeManager.getInstance(appContext).getCodabarLengths();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return intList;
    }

    /**
     * This method returns the current preview size, may be height/width reversed depending on orientation.
     *
     * @return A Size.
     */
    public Size getCurrentPreviewSize() {
        if (cameraManager == null) {
            return null;
        }

        Size size = cameraManager.getPreviewSize();

        return new Size(size.width, size.height);
    }

    /**
     * This method returns the decoder configuration parameters.
     *
     * @return String containing version and property information.
     * <p>
     * <pre>
     * {@code
     *      HSMDecoder decoder = HSMDecoder.getInstance(applicationContext);
     *      String config = decoder.getDecoderConfig();
     * }
     * </pre>
     */
    public String getDecoderConfig() {
        try {
            HSMLog.trace();
            return DecodeManager.getInstance(appContext).GetDecoderConfig();
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return null;
    }

    /**
     * This method gets the value of a decoder property.
     *
     * @param propertyId Property IDs and default values can be obtained from the PropertiesManager class.
     *
     * @return Value of selected decoder property, or -1 on failure
     * @see #setDecoderProperty
     */
    public int getDecoderProperty(int propertyId) {
        try {
            HSMLog.trace();
            if (DecodeManager.isCreated()) {
                return DecodeManager.getInstance(appContext).GetProperty(propertyId);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return -1;
    }

    /**
     * This method returns the decoder version(s).
     *
     * @return String containing version information.
     */
    public String getDecoderVersion() {
        try {
            HSMLog.trace();
            String VersionString = "";
            if (DecodeManager.getInstance(appContext).isLicenseValid()) {
                VersionString = DecodeManager.getInstance(appContext).ReportDecoderVersion(2);
                VersionString = VersionString.substring(VersionString.lastIndexOf(": ") + 2, VersionString.lastIndexOf("\r\n"));
            } else {
                // Unlike the licensed branch, this value keeps a trailing CRLF.
                VersionString = "Decoder inactive" + "\r\n";
            }
            return VersionString;
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return "";
    }

    /**
     * This method returns the decodes per autofocus cycle.
     *
     * @return The decodes per autofocus cycle, or -1 if no camera is available.
     */
    public int getDecodesPerAFCycle() {
        HSMLog.trace();
        try {
            if (cameraManager == null) {
                return -1;
            }

            return cameraManager.getFrameThreshold();
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return -1;
    }

    /**
     * This method returns a {@link FreezeFrameListener}.
     *
     * @return A FreezeFrameListener
     *
     * @see #registerFreezeFrameCallBack(FreezeFrameListener)
     */
    public FreezeFrameListener getFreezeFrameListener() {
        return freezeFrameListener;
    }

    /**
     * This method returns the last decoded image, cropped to the given barcode bounds, converted to bitmap.
     *
     * @param info A Bounding box object that contains the corner coordinates (x and y) in pixel relative to the coordinates of the decoded image.
     * @return the cropped last decoded image converted to bitmap
     */
    public Bitmap getLastBarcodeImage(BarcodeBounds info) {
        try {
            HSMLog.trace();
            // Overwrites the field, and the other image getters do the same. Any controller that
            // disposeInstance cleared comes back after this call.
            cameraManager = CameraController.getInstance(appContext);
            if (cameraManager != null) {
                byte[] jpgBytes = null;
                byte[] data = cameraManager.getFrameData();
                if (data != null) {
                    jpgBytes = ImageUtils.CreateCroppedGreyscaleJpg(data, cameraManager.getFrameWidth(), cameraManager.getFrameHeight(), info, 100);
                    return BitmapFactory.decodeByteArray(jpgBytes, 0, jpgBytes.length);
                }

            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return null;
    }

    /**
     * This method returns the last decoded image converted to bitmap.
     * @return the last decoded image converted to bitmap
     * <p>
     * <b>Usage:</b>
     * <pre>
     * {@code
     *
     *      //onScreenCaptureListener
     *      public void onDecoded(HSMDecodeResult[] hsmDecodeResults) {
     *          Bitmap recentImage = HSMDecoder.getInstance(applicationContext).getLastDecodedImage();
     *      }
     * }
     * </pre>
     */
    public Bitmap getLastDecodedImage() {
        try {
            HSMLog.trace();
            cameraManager = CameraController.getInstance(appContext);
            if (cameraManager != null) {
                byte[] data = cameraManager.getFrameData();
                if (data != null) {
                    return ImageUtils.CreateGreyscaleBitmap(data, cameraManager.getFrameWidth(), cameraManager.getFrameHeight());
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return null;
    }

    /**
     * This method returns the last processed image converted to bitmap.
     * <p>
     * <b>Usage:</b>
     * <pre>
     * {@code
     *
     *      Bitmap recentImage = HSMDecoder.getInstance(applicationContext).getLastProcessedImage();
     * }
     * </pre>
     */
    public Bitmap getLastProcessedImage() {
        try {
            HSMLog.trace();
            cameraManager = CameraController.getInstance(appContext);
            if (cameraManager != null) {
                byte[] data = cameraManager.getPreviewFrameData();
                if (data != null) {
                    return ImageUtils.CreateGreyscaleBitmap(data, cameraManager.getPreviewWidth(), cameraManager.getPreviewHeight());
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return null;
    }

    /**
     * This method returns the preview size.
     *
     * @return An {@link android.util.Size}.
     */
    public android.util.Size getPreviewSize() {
        android.util.Size currentSize = null;
        try {
            HSMLog.trace();
            if (cameraManager != null) {
                currentSize = cameraManager.getCamera3PreviewSize();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return currentSize;
    }

    /**
     * This method returns the aimer window. The Window Mode must be set to {@link WindowMode#WINDOWING} for the Window [Left, Top, Width, Height] to work.
     *
     * @return integer array [Left, Top, Width, Height]
     * <p>
     * <b>Usage:</b>
     * <pre>
     * {@code
     *
     *      int[] window = HSMDecoder.getInstance(applicationContext).getWindow();
     *      int left = window[0];
     *      int top = window[1];
     *      int width = window[2];
     *      int height = window[3];
     * }
     * </pre>
     * <p>
     * <b>Note:</b> If getWindowMode is set to off, no valid data will be retrieved.
     * @see #setWindowMode(WindowMode)
     * @see #getWindowMode()
     */
    public int[] getWindow() {
        try {
            HSMLog.trace();
            int[] dimensions = new int[]{getDecoderProperty(436211726),
                    getDecoderProperty(436211727),
                    getDecoderProperty(436211724),
                    getDecoderProperty(436211725)};
            return dimensions;
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return null;
    }

    /**
     * This method returns the window mode
     *
     * @return The current {@link WindowMode}
     * @see #setWindow(int, int, int, int)
     * @see #getWindow()
     */
    public WindowMode getWindowMode() {
        WindowMode mode = WindowMode.OFF;
        try {
            HSMLog.trace();
            int windowmode = getDecoderProperty(436211723);
            switch (windowmode) {
                case 0:
                    mode = WindowMode.OFF;
                    break;
                case 2:
                    mode = WindowMode.CENTERING;
                    break;
                case 3:
                    mode = WindowMode.WINDOWING;
                    break;
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return mode;
    }

    /**
     * This method returns the current zoom ratio.
     *
     * @return A double containing the current scaled factor of the current image. This value can be used as a modifier (if acceptable maxZoom is 4 and desired maxZoom needs to be half, double getZoomRatio can be multiplied by 0.5)
     * @see #setZoomRatio setZoomRatio for more information.
     */
    public double getZoomRatio() {
        return cameraManager.getZoom();
    }

    /**
     * Camera will be locked to whatever screen orientation it was started in. On some phones, this can lead to odd behavior, so it is recommended to specifically lock the screen on portrait or landscape before making this call.
     *
     * @return true if the camera connection is successful
     * @see #releaseCameraConnection()
     * @see #keepCameraInitialized
     */
    public boolean initCameraConnection() {
        HSMLog.trace();
        try {
            cameraManager = CameraController.getInstance(appContext);
            cameraManager.ensureOpen();

            return true;
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    /**
     * This method returns true if the decoder is enabled, false otherwise.
     *
     * @see #enableDecoding(boolean)
     *
     * @return true if the decoder is enabled.
     */
    public boolean isDecodingEnabled() {
        try {
            HSMLog.trace();
            return DecodeManager.getInstance(appContext).isDecodeEnabled();
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    /**
     * This method returns true if the flash on decode is set, false otherwise
     *
     * @return true if the flash on decode is set, false otherwise
     *
     * @see #enableFlashOnDecode(boolean)
     */
    public boolean isFlashOnDecodeEnabled() {
        try {
            HSMLog.trace();
            return decodePlugin.isFlashEnabled();
        } catch (Exception e) {
            HSMLog.e(e);
        }
        return false;
    }

    /**
     * This method returns true if the torch is in the 'ON' state.
     * {@link #toggleFlash(boolean)}
     *
     * @return true if the torch is in the 'ON' state.
     */
    public boolean isFlashToggled() {
        boolean torchOn = false;
        try {
            HSMLog.trace();
            if (cameraManager != null) {
                torchOn = cameraManager.isTorchOn();
            }

            return torchOn;
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    /**
     * This method checks if freeze mode is on
     * @return true if freeze mode is on
     */
    public boolean isFreezeMode() {
        return DecodeManager.getInstance(appContext).isFrozen();
    }

    /**
     * This method returns if a symbology is enabled, this should be used when using any symbology setup methods.
     *
     * @param symbology the symbology to query, the list of symbologies can be found in PropertiesManager Class
     * @return true if the symbology is enabled. false if not.
     */
    public boolean isSymbologyEnabled(int symbology) {
        try {
            HSMLog.trace();
            int property = DecodeManager.getInstance(appContext).GetProperty(symbology);
            return property != 0;
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    /**
     * This method keeps a camera connection open so it can be reused. If we try to affect settings when the camera isnt open, it will create warnings, but it still works as expected. Setting this keep open can speed up things like AR.
     *
     * @param state enable or disable keeping a camera connection open.
     * @see #initCameraConnection
     * @see #releaseCameraConnection
     */
    public void keepCameraInitialized(boolean state) {
        try {
            HSMLog.trace();
            cameraManager.setKeepCameraOpen(state);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This registers a FreezeFrameListener callback to manage {@link #scanBarcodeInFreezeMode}
     *
     * @param freezeFrameListener A FreezeFrameListener interface callback
     * @see FreezeFrameListener
     */
    public void registerFreezeFrameCallBack(FreezeFrameListener freezeFrameListener) {
        this.freezeFrameListener = freezeFrameListener;
    }

    /**
     * This method registers a plugin as appropriate. Plugins process the in/out and other events from the decoder.
     *
     * @param plugin SwiftPlugin.
     *
     * @see SwiftPlugin
     */
    public void registerPlugin(SwiftPlugin plugin) {
        try {
            // Order matters here. For AR, continuous decode is set to true. For every other type,
            // including AR_STOCK, it is set to false, so registering a later non-AR plugin turns
            // off continuous decode for an earlier AR plugin.
            HSMLog.trace();
            if (plugin.getPlugInType() == SwiftPlugin.PluginType.AR_STOCK) {
                DecodeManager.getInstance(appContext).SetBoundCorrection(1);
            }
            if (plugin.getPlugInType() == SwiftPlugin.PluginType.AR) {
                Camera2Manager.getInstance(appContext).setContinuousDecode(true);
            }
            if (plugin.getPlugInType() != SwiftPlugin.PluginType.AR) {
                Camera2Manager.getInstance(appContext).setContinuousDecode(false);
            }
            PluginManager.addPlugin(plugin);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Call this method to release the camera connection, this should be handled by activity lifecycle methods. This method closes the camera, but does not unlock the screen orientation lock.
     *
     * @return true if the release was successful.
     * @see #initCameraConnection()
     * @see #keepCameraInitialized
     */
    public boolean releaseCameraConnection() {
        HSMLog.trace();
        try {
            cameraManager.release();

            return true;
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return false;
    }

    /**
     * This method cancels registration of a DecodeResultListener. If the DecodeResultListener has
     * previously been registered, it will be unregistered. This method unRegisters the {@link SwiftPlugin} if needed.
     *
     * @param listener DecoderResultListener you implemented
     * @see #addResultListener(DecodeResultListener)
     */
    public void removeResultListener(DecodeResultListener listener) {
        try {
            // Removes the listener first, then checks the list. Removing the last listener
            // unregisters the default plugin.
            HSMLog.trace();
            decodePlugin.removeResultListener(listener);
            if (decodePlugin.getResultListeners().size() == 0) {
                unRegisterPlugin(decodePlugin);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method uses the default preview activity (HSMCameraPreview) to scan a barcode. Calls made within 350 ms of the previous scan are ignored.
     *
     * <b>Usage:</b>
     * <pre>
     * {@code
     *
     *      Button scanButton = (Button) findViewById(R.id.scanButton);
     *      scanButton.setOnClickListener(new View.OnClickListener() {
     *          @Override
     *          public void onClick() {
     *              HSMDecoder decoder = HSMDecoder.getInstance(applicationContext);
     *              decoder.scanBarcode();
     *          }
     *      });
     * }
     * </pre>
     */
    public void scanBarcode() {
        try {
            HSMLog.trace();
            if ((System.currentTimeMillis() - lastScanTime) > 350) {
                lastScanTime = System.currentTimeMillis();
                // Single-read mode must be set before the preview starts, because the same preview
                // activity is also used for freeze mode.
                DecodeManager.getInstance(appContext).setMultiRead(false);
                context.startActivity(previewIntent);
            } else {
                Log.d(HSMDecoder.class.getSimpleName(), "ScanLockoutOccurred!");
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method scans a barcode from a full resolution picture taken with the device camera.
     *
     * @see CameraCapture#capturePicture(Context)
     */
    public void scanBarcodeFullResolution() {
        try {
            HSMLog.trace();
            if ((System.currentTimeMillis() - lastScanTime) > 350) {
                lastScanTime = System.currentTimeMillis();
                CameraCapture.capturePicture(context);
            } else {
                Log.d(HSMDecoder.class.getSimpleName(), "ScanLockoutOccurred!");
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method supports any barcode scanning in a "Freeze Mode". This method uses the default HSMCameraPreview Activity.
     * To use the FreezeFrameListener, be sure to register it when appropriate after getInstance has been called.
     * <p>
     * <b>Usage:</b>
     * <pre>
     * {@code
     *
     * HSMDecoder decoder = HSMDecoder.getInstance(applicationContext);
     * decoder.registerFreezeFrameCallBack(freezeFrameListener);
     * decoder.scanBarcodeInFreezeMode();
     *
     *     // Implement FreezeFrameListener callback
     *     public FreezeFrameListener freezeFrameListener = new FreezeFrameListener() {
     *         @Override
     *         public boolean onFrozen() {
     *             // return false for nothing fancy
     *             return true;
     *         }
     *     }
     * }
     * </pre>
     */
    public void scanBarcodeInFreezeMode() {
        try {
            HSMLog.trace();
            if ((System.currentTimeMillis() - lastScanTime) > 350) {
                lastScanTime = System.currentTimeMillis();
                // Multi-read mode is what sets freeze mode apart from scanBarcode. Both methods
                // launch the same preview intent.
                DecodeManager.getInstance(appContext).setMultiRead(true);
                context.startActivity(previewIntent);
            } else {
                Log.d(HSMDecoder.class.getSimpleName(), "ScanLockoutOccurred!");
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method sets the Active Camera to use. This is useful if there are more than one camera on the device.
     *
     * @param cam ActiveCamera, either ActiveCamera.FRONT or ActiveCamera.BACK.
     *
     * @see ActiveCamera
     */
    public void setActiveCamera(ActiveCamera cam) {
        try {
            HSMLog.trace();
            cameraManager.setActiveCamera(cam);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method allows the color of the aimer to be altered in the HSMPreviewCallback if used.
     *
     * @param color The ARGB color to set the aimer to.
     *
     * @see #setAimerColor(int, int, int)
     */
    public void setAimerColor(int color) {
        try {
            HSMLog.trace();
            decodePlugin.setAimerColor(color);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method allows the color of the aimer to be altered in the HSMPreviewCallback if used.
     *
     * @param r The red value of the RGB triplet.
     * @param g The green value of the RGB triplet.
     * @param b The blue value of the RGB triplet.
     *
     * @see #setAimerColor(int)
     */
    public void setAimerColor(int r, int g, int b) {
        try {
            setAimerColor(Color.rgb(r, g, b));
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method allows setting of desired auto focus state.
     * <p>
     * <b>Supported Settings:</b>
     * <p>
     * {@link CaptureRequest#CONTROL_AF_MODE_AUTO}
     * <p>
     * {@link CaptureRequest#CONTROL_AF_MODE_CONTINUOUS_PICTURE}
     * <p>
     * {@link CaptureRequest#CONTROL_AF_MODE_CONTINUOUS_VIDEO}
     * <p>
     * {@link CaptureRequest#CONTROL_AF_MODE_OFF}
     *
     * @param focus CaptureRequest object String value for target focus mode
     */
    public void setAutofocus(String focus) {
        cameraManager.setFocusMode(focus);
    }

    /**
     * Sets a listener that gets access to the capture request builder for more focus control over your preview.
     *
     * @param listener  callback instance
     * <p>
     * <b>Note:</b> This will override the SwiftPlugins, such as ARPlugin, so be careful when using it with plugins that do not set their own CaptureRequestBuilder Listener.
     */
    public void setCaptureRequestBuilderListener(CaptureRequestBuilderListener listener) {
        cameraManager.setCaptureRequestListener(listener);
    }

    /**
     * This method sets a list of acceptable codabar length(s) in the list. If we integrate HSMDecoder.setCodabarLength(getCodabarLength()) , nothing will be changed.
     *
     * @param lengths ArrayList<Integer> of acceptable lengths.
     * @return the decoder's result, or -1 on failure
     * @see #getCodabarLength()
     */
    public int setCodabarLength(ArrayList<Integer> lengths) {
        try {
            HSMLog.trace();
            if (DecodeManager.isCreated()) {
                return DecodeManager.getInstance(appContext).setCodabarLengths(lengths);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return -1;
    }

    /**
     * This method sets the decoder property. Property IDs and default values can be obtained from the PropertiesManager class.
     *
     * @param propertyID int
     * @param value      int
     * @return the decoder's result, or -1 on failure
     * @see #getDecoderProperty(int)
     */
    public int setDecoderProperty(int propertyID, int value) {
        try {
            HSMLog.trace();
            if (DecodeManager.isCreated()) {
                return DecodeManager.getInstance(appContext).SetProperty(propertyID, value);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

        return -1;
    }

    /**
     * This sets the decodes per autofocus cycle.
     */
    public void setDecodesPerAFCycle(int value) {
        HSMLog.trace();
        try {
            if (cameraManager == null) {
                return;
            }

            cameraManager.setFrameThreshold(value);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method sets whether Enable/disable force using Camera interface for all platforms.
     * <b>NOTE</b>: This
     * API shall be called before {@link #registerPlugin(SwiftPlugin)} or {@link #initCameraConnection()}.
     *
     * @param context Application context of the activity
     * @param forced True if user forced to use Camera interface, false otherwise.
     * @see #getCamera()
     */
    public void setForceLegacyCamera(Context context, boolean forced) {
        cameraManager.reinitialize(appContext, forced);
        this.cameraManager = CameraController.getInstance(appContext);
    }

    /**
     * This method sets the OCR template
     *
     * @param template This is the OCR template id, such as PropertiesManager.OCR_TEMPLATE_MICR.
     * @see #getDecoderProperty(int)
     *
     * @see PropertiesManager
     */
    public void setOCRActiveTemplate(int template) {
        try {
            HSMLog.trace();
            // Only the single-bit values 1, 2, 4, 8 and 16 are accepted. A combination such as 3
            // is rejected and logged.
            if (template == 1 ||
                    template == 2 || template == 4 ||
                    template == 8 || template == 16) {
                DecodeManager.getInstance(appContext).SetProperty(453169155, template);
            } else {
                HSMLog.e("Not a VALID template");
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method sets the OCR template of a user
     *
     * @param template This is the OCR template a user can input
     * @see #getDecoderProperty(int)
     *
     * @see PropertiesManager
     */
    public void setOCRUserTemplate(byte[] template) {
        try {
            HSMLog.trace();
            DecodeManager.getInstance(appContext).SetStringProperty(-1711091710, template);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method sets the text that will be displayed in the center of the HSMDecodeCallback
     *
     * @param text to display
     */
    public void setOverlayText(String text) {
        try {
            HSMLog.trace();
            decodePlugin.setText(text);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method allows the color of the custom display string to be altered in the HSMPreviewCallback if used.
     *
     * @param color The ARGB color to set the text to.
     *
     * @see #setOverlayTextColor(int, int, int)
     */
    public void setOverlayTextColor(int color) {
        try {
            HSMLog.trace();
            decodePlugin.setTextColor(color);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method allows the color of the custom display string to be altered in the HSMPreviewCallback if used.
     *
     * @param r The red value of the RGB triplet.
     * @param g The green value of the RGB triplet.
     * @param b The blue value of the RGB triplet.
     *
     * @see #setOverlayTextColor(int)
     */
    public void setOverlayTextColor(int r, int g, int b) {
        try {
            setOverlayTextColor(Color.rgb(r, g, b));
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method sets the aimer window. The Window Mode must be set to {@link WindowMode#WINDOWING} for the Window [Left, Top, Width, Height] to work.
     *
     * @param left   int
     * @param top    int
     * @param width  int
     * @param height int
     * @see #getWindow()
     * @see #getWindowMode()
     * @see #setWindowMode(WindowMode)
     */
    public void setWindow(int left, int top, int width, int height) {
        try {
            HSMLog.trace();

            setDecoderProperty(436211726, left);
            setDecoderProperty(436211727, top);
            setDecoderProperty(436211724, width);
            setDecoderProperty(436211725, height);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method sets the window mode
     *
     * @param wmode the Window mode of type HSMDecoder.WindowMode
     * @see #setWindow(int, int, int, int)
     * @see #getWindow()
     */
    public void setWindowMode(WindowMode wmode) {
        try {
            HSMLog.trace();
            switch (wmode) {
                case OFF:
                    setDecoderProperty(436211723, 0);
                    break;
                case CENTERING:
                    setDecoderProperty(436211723, 2);
                    break;
                case WINDOWING:
                    setDecoderProperty(436211723, 3);
                    break;
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }

    }

    /**
     * This method sets the current zoom ratio
     *
     * @param zoom Desired scaled factor between raw video and final video.
     * @see #getZoomRatio() getZoomRatio for more information.
     */
    public void setZoomRatio(double zoom) {
        cameraManager.setZoom(zoom);
    }

    /**
     * This method toggles the flash
     * @param toggle true prompts a torch to turn on, false creates a not torch state.
     */
    public void toggleFlash(boolean toggle) {
        try {
            HSMLog.trace();
            if (cameraManager != null) {
                cameraManager.setTorch(toggle);
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * This method removes the {@link SwiftPlugin} from the {@link com.honeywell.plugins.PluginManager}. If the plugin was {@link SwiftPlugin.PluginType#AR_STOCK} it will also stop correcting the bounding box.
     *
     * @param plugin SwiftPlugin interface implementation.
     * @see #registerPlugin(SwiftPlugin)
     */
    public void unRegisterPlugin(SwiftPlugin plugin) {
        try {
            // Turns off bound correction only for AR_STOCK. The continuous-decode setting chosen
            // in registerPlugin is left as it is.
            HSMLog.trace();
            if (plugin.getPlugInType() == SwiftPlugin.PluginType.AR_STOCK) {
                DecodeManager.getInstance(appContext).SetBoundCorrection(0);
            }
            PluginManager.removePlugin(plugin);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }
}
