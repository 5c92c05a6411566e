/*
 * Drives the decoder through the legacy android.hardware.Camera path under Robolectric, with
 * native graphics so bitmaps really compress and draw. Each test forces the legacy camera on a
 * decoder set up behind the licence and feeds NV21 preview frames through ShadowLegacyCamera. It
 * then checks decode results, the overlay text colour or the parameters kept for each camera
 * facing. tearDown turns the legacy flag off, disposes the shared decoder and resets the decode
 * shadow, so the next test starts fresh.
 */
package com.honeywell.camera;

import static com.belvomex.example.RunExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.belvomex.capture.R;
import com.belvomex.stubs.CameraStandIn;
import com.belvomex.stubs.ShadowDecodeManager;
import com.belvomex.stubs.ShadowLegacyCamera;
import com.google.zxing.BarcodeFormat;
import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.BarcodeImages;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The decoder on the android.hardware.Camera path: preview scans, focus, flash, full resolution. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyCameraTest {
    /**
     * Taken from CameraStandIn so every generated frame and NV21 buffer in this class has the
     * camera's dimensions.
     */
    static final int W = CameraStandIn.WIDTH, H = CameraStandIn.HEIGHT;

    private final Application app = RuntimeEnvironment.getApplication();
    private HSMDecoder decoder;
    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The decoder is bound to the host activity, which later gets the preview layout inflated
        // into it.
        decoder = CameraTestSetup.decoderBehindLicence(app, host);
    }

    @After
    public void tearDown() {
        // The flag is set through the application, so it is cleared before disposal to keep the
        // forced legacy path from carrying into a later test.
        decoder.setForceLegacyCamera(app, false);
        // Disposing the singleton and resetting the decode shadow's static state keeps listeners
        // and licence state from leaking between tests.
        HSMDecoder.disposeInstance();
        ShadowDecodeManager.reset();
    }

    @Test
    public void legacyCameraPreviewAndFullResolution() {
        decoder.setForceLegacyCamera(app, true);
        assertTrue(decoder.initCameraConnection());
        Camera camera = decoder.getCamera();
        assertNotNull(camera);
        // The focus mode is read back from the camera's own parameters, so the test proves the
        // decoder wrote it to the device.
        decoder.setAutofocus("continuous-picture");
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());
        decoder.toggleFlash(true);
        assertTrue(decoder.isFlashToggled());

        List<String> results = new CopyOnWriteArrayList<>();
        decoder.addResultListener(r -> results.add(r[0].getBarcodeData()));
        host.setContentView(R.layout.hsm_preview);
        // Marks the decode component's preview surface as ready so preview frames can reach the
        // decoder.
        CameraStandIn.previewSurfaceReady(host.findViewById(R.id.hsm_decodeComponent));

        // NV21 is a W*H luma plane followed by W*H/2 interleaved chroma bytes, so copyOf pads the
        // greyscale image to W*H*3/2 bytes with zeros as chroma; with W=4 and H=2 that is 12
        // bytes, 8 luma and 4 chroma.
        byte[] nv21 = Arrays.copyOf(BarcodeImages.frame(W, H, BarcodeFormat.QR_CODE, "preview", 200, 120, 240), W * H * 3 / 2);
        assertTrue(ShadowLegacyCamera.deliverPreviewFrame(nv21));
        waitFor(() -> results.contains("preview"));

        // The full-resolution path captures a JPEG, so a Code 128 greyscale image is encoded at
        // quality 95 and set as the scene the camera will photograph.
        Bitmap picture = ImageUtils.CreateGreyscaleBitmap(
                BarcodeImages.frame(W, H, BarcodeFormat.CODE_128, "FULL-RES", 40, 160, 560), W, H);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        ShadowLegacyCamera.setPictureScene(jpeg.toByteArray());
        // One second on the clock gets past the time-based scan lockout before the full-resolution
        // scan is requested.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        decoder.scanBarcodeFullResolution();
        waitFor(() -> results.contains("FULL-RES"));

        // Comparing with an exact list checks both the order, preview before full resolution, and
        // that each barcode was reported only once.
        assertEquals(List.of("preview", "FULL-RES"), results);
        assertTrue(decoder.releaseCameraConnection());
    }

    /** White text pixels the default plugin draws in the overlay text's band. */
    private int whiteTextPixels() {
        android.view.ViewGroup component = host.findViewById(R.id.hsm_decodeComponent);
        // The plugin is reached by position: the component's second child is a group whose first
        // child is cast to SwiftPlugin, so a change to the layout's child order breaks this cast.
        com.honeywell.plugins.SwiftPlugin plugin = (com.honeywell.plugins.SwiftPlugin)
                ((android.view.ViewGroup) component.getChildAt(1)).getChildAt(0);
        // Laying out and drawing into a fixed 1000x1000 bitmap gives a canvas whose size does not
        // depend on the screen.
        plugin.layout(0, 0, 1000, 1000);
        Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        plugin.draw(new android.graphics.Canvas(bitmap));
        int white = 0;
        // Only rows 900 to 999, the bottom tenth, are counted, and only exact WHITE pixels, so
        // blended edge pixels do not add.
        for (int y = 900; y < 1000; y++) {
            for (int x = 0; x < 1000; x++) {
                white += bitmap.getPixel(x, y) == android.graphics.Color.WHITE ? 1 : 0;
            }
        }
        return white;
    }

    @Test
    public void autoContrastTextFollowsTheImage() {
        decoder.setForceLegacyCamera(app, true);
        decoder.addResultListener(r -> { });
        decoder.enableAutoContrastText(true);
        host.setContentView(R.layout.hsm_preview);
        CameraStandIn.previewSurfaceReady(host.findViewById(R.id.hsm_decodeComponent));

        // Each frame has a uniform luma plane and neutral chroma of 128, so only brightness
        // varies: 20 is dark, 235 bright and 8 darker still.
        byte[] dark = new byte[W * H * 3 / 2];
        Arrays.fill(dark, 0, W * H, (byte) 20);
        Arrays.fill(dark, W * H, dark.length, (byte) 128);
        assertTrue(ShadowLegacyCamera.deliverPreviewFrame(dark));
        // Over a dark frame the auto-contrast text must draw more than 50 white pixels in its
        // band; over the bright frame it must draw none.
        assertTrue(whiteTextPixels() > 50);

        // Cloning keeps the neutral chroma; only the luma plane is overwritten.
        byte[] bright = dark.clone();
        Arrays.fill(bright, 0, W * H, (byte) 235);
        assertTrue(ShadowLegacyCamera.deliverPreviewFrame(bright));
        assertEquals(0, whiteTextPixels());

        byte[] dim = dark.clone();
        Arrays.fill(dim, 0, W * H, (byte) 8);
        assertTrue(ShadowLegacyCamera.deliverPreviewFrame(dim));
        // Going dark again checks that the text colour switches back rather than staying as it was
        // after the first change.
        assertTrue(whiteTextPixels() > 50);
    }

    @Test
    public void eachFacingGetsItsOwnSettings() {
        decoder.setForceLegacyCamera(app, true);
        assertTrue(decoder.initCameraConnection());
        // Focus is set before any switch, so the test can see which facing keeps it.
        decoder.setAutofocus("infinity");

        decoder.setActiveCamera(ActiveCamera.FRONT_FACING);
        Camera.Parameters front = decoder.getCamera().getParameters();
        // The front camera shows JPEG quality 100 and not the focus mode just set, so settings are
        // kept for each facing.
        assertEquals(100, front.getJpegQuality());
        assertNotEquals("infinity", front.getFocusMode());

        decoder.setActiveCamera(ActiveCamera.REAR_FACING);
        // Back on the rear camera the infinity focus mode is still in place after the round trip
        // through the front camera.
        assertEquals("infinity", decoder.getCamera().getParameters().getFocusMode());
        assertTrue(decoder.releaseCameraConnection());
    }
}
