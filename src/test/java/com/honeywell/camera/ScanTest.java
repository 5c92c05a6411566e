/*
 * Exercises the scan flow that launches HSMCameraPreview. scanBarcode starts the preview activity
 * from the host, the preview is built from that intent, a QR frame is pushed through
 * ShadowCameraImageReader, and the result reaches the app's listener before the preview finishes
 * itself. Further tests cover starting from the application context and asking for the camera
 * permission. tearDown disposes the singleton decoder and resets the decode shadow between tests.
 */
package com.honeywell.camera;

import static com.belvomex.example.RunExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.belvomex.stubs.CameraStandIn;
import com.belvomex.stubs.ShadowCameraImageReader;
import com.belvomex.stubs.ShadowDecodeManager;
import com.google.zxing.BarcodeFormat;
import com.honeywell.barcode.BarcodeImages;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Scanning with the preview activity: camera frames decoded, results to the app's listener. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    static final int W = CameraStandIn.WIDTH, H = CameraStandIn.HEIGHT;

    private final Application app = RuntimeEnvironment.getApplication();
    private HSMDecoder decoder;
    private Activity host;

    @Before
    public void setUp() {
        // the app's activity starts the scan
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Binding the decoder to the host activity means the started intent is recorded on that
        // activity's shadow.
        decoder = CameraTestSetup.decoderBehindLicence(app, host);
    }

    @After
    public void tearDown() {
        HSMDecoder.disposeInstance();
        ShadowDecodeManager.reset();
    }

    @Test
    public void scanBarcodeDecodesAFrameAndFinishes() throws Exception {
        List<HSMDecodeResult[]> results = new CopyOnWriteArrayList<>();
        decoder.addResultListener(results::add);

        // the device has been up for a while: the clock is past the 350 ms scan lockout
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        decoder.scanBarcode();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(HSMCameraPreview.class.getName(), intent.getComponent().getClassName());
        // A second scanBarcode at the same clock time must not start another preview activity.
        decoder.scanBarcode();
        assertNull(shadowOf(host).getNextStartedActivity());

        // The preview is built from the exact intent the decoder issued, so it sees whatever
        // extras the decoder put in it.
        ActivityController<HSMCameraPreview> preview = Robolectric.buildActivity(HSMCameraPreview.class, intent).setup();
        // The decor view is passed so the whole window is given to previewSurfaceReady.
        CameraStandIn.previewSurfaceReady(preview.get().getWindow().getDecorView());
        byte[] frame = BarcodeImages.frame(W, H, BarcodeFormat.QR_CODE, "scanned", 200, 120, 240);
        // waitFor repeats the delivery until it reports true, which allows for the camera session
        // opening some time after the surface is ready.
        waitFor(() -> ShadowCameraImageReader.deliverFrame(frame, W, H));
        waitFor(() -> !results.isEmpty());

        assertEquals("scanned", results.get(0)[0].getBarcodeData());
        // The preview finishes itself after a result; waitFor allows for that happening later than
        // the result callback.
        waitFor(() -> preview.get().isFinishing());
        assertTrue(preview.get().isFinishing());
    }

    @Test
    public void scanBarcodeFromTheApplicationContextOpensThePreview() {
        // The shared decoder is replaced by one made from the application, so no activity is
        // available to start the preview from.
        HSMDecoder.disposeInstance();
        decoder = HSMDecoder.getInstance(app);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        decoder.scanBarcode();

        // With no activity involved, the started intent is read from the application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HSMCameraPreview.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void thePreviewAsksForTheCameraWhenItMayNotUseIt() {
        // With CAMERA denied, creating the preview must request that permission and no other.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);

        HSMCameraPreview preview = Robolectric.buildActivity(HSMCameraPreview.class).setup().get();

        assertEquals(List.of(android.Manifest.permission.CAMERA),
                List.of(shadowOf(preview).getLastRequestedPermission().requestedPermissions));
    }
}
