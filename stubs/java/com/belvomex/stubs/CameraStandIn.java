// STAND-IN for the phone's cameras (a device): see the class comment.
package com.belvomex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * STAND-IN for the phone's cameras: registers a rear and a front camera, of one frame size, with
 * Robolectric's camera2 service and its android.hardware.Camera, so the code can open them.
 * Frames come through {@link ShadowCameraImageReader#deliverFrame} and
 * {@link ShadowLegacyCamera#deliverPreviewFrame}.
 */
public final class CameraStandIn {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    private static final int HAL_IMPLEMENTATION_DEFINED = 0x22;
    private static final int HAL_BLOB = 0x21;

    private CameraStandIn() {
    }

    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT));
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, legacyInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, legacyInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
    }

    private static Camera.CameraInfo legacyInfo(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 0;
        return info;
    }

    private static CameraCharacteristics characteristics(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        // The active array is set to the single stream size, so sensor coordinates and frame
        // pixels match with no crop or scale between them.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, WIDTH, HEIGHT));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams());
        return characteristics;
    }

    /**
     * The display makes the preview surfaces under root available, as a device does once a
     * camera preview view is laid out: a TextureView gets its texture, a SurfaceView's holder
     * reports its surface.
     */
    public static void previewSurfaceReady(View root) {
        if (root instanceof TextureView) {
            TextureView view = (TextureView) root;
            SurfaceTexture texture = new SurfaceTexture(false);
            view.setSurfaceTexture(texture);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, WIDTH, HEIGHT);
        } else if (root instanceof SurfaceView) {
            SurfaceView view = (SurfaceView) root;
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(view.getHolder());
                callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                previewSurfaceReady(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    private static StreamConfigurationMap streams() {
        int[] formats = {ImageFormat.YUV_420_888, HAL_IMPLEMENTATION_DEFINED, HAL_BLOB};
        StreamConfiguration[] configurations = new StreamConfiguration[formats.length];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[formats.length];
        for (int i = 0; i < formats.length; i++) {
            // Each of the three formats is offered at the one WIDTH x HEIGHT size only, with a
            // minimum frame duration of 33,333,333 ns, about 30 frames a second, so a request for
            // any other size finds no stream.
            configurations[i] = new StreamConfiguration(formats[i], WIDTH, HEIGHT, false);
            durations[i] = new StreamConfigurationDuration(formats[i], WIDTH, HEIGHT, 33_333_333L);
        }
        StreamConfiguration[] none = new StreamConfiguration[0];
        StreamConfigurationDuration[] noDurations = new StreamConfigurationDuration[0];
        return new StreamConfigurationMap(configurations, durations, noDurations,
                none, noDurations, noDurations, none, noDurations, noDurations,
                none, noDurations, noDurations, none, noDurations, noDurations,
                null, null, false);
    }
}
