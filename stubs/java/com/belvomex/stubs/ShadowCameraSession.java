// STAND-IN for the camera2 capture session of the phone's camera (a device): see the class comment.
package com.belvomex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * STAND-IN for the camera's capture session where Robolectric's shadow stops short: stopping
 * the repeating preview request and aborting captures, which a device simply does.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {

    /**
     * Both bodies do nothing here, whereas a session stops its repeating request or aborts its
     * captures.
     */
    @Implementation
    protected void stopRepeating() {
    }

    @Implementation
    protected void abortCaptures() {
    }
}
