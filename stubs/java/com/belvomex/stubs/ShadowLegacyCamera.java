package com.belvomex.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * STAND-IN for the frames of the phone's camera on the android.hardware.Camera API, which
 * Robolectric's shadow does not produce: it remembers the camera whose preview runs, so a run can
 * deliver one preview frame to the preview callback the code registered, as the camera would.
 */
@Implements(Camera.class)
public class ShadowLegacyCamera extends ShadowCamera {
    private static volatile ShadowLegacyCamera previewing;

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
