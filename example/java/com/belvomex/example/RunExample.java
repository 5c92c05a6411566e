package com.belvomex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.client.DeviceClient;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.socketcam.view.SocketCamC820Activity;
import com.belvomex.capture.socketcam.view.SocketCamPermissionActivity;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.stubs.CameraStandIn;
import com.belvomex.stubs.ShadowLegacyCamera;
import com.google.zxing.BarcodeFormat;
import com.honeywell.barcode.BarcodeImages;

import com.belvomex.capture.client.CaptureClient;
import com.belvomex.stubs.CaptureServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Runs the example app under Robolectric against the Capture service stand-in and prints what
 * each step returned. Started by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class RunExample {
    private CaptureServiceStandIn service;

    @Before
    public void startService() throws Exception {
        service = new CaptureServiceStandIn(1000).start();
        CameraStandIn.install(RuntimeEnvironment.getApplication());
        // With CAMERA granted beforehand, the permission screen starts the scan screen during its
        // own setup, which step 7 reads at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Every media source reports a 100 ms duration and no preparation delay, so media players
        // made during the scan have media info under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        System.out.println("1. Capture service stand-in listening on localhost:" + CaptureServiceStandIn.PORT);
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void run() throws Exception {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        CaptureClient client = app.client;
        System.out.println("2. Application built the Capture client: connected = " + client.isConnected());

        // setup() creates, starts and resumes the activity, and the library connects the client
        // while an activity is resumed.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        waitFor(client::isConnected);
        // A non-empty list shows that events have reached the activity, so step 3 prints at least
        // one.
        waitFor(() -> !activity.received.isEmpty());
        System.out.println("3. Activity in the foreground: connected = " + client.isConnected()
                + ", client handle = " + client.getHandle() + ", events received = " + activity.received);

        AtomicReference<String> version = new AtomicReference<>();
        // The callback may run on another thread, so its result goes through an AtomicReference;
        // an error is stored as text, so the wait ends either way.
        client.getCaptureVersion((error, property) -> version.set(error != null ? error.toString()
                : property.getVersion().major + "." + property.getVersion().middle + "." + property.getVersion().minor
                + " build " + property.getVersion().build));
        waitFor(() -> version.get() != null);
        System.out.println("4. getCaptureVersion: " + version.get());

        // SocketCam: the phone camera as a scanner device
        List<ConnectionState> extensionStates = new CopyOnWriteArrayList<>();
        // Needs the client's handle, so it is built only after the connection wait above.
        CaptureExtension extension = new CaptureExtension.Builder()
                .setContext(app)
                .setClientHandle(client.getHandle())
                .setAppKey(ExampleApplication.APP_KEY)
                .setExtensionScope(ExtensionScope.LOCAL)
                .setListener(new CaptureExtension.Listener() {
                    public void onExtensionStateChanged(ConnectionState state) { extensionStates.add(state); }
                    public void onError(CaptureError error) { System.out.println("   extension error " + error); }
                })
                .build();
        extension.start();
        // States before the first connected one stay in the list and are printed with it.
        waitFor(() -> extensionStates.stream().anyMatch(ConnectionState::isConnected));
        System.out.println("5. CaptureExtension started: " + extensionStates);

        AtomicReference<String> status = new AtomicReference<>();
        client.setSocketCamStatus((byte) 0, (error, property) -> status.set(error == null ? "enabled" : error.toString()));
        // Waits for both the answer and a device client, since the device list fills separately
        // from the callback.
        waitFor(() -> status.get() != null && !client.getDeviceClientList().isEmpty());
        DeviceClient socketCam = client.getDeviceClientList().iterator().next();
        System.out.println("6. setSocketCamStatus(0): " + status.get() + ", devices = " + socketCam.getDeviceName());

        // the trigger opens the permission screen, which opens the scan screen
        socketCam.trigger((error, property) -> { });
        // The trigger's own outcome is ignored; success shows as a started activity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // While paused the activity is off the bus; it is resumed below before the wait for the
        // data.
        controller.pause();
        // Unlike the peek above, this consumes the started intent.
        Intent permission = shadowOf(app).getNextStartedActivity();
        ActivityController<SocketCamPermissionActivity> permissionScreen =
                Robolectric.buildActivity(SocketCamPermissionActivity.class, permission).setup();
        // The scan screen's intent is held by the permission screen's shadow, not the
        // application's.
        Intent scan = shadowOf(permissionScreen.get()).getNextStartedActivity();
        ActivityController<SocketCamC820Activity> scanScreen = Robolectric.buildActivity(SocketCamC820Activity.class, scan).setup();
        System.out.println("7. trigger: " + permission.getComponent().getShortClassName() + " -> "
                + scan.getComponent().getShortClassName());

        // the camera shows a made-up barcode
        CameraStandIn.previewSurfaceReady(scanScreen.get().getWindow().getDecorView());
        byte[] frame = previewFrame("EXAMPLE-0042");
        // the preview streams the frame until the read closes the camera and the scan screen
        waitFor(() -> {
            ShadowLegacyCamera.deliverPreviewFrame(frame);
            return scanScreen.get().isFinishing();
        });
        // The scan screen is torn down first, then the permission screen that opened it.
        scanScreen.pause().stop().destroy();
        permissionScreen.pause().stop().destroy();
        controller.resume();
        waitFor(() -> activity.received.stream().anyMatch(event -> event.startsWith("data")));
        System.out.println("8. DataEvent received by the activity: "
                + activity.received.stream().filter(event -> event.startsWith("data")).findFirst().get());

        extension.stop();
        controller.pause().stop();
        // Pausing and stopping the only activity leads the library to disconnect the client.
        waitFor(() -> !client.isConnected());
        System.out.println("9. Activity in the background: connected = " + client.isConnected()
                + ", clients open in the service = " + service.clientHandles().size());
    }

    /** A camera preview frame (NV21) of a QR code. */
    static byte[] previewFrame(String text) {
        int width = CameraStandIn.WIDTH, height = CameraStandIn.HEIGHT;
        // NV21 is a luma plane of width × height bytes plus interleaved chroma of half that, e.g.
        // 640 × 480 gives 307200 + 153600 = 460800 bytes; copyOf pads or cuts the image to that
        // length.
        byte[] nv21 = Arrays.copyOf(BarcodeImages.frame(width, height, BarcodeFormat.QR_CODE, text, 220, 140, 200),
                width * height * 3 / 2);
        // Chroma set to 128 leaves the frame grey, so only the luma plane carries the code.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        // 20 seconds in nanoseconds.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns at once, skipping the final idle.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A last idle runs queued main-looper work even when the condition already held; a timeout
        // does not throw, so a failed wait shows in the later steps.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
