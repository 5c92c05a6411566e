/*
 * Drives AugmentedRealityPlugin inside the decode component. start registers the plugin, inflates
 * the preview and pushes a blank frame until the camera accepts it; showTwoBarcodes then delivers
 * one frame with two QR codes and waits for two outlines. The tests pick a barcode with a
 * synthetic tap at an outline's centre or with a spoken number through the speech recognizer
 * shadow, and toggle freeze with double taps. Outlines are read reflectively from the plugin's
 * overlays field, and a PluginListener records added, removed and result events. tearDown removes
 * that listener, disposes the decoder and resets the decode shadow.
 */
package com.honeywell.plugins.ar;

import static com.belvomex.example.RunExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;

import com.belvomex.capture.R;
import com.belvomex.stubs.CameraStandIn;
import com.honeywell.camera.CameraTestSetup;
import com.belvomex.stubs.ShadowCameraImageReader;
import com.belvomex.stubs.ShadowDecodeManager;
import com.google.zxing.BarcodeFormat;
import com.honeywell.barcode.BarcodeImages;
import com.honeywell.barcode.FreezeFrameListener;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.HSMDecoder;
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
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The AR multi-barcode picker: numbered outlines, picked by tap or by voice; freeze by double tap. */
@RunWith(RobolectricTestRunner.class)
public class AugmentedRealityPluginTest {
    static final int W = CameraStandIn.WIDTH, H = CameraStandIn.HEIGHT;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Activity> host;
    private HSMDecoder decoder;
    /**
     * Copy-on-write lists let decoder and plugin callbacks append from any thread while the test
     * reads them.
     */
    private final List<String> picked = new CopyOnWriteArrayList<>();
    private final List<String> pluginEvents = new CopyOnWriteArrayList<>();
    private final PluginListener pluginListener = new PluginListener() {
        public void onPluginAdded(SwiftPlugin plugin) { pluginEvents.add("added"); }
        public void onPluginRemoved(SwiftPlugin plugin) { pluginEvents.add("removed"); }
        public void onPluginResultFound() { pluginEvents.add("result"); }
    };

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup();
        decoder = CameraTestSetup.decoderBehindLicence(app, host.get());
        // PluginManager holds listeners statically, so this one is removed in tearDown to keep its
        // events out of later tests.
        PluginManager.addListener(pluginListener);
    }

    @After
    public void tearDown() {
        PluginManager.removeListener(pluginListener);
        HSMDecoder.disposeInstance();
        ShadowDecodeManager.reset();
    }

    private AugmentedRealityPlugin start(boolean speech) {
        // Only speakingANumberPicksThatBarcode passes true for speech.
        AugmentedRealityPlugin plugin = new AugmentedRealityPlugin(host.get(), speech);
        // The cast gives the lambda its target type as a DecodeResultListener.
        plugin.addResultListener((DecodeResultListener) results -> picked.add(results[0].getBarcodeData()));
        // Registering fires onPluginAdded, which the first test checks is the only event so far.
        decoder.registerPlugin(plugin);
        host.get().setContentView(R.layout.hsm_preview);
        HSMDecodeComponent component = host.get().findViewById(R.id.hsm_decodeComponent);
        CameraStandIn.previewSurfaceReady(component);
        // An all-zero luma frame holds no barcode; repeating the delivery until it is accepted
        // makes sure later frames reach a running camera path.
        waitFor(() -> ShadowCameraImageReader.deliverFrame(new byte[W * H], W, H));
        return plugin;
    }

    /** Two QR codes side by side, the left one first in reading order. */
    private void showTwoBarcodes(AugmentedRealityPlugin plugin) {
        // The two codes differ only in their first coordinate, 40 against 380, so the left one
        // comes first in reading order.
        byte[] frame = BarcodeImages.frame(W, H, BarcodeFormat.QR_CODE, "left", 40, 140, 200);
        BarcodeImages.draw(frame, W, BarcodeFormat.QR_CODE, "right", 380, 140, 200);
        ShadowCameraImageReader.deliverFrame(frame, W, H);
        // Decoding is asynchronous, so the test waits until exactly two outlines exist.
        waitFor(() -> frames(plugin).size() == 2);
    }

    private static ArrayList<BarcodeFrame> frames(AugmentedRealityPlugin plugin) {
        // The outline list is read from the private overlays field; before any frame it is null,
        // which is treated as an empty list.
        ArrayList<BarcodeFrame> overlays = org.robolectric.util.ReflectionHelpers.getField(plugin, "overlays");
        return overlays == null ? new ArrayList<>() : overlays;
    }

    private static BarcodeFrame frameOf(AugmentedRealityPlugin plugin, String text) {
        for (BarcodeFrame f : frames(plugin)) {
            if (f.result.getBarcodeData().equals(text)) {
                return f;
            }
        }
        // Failing with the missing text names which outline was expected.
        throw new AssertionError("no outline for " + text);
    }

    private static void tap(View view, int x, int y, boolean twice) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        for (int i = 0; i < (twice ? 2 : 1); i++) {
            long now = SystemClock.uptimeMillis();
            // Each tap is a down and an up 10 ms apart at one point; the 50 ms idle lets the main
            // looper handle it while two taps stay well inside Android's double-tap timeout.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, location[0] + x, location[1] + y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, location[0] + x, location[1] + y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The final 500 ms lets delayed main-looper work posted by the taps run before the test
        // asserts, such as handling that waits out the double-tap timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aTapPicksTheBarcodeUnderIt() {
        AugmentedRealityPlugin plugin = start(false);
        assertEquals(List.of("added"), pluginEvents);
        showTwoBarcodes(plugin);
        // Numbering starts at 1 and follows reading order, so left is 1 and right is 2.
        assertEquals(1, frameOf(plugin, "left").index);
        assertEquals(2, frameOf(plugin, "right").index);

        BarcodeFrame right = frameOf(plugin, "right");
        // Tapping the centre of the right outline must pick that barcode and no other.
        tap(plugin, right.getCenter().x, right.getCenter().y, false);

        assertEquals(List.of("right"), picked);
        assertTrue(pluginEvents.contains("result"));
        decoder.unRegisterPlugin(plugin);
        // the plugin's delayed result signal may come after its removal
        assertTrue(pluginEvents.contains("removed"));
    }

    @Test
    public void speakingANumberPicksThatBarcode() {
        // A resolve entry for the recognition service makes a speech recognizer appear installed,
        // so the plugin can create one.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        AugmentedRealityPlugin plugin = start(true);
        showTwoBarcodes(plugin);

        Bundle heard = new Bundle();
        // The recognizer reports the word "1", which names outline 1, the left code.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("1")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);

        assertEquals(List.of("left"), picked);
    }

    @Test
    public void doubleTapsFreezeAndUnfreezeInFreezeMode() {
        List<String> freezes = new CopyOnWriteArrayList<>();
        // The freeze listener is registered before the freeze-mode scan so the very first freeze
        // is recorded.
        decoder.registerFreezeFrameCallBack(new FreezeFrameListener() {
            public void onFreezeFrame() { freezes.add("freeze"); }
            public void onUnFreezeFrame() { freezes.add("unfreeze"); }
        });
        // The clock is moved past the scan lockout before the freeze-mode scan is requested.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        decoder.scanBarcodeInFreezeMode();
        AugmentedRealityPlugin plugin = start(false);

        // A double tap at 10,10 freezes the preview even though no outline is showing yet.
        tap(plugin, 10, 10, true);
        assertEquals(List.of("freeze"), freezes);
        showTwoBarcodes(plugin);
        // A second double tap unfreezes, and the outlines from the frozen frame must be cleared.
        tap(plugin, 10, 10, true);
        assertEquals(List.of("freeze", "unfreeze"), freezes);
        assertTrue(frames(plugin).isEmpty());
    }
}
