package com.honeywell.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.belvomex.stubs.CameraStandIn;
import com.belvomex.stubs.ShadowDecodeManager;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.license.ActivationManager;

/** The start of every camera test: cameras, permission, and a decoder behind the licence. */
public final class CameraTestSetup {
    private CameraTestSetup() {
    }

    /** @return the decoder of the app's activity host, its decoder created behind the licence */
    public static HSMDecoder decoderBehindLicence(Application app, Activity host) {
        CameraStandIn.install(app);
        // a camera controller left by another test (a late decode can make one) is dropped
        CameraController.getInstance(app).release();
        // Camera and audio permissions are granted before any decoder or component exists.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowDecodeManager.createDecoderBehindLicence();
        // The decoder is taken from the host activity, and the licence is then activated on the
        // application.
        HSMDecoder decoder = HSMDecoder.getInstance(host);
        ActivationManager.activate(app, "entitlement");
        return decoder;
    }
}
