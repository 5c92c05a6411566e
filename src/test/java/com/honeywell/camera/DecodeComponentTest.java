package com.honeywell.camera;

import static com.belvomex.example.RunExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.os.Vibrator;

import com.belvomex.capture.R;
import com.belvomex.stubs.CameraStandIn;
import com.belvomex.stubs.ShadowCameraImageReader;
import com.belvomex.stubs.ShadowDecodeManager;
import com.google.zxing.BarcodeFormat;
import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.BarcodeImages;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.camera3.Camera2Manager;
import com.honeywell.plugins.PluginListener;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.decode.DecodeResultListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** HSMDecodeComponent in an app's layout: results, plugins, feedback and camera control. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecodeComponentTest {
    static final int W = CameraStandIn.WIDTH, H = CameraStandIn.HEIGHT;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Activity> host;
    private HSMDecoder decoder;
    private HSMDecodeComponent component;
    /**
     * A copy-on-write list, since plugin events may be added from threads other than the test's.
     */
    private final List<String> pluginEvents = new CopyOnWriteArrayList<>();
    private final PluginListener pluginListener = new PluginListener() {
        public void onPluginAdded(SwiftPlugin plugin) { pluginEvents.add("added " + plugin.getPlugInType()); }
        public void onPluginRemoved(SwiftPlugin plugin) { pluginEvents.add("removed " + plugin.getPlugInType()); }
        public void onPluginResultFound() { pluginEvents.add("result"); }
    };

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup();
        decoder = CameraTestSetup.decoderBehindLicence(app, host.get());
        // The listener is added after the decoder exists, so plugin events from earlier setup are
        // not recorded.
        PluginManager.addListener(pluginListener);
    }

    @After
    public void tearDown() {
        PluginManager.removeListener(pluginListener);
        // The component is null in a test that never calls showComponent.
        if (component != null) {
            component.dispose();
        }
        HSMDecoder.disposeInstance();
        ShadowDecodeManager.reset();
    }

    /** The app shows the component in its own layout and the camera's preview comes up. */
    private void showComponent() {
        host.get().setContentView(R.layout.hsm_preview);
        component = host.get().findViewById(R.id.hsm_decodeComponent);
        CameraStandIn.previewSurfaceReady(component);
        // deliverFrame returns false until the camera pipeline is ready, so a blank frame is
        // retried until one is accepted.
        waitFor(() -> ShadowCameraImageReader.deliverFrame(new byte[W * H], W, H));
    }

    private void deliver(byte[] frame) {
        // Unlike the warm-up in showComponent, a refused frame here fails the test at once.
        assertTrue(ShadowCameraImageReader.deliverFrame(frame, W, H));
    }

    private static byte[] qr(String text) {
        return BarcodeImages.frame(W, H, BarcodeFormat.QR_CODE, text, 200, 120, 240);
    }

    @Test
    public void resultsReachListenersWhileTheDefaultPluginIsRegistered() {
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        DecodeResultListener one = results -> first.add(results[0].getBarcodeData());
        DecodeResultListener two = results -> second.add(results[0].getBarcodeData());
        decoder.addResultListener(one);
        decoder.addResultListener(two);
        // The first result listener registers the DEFAULT plugin; the second adds no further
        // event.
        assertEquals(List.of("added DEFAULT"), pluginEvents);
        showComponent();

        deliver(qr("first"));
        // Only the second list is awaited; the first is expected to be filled by then.
        waitFor(() -> !second.isEmpty());
        assertEquals(List.of("first"), first);
        assertEquals(List.of("first"), second);
        assertTrue(pluginEvents.contains("result"));

        decoder.removeResultListener(one);
        deliver(qr("second"));
        waitFor(() -> second.size() == 2);
        assertEquals(List.of("first"), first);

        decoder.removeResultListener(two);
        // Removing the last result listener removes the DEFAULT plugin.
        assertEquals("removed DEFAULT", pluginEvents.get(pluginEvents.size() - 1));
    }

    @Test
    public void enableScanningStopsAndRestartsTheCamera() {
        List<String> results = new CopyOnWriteArrayList<>();
        decoder.addResultListener(r -> results.add(r[0].getBarcodeData()));
        showComponent();

        component.enableScanning(false);
        // With scanning off, the reader refuses frames.
        assertFalse(ShadowCameraImageReader.deliverFrame(qr("off"), W, H));

        component.enableScanning(true);
        // Scanning back on reopens the camera, so the preview surface is signalled again before
        // frames are retried.
        CameraStandIn.previewSurfaceReady(component);
        waitFor(() -> ShadowCameraImageReader.deliverFrame(qr("on"), W, H));
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("on"), results);

        component.setFreezeMode(true);
        assertTrue(decoder.isFreezeMode());
        component.setFreezeMode(false);
        assertFalse(decoder.isFreezeMode());
    }

    @Test
    public void feedbackOnDecode() {
        // The MediaPlayer shadow needs media info to prepare a source; here every source lasts 100
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The beep player is a static field, cleared so this test sees a player created during its
        // own run.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.honeywell.plugins.PluginUtils.class, "beepPlayer", null);
        List<HSMDecodeResult[]> results = new CopyOnWriteArrayList<>();
        decoder.addResultListener(results::add);
        decoder.enableSound(true);
        decoder.enableVibration(true);
        decoder.enableFlashOnDecode(true);
        assertTrue(decoder.isFlashOnDecodeEnabled());
        showComponent();
        // With flash on decode enabled, the torch is on as soon as the preview starts.
        assertTrue(decoder.isFlashToggled());

        deliver(qr("feedback"));
        waitFor(() -> !results.isEmpty());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A decode triggers a 200 ms vibration.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        android.media.MediaPlayer beep = org.robolectric.util.ReflectionHelpers.getStaticField(
                com.honeywell.plugins.PluginUtils.class, "beepPlayer");
        // Either state passes, because the short beep may have finished by the time it is checked.
        assertTrue(shadowOf(beep).getState() == ShadowMediaPlayer.State.STARTED
                || shadowOf(beep).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
    }

    @Test
    public void aimerAndOverlayTextAreDrawnInTheColoursGiven() {
        decoder.addResultListener(results -> { });
        decoder.setAimerColor(10, 200, 30);
        decoder.setOverlayText("SCAN HERE");
        decoder.setOverlayTextColor(200, 30, 60);
        showComponent();
        // The test takes the first child of the component's second child as the plugin view.
        SwiftPlugin plugin = (SwiftPlugin) ((android.view.ViewGroup) component.getChildAt(1)).getChildAt(0);
        // The view is laid out by hand at 1000 by 1000 so it can be drawn straight into a bitmap.
        plugin.layout(0, 0, 1000, 1000);
        Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);

        plugin.draw(new Canvas(bitmap));

        // The aimer is drawn through the centre pixel, (500, 500).
        assertEquals(Color.rgb(10, 200, 30), bitmap.getPixel(500, 500));
        int textPixels = 0;
        // The bottom 100 rows are scanned for the text colour; more than 50 matching pixels count
        // as drawn text.
        for (int y = 900; y < 1000; y++) {
            for (int x = 0; x < 1000; x++) {
                if (bitmap.getPixel(x, y) == Color.rgb(200, 30, 60)) {
                    textPixels++;
                }
            }
        }
        assertTrue("text pixels: " + textPixels, textPixels > 50);
    }

    @Test
    public void cameraControl() {
        List<CaptureRequest.Builder> builders = new CopyOnWriteArrayList<>();
        decoder.setCaptureRequestBuilderListener(builders::add);
        decoder.addResultListener(results -> { });
        showComponent();
        // The builder listener is expected to fire exactly once when the preview session starts.
        waitFor(() -> !builders.isEmpty());
        assertEquals(1, builders.size());
        assertEquals(W, decoder.getPreviewSize().getWidth());
        assertEquals(H, decoder.getCurrentPreviewSize().height);

        decoder.toggleFlash(true);
        assertTrue(decoder.isFlashToggled());
        decoder.toggleFlash(false);
        assertFalse(decoder.isFlashToggled());

        decoder.setZoomRatio(2.0);
        assertEquals(2.0, decoder.getZoomRatio(), 0.0);

        deliver(qr("kept"));
        // The last decoded image is set only after a frame decodes, so the test polls for it.
        waitFor(() -> decoder.getLastDecodedImage() != null);
        Bitmap decoded = decoder.getLastDecodedImage();
        assertEquals(W, decoded.getWidth());
        assertNotNull(decoder.getLastProcessedImage());
        // Decoding the same frame directly yields bounds for cropping the last barcode image,
        // which must be narrower than the frame yet over 100 pixels wide.
        HSMDecodeResult[] kept = decoder.decodeImage(BarcodeImages.frame(W, H, BarcodeFormat.QR_CODE, "kept", 200, 120, 240), W, H, W);
        Bitmap barcode = decoder.getLastBarcodeImage(kept[0].getBarcodeBounds());
        assertTrue(barcode.getWidth() < W && barcode.getWidth() > 100);

        List<Bitmap> stills = new CopyOnWriteArrayList<>();
        // The request returns true, but the still only arrives once a JPEG is pushed through the
        // reader.
        assertTrue(decoder.captureHiResImage(stills::add));
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // The JPEG is made from the decoded preview bitmap, so the still decodes to width W.
        decoded.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        assertTrue(ShadowCameraImageReader.deliverStill(jpeg.toByteArray(), W, H));
        waitFor(() -> !stills.isEmpty());
        assertEquals(W, stills.get(0).getWidth());

        // the switch closes the rear camera and reopens on the same preview surface
        decoder.setActiveCamera(ActiveCamera.FRONT_FACING);
        waitFor(() -> ShadowCameraImageReader.deliverFrame(qr("front"), W, H));
        // closing for the switch and reopening leave the camera lock free once, not twice
        java.util.concurrent.Semaphore lock = org.robolectric.util.ReflectionHelpers.getField(
                Camera2Manager.getInstance(app), "cameraLock");
        // One available permit means the camera lock is free; the front-camera flag confirms the
        // switch finished.
        waitFor(() -> lock.availablePermits() == 1 && Camera2Manager.getInstance(app).useFrontCamera);
        assertEquals(1, lock.availablePermits());
        // Releasing returns true while a camera connection is open.
        assertTrue(decoder.releaseCameraConnection());
    }
}
