// STAND-IN for the android.hardware.Camera frames and pictures (a device): see the class comment.
package com.belvomex.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * STAND-IN for the frames of the phone's camera on the android.hardware.Camera API, which
 * Robolectric's shadow does not produce: it remembers the camera whose preview runs, so a run can
 * deliver one preview frame to the preview callback the code registered, as the camera would;
 * and a picture taken hands over the JPEG the run put in front of the camera.
 */
@Implements(Camera.class)
public class ShadowLegacyCamera extends ShadowCamera {
    private static volatile ShadowLegacyCamera previewing;
    private static volatile byte[] scene = new byte[0];

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Implementation
    @Override
    protected void release() {
        if (previewing == this) {
            previewing = null;
        }
        super.release();
    }

    /** What the camera sees when a picture is taken: JPEG bytes. */
    public static void setPictureScene(byte[] jpeg) {
        scene = jpeg.clone();
    }

    /**
     * The raw callback is never called and the preview keeps running here, unlike Android, which
     * stops the preview after a picture.
     */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(scene.clone(), camera);
        }
    }

    /**
     * Delivers an NV21 preview frame to the running preview's callback.
     *
     * @return false when no preview runs
     */
    public static boolean deliverPreviewFrame(byte[] nv21) {
        ShadowLegacyCamera shadow = previewing;
        if (shadow == null) {
            return false;
        }
        shadow.invokePreviewCallback(nv21);
        return true;
    }
}
