/*
 * Drives the camera-backed scanner devices end to end under Robolectric. setUp resets Capture's
 * statics, starts CaptureServiceStandIn, installs the camera shadows, grants the camera
 * permission, builds a client, and starts a RegisteredOnStart host whose received list the tests
 * read. Most tests start a CaptureExtension bound to the client's handle, set the status to 0 so
 * the C820 and C860 device clients appear, and trigger one of them. They then follow the
 * permission activity to the scan activity and feed camera frames until the scan finishes.
 * tearDown destroys every activity in opened, the extension and the host, and then always stops
 * the service and clears the decoder statics.
 */
package com.belvomex.capture.socketcam;

import static com.belvomex.example.RunExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.android.Capture;
import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.client.DeviceClient;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.socketcam.view.SocketCamC820Activity;
import com.belvomex.capture.socketcam.view.SocketCamPermissionActivity;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.example.ExampleActivity;
import com.belvomex.stubs.CameraStandIn;
import com.belvomex.stubs.CaptureServiceStandIn;
import com.belvomex.stubs.ShadowLegacyCamera;
import com.google.zxing.BarcodeFormat;
import com.honeywell.barcode.BarcodeImages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** SocketCam: the phone camera as a scanner device, through the Capture service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocketCamTest {
    /**
     * The same key as in CaptureTest; startExtension passes it to the extension along with the
     * client's handle.
     */
    static final AppKey KEY = new AppKey("key", "android:com.belvomex.capture", "developer");
    /**
     * The size of every generated image; previewFrame and ShadowCameraImageReader.deliverFrame
     * both use these dimensions.
     */
    static final int W = 640, H = 480;

    final Application app = RuntimeEnvironment.getApplication();
    CaptureServiceStandIn service;
    CaptureClient client;
    ActivityController<? extends ExampleActivity> host;
    CaptureExtension extension;
    final List<ConnectionState> extensionStates = new CopyOnWriteArrayList<>();
    /**
     * Activities a test opens; tearDown pauses, stops and destroys each one, while host is closed
     * separately.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    /** The app's screen registered on start, as Capture's class documentation recommends. */
    public static class RegisteredOnStart extends ExampleActivity {
        @Override
        protected void onStart() {
            super.onStart();
            // The host is subscribed only between onStart and onStop, so host.pause() in a test
            // keeps it subscribed while a scan screen runs.
            Capture.register(this);
        }

        @Override
        protected void onStop() {
            super.onStop();
            Capture.unregister(this);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Capture keeps static state across tests in this JVM, and it must be cleared before the
        // next builder call.
        com.belvomex.capture.CaptureStatics.reset();
        service = new CaptureServiceStandIn(500).start();
        CameraStandIn.install(app);
        // Gives every MediaPlayer data source media info with a length of 100 ms and no
        // preparation delay, which Robolectric's ShadowMediaPlayer needs before it can play a
        // source.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        // With the permission granted, SocketCamPermissionActivity is expected to start the scan
        // activity directly, which openScanScreen asserts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        client = Capture.builder(app).appKey(KEY).build();
        host = Robolectric.buildActivity(RegisteredOnStart.class).setup();
        // Starting the host puts the app in the foreground; startExtension needs the connection
        // and its handle.
        waitFor(client::isConnected);
    }

    @After
    public void tearDown() {
        // The finally block stops the service and resets the decoder statics even if closing an
        // activity or the extension throws.
        try {
            for (ActivityController<?> activity : opened) {
                activity.pause().stop().destroy();
            }
            if (extension != null) {
                extension.stop();
            }
            host.pause().stop().destroy();
        } finally {
            service.stop();
            com.belvomex.stubs.ShadowDecodeManager.reset();
            com.honeywell.barcode.HSMDecoder.disposeInstance();
        }
    }

    void startExtension(CaptureExtension.CustomViewListener viewListener) {
        // Reads client.getHandle(), so this must run after the client has connected.
        extension = new CaptureExtension.Builder()
                .setContext(app)
                .setClientHandle(client.getHandle())
                .setAppKey(KEY)
                .setExtensionScope(ExtensionScope.LOCAL)
                .setCustomViewListener(viewListener)
                .setListener(new CaptureExtension.Listener() {
                    public void onExtensionStateChanged(ConnectionState state) { extensionStates.add(state); }
                    public void onError(CaptureError error) { }
                })
                .build();
        extension.start();
        // Waits until the latest state is READY, not just until some earlier state was.
        waitFor(() -> !extensionStates.isEmpty()
                && extensionStates.get(extensionStates.size() - 1).intValue() == ConnectionState.READY);
    }

    /** Sets the SocketCam status and waits for the service's answer. */
    CaptureError setStatus(int status) {
        // Holds either the error or the string "ok", so null means the service has not answered
        // yet.
        AtomicReference<Object> done = new AtomicReference<>();
        client.setSocketCamStatus((byte) status, (error, property) -> done.set(error != null ? error : "ok"));
        waitFor(() -> done.get() != null);
        // For example, setStatus(0) returns null, and setStatus(7) returns the error whose code
        // the test reads as -18.
        return done.get() instanceof CaptureError ? (CaptureError) done.get() : null;
    }

    byte getStatus() {
        AtomicReference<Property> status = new AtomicReference<>();
        client.getSocketCamStatus((error, property) -> status.set(property));
        waitFor(() -> status.get() != null);
        return status.get().getByte();
    }

    /**
     * A linear search of the current device list by name; it returns null until the device
     * arrives, which the waitFor loops rely on.
     */
    DeviceClient device(String name) {
        for (DeviceClient device : client.getDeviceClientList()) {
            if (device.getDeviceName().equals(name)) {
                return device;
            }
        }
        return null;
    }

    @Test
    public void socketCamStatusOpensAndClosesTheDevices() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.belvomex.companion";
        companion.versionCode = 3010033;
        // A companion package with this version code is installed before the extension starts, and
        // this test then expects two devices after status 0.
        shadowOf(app.getPackageManager()).installPackage(companion);
        startExtension(null);

        assertEquals(null, setStatus(0));
        // Both device clients arrive after status 0; status 2 later removes them.
        waitFor(() -> client.getDeviceClientList().size() == 2);
        assertNotNull(device("SocketCam C820"));
        assertNotNull(device("SocketCam C860"));
        assertEquals(0, getStatus());
        // The host, registered through Capture, received an entry for the C820 becoming ready.
        assertTrue(host.get().received.stream().anyMatch(e -> e.equals("device SocketCam C820 READY")));

        assertEquals(null, setStatus(2));
        waitFor(() -> client.getDeviceClientList().isEmpty());
        assertTrue(client.getDeviceClientList().isEmpty());
        assertEquals(2, getStatus());
        // Status 7 is refused with code -18, while status 2 was accepted.
        assertEquals(-18, setStatus(7).getCode());
    }

    /** The trigger opens the permission activity, which opens the scan activity. */
    <T extends android.app.Activity> ActivityController<T> openScanScreen(Class<T> screen) {
        // Consumes the intent the trigger started, which is why the tests wait with
        // peekNextStartedActivity: it leaves the intent queued.
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(SocketCamPermissionActivity.class.getName(), permission.getComponent().getClassName());
        ActivityController<SocketCamPermissionActivity> permissionActivity =
                Robolectric.buildActivity(SocketCamPermissionActivity.class, permission).setup();
        opened.add(permissionActivity);
        // With the camera permission granted in setUp, the permission activity starts the given
        // scan screen directly.
        Intent scan = shadowOf(permissionActivity.get()).getNextStartedActivity();
        assertEquals(screen.getName(), scan.getComponent().getClassName());
        ActivityController<T> scanActivity = Robolectric.buildActivity(screen, scan).setup();
        opened.add(scanActivity);
        return scanActivity;
    }

    /** An NV21 camera preview frame of a QR code. */
    static byte[] previewFrame(String text) {
        byte[] luminance = BarcodeImages.frame(W, H, BarcodeFormat.QR_CODE, text, 220, 140, 200);
        // NV21 holds W*H luminance bytes followed by W*H/2 interleaved chroma bytes, here 307200
        // and then 153600. copyOf pads with zeros, and the fill sets the chroma to 128, which is
        // neutral, leaving a grey image of the code.
        byte[] nv21 = java.util.Arrays.copyOf(luminance, W * H * 3 / 2);
        java.util.Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        return nv21;
    }

    @Test
    public void triggerScansWithTheC820AndTheDataReachesTheApp() {
        startExtension(null);
        setStatus(0);
        waitFor(() -> device("SocketCam C820") != null);
        DeviceClient c820 = device("SocketCam C820");

        c820.trigger((error, property) -> { });
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Pauses the host as the scan screen comes to the front; the host unregisters only in
        // onStop, so it stays subscribed.
        host.pause();
        ActivityController<SocketCamC820Activity> scan = openScanScreen(SocketCamC820Activity.class);
        // The scan screen's preview surface must be ready before any frame is delivered.
        CameraStandIn.previewSurfaceReady(scan.get().getWindow().getDecorView());
        byte[] frame = previewFrame("c820 data");
        // the camera streams its preview until the read closes it and the scan screen
        waitFor(() -> {
            // The same frame is delivered again on each poll until a decode closes the scan
            // screen.
            ShadowLegacyCamera.deliverPreviewFrame(frame);
            return scan.get().isFinishing();
        });
        assertTrue(scan.get().isFinishing());

        host.resume();
        // Once the host has resumed, its data entry shows the symbology name followed by the
        // decoded text.
        waitFor(() -> host.get().received.stream().anyMatch(e -> e.startsWith("data")));
        assertTrue(host.get().received.toString(), host.get().received.contains("data QR Code c820 data"));
    }

    DeviceClient enableC820() {
        startExtension(null);
        setStatus(0);
        waitFor(() -> device("SocketCam C820") != null);
        return device("SocketCam C820");
    }

    @Test
    public void theCloseButtonCancelsTheScan() {
        DeviceClient c820 = enableC820();
        c820.trigger((error, property) -> { });
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<SocketCamC820Activity> scan = openScanScreen(SocketCamC820Activity.class);

        // Clicking the close button finishes the scan screen, and the host receives a cancel entry
        // with code -91.
        scan.get().findViewById(com.belvomex.capture.R.id.ivClose).performClick();

        assertTrue(scan.get().isFinishing());
        waitFor(() -> host.get().received.stream().anyMatch(e -> e.startsWith("cancel")));
        assertTrue(host.get().received.toString(), host.get().received.contains("cancel -91"));
    }

    @Test
    public void continuousTriggerKeepsScanning() {
        DeviceClient c820 = enableC820();
        List<String> data = new CopyOnWriteArrayList<>();
        // A DataListener on the device itself, so the test sees the decoded strings without going
        // through the host.
        c820.subscribe((DeviceClient.DataListener) decoded -> data.add(decoded.getString()));
        c820.triggerContinuous((error, property) -> { });
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<SocketCamC820Activity> scan = openScanScreen(SocketCamC820Activity.class);
        CameraStandIn.previewSurfaceReady(scan.get().getWindow().getDecorView());

        byte[] first = previewFrame("first");
        // Because of the &&, data is checked only when deliverPreviewFrame reports that the frame
        // was taken; the frame is sent again on each poll until its text shows up.
        waitFor(() -> ShadowLegacyCamera.deliverPreviewFrame(first) && data.contains("first"));
        byte[] second = previewFrame("second");
        // A second, different text shows that scanning went on after the first read.
        waitFor(() -> ShadowLegacyCamera.deliverPreviewFrame(second) && data.contains("second"));

        assertTrue(data.contains("first") && data.contains("second"));
        // In continuous mode a decode leaves the scan screen open; triggerStop ends the scan and
        // is answered with no error.
        assertTrue(!scan.get().isFinishing());
        AtomicReference<Object> stopped = new AtomicReference<>();
        c820.triggerStop((error, property) -> stopped.set(error == null ? "ok" : error));
        waitFor(() -> stopped.get() != null);
        assertEquals("ok", stopped.get());
    }

    @Test
    public void devicePropertiesAndDataSources() {
        DeviceClient c820 = enableC820();
        AtomicReference<Object> answer = new AtomicReference<>();

        // the phone's battery reports its level
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 40).putExtra(android.os.BatteryManager.EXTRA_SCALE, 50));
        c820.getBatteryLevel((error, property) -> answer.set(property));
        waitFor(() -> answer.get() != null);
        int battery = ((Property) answer.get()).getInt();
        assertEquals(100, (battery >> 16) & 0xFF);
        assertEquals(80, (battery >> 8) & 0xFF);

        answer.set(null);
        c820.getProperty(Property.create(Property.DEVICE_FRIENDLY_NAME), (error, property) -> answer.set(property));
        waitFor(() -> answer.get() != null);
        assertEquals("SocketCam C820", ((Property) answer.get()).getString());

        answer.set(null);
        c820.getFirmwareVersion((error, property) -> answer.set(error));
        waitFor(() -> answer.get() != null);
        // The device answers a firmware version request with error -15.
        assertEquals(-15, ((CaptureError) answer.get()).getCode());

        int qr = com.belvomex.capture.types.DataSource.ID_QR_CODE;
        answer.set(null);
        // Disabling QR is acknowledged, and getDataSourceStatus then reports status 0 for it.
        c820.disableDataSource(qr, (error, property) -> answer.set(error == null ? "ok" : error));
        waitFor(() -> answer.get() != null);
        assertEquals("ok", answer.get());
        answer.set(null);
        c820.getDataSourceStatus(qr, (error, property) -> answer.set(property));
        waitFor(() -> answer.get() != null);
        assertEquals(0, ((Property) answer.get()).getDataSource().getStatus());
        // kept per device name, across runs of the app
        assertEquals(Integer.valueOf(0), new com.belvomex.capture.socketcam.utilities.DataSourceSharedPreference(app)
                .get("SocketCam C820", new java.util.HashMap<>()).get(String.valueOf(qr)));

        // GS1 DataBar Expanded is ZXing's RSS_EXPANDED, both ways
        com.belvomex.capture.socketcam.engine.CaptureEngineC820 engine = com.belvomex.capture.socketcam.engine.CaptureEngineC820.getInstance();
        int expanded = com.belvomex.capture.types.DataSource.ID_GS1_DATABAR_EXPANDED;
        assertEquals(BarcodeFormat.RSS_EXPANDED, engine.toBarcodeFormat(expanded));
        assertEquals(expanded, engine.fromBarcodeFormat(BarcodeFormat.RSS_EXPANDED));

        answer.set(null);
        c820.enableDataSource(com.belvomex.capture.types.DataSource.ID_TELEPEN, (error, property) -> answer.set(error));
        waitFor(() -> answer.get() != null);
        // Enabling Telepen is refused with -15, unlike the QR change above.
        assertEquals(-15, ((CaptureError) answer.get()).getCode());
    }

    void installCompanion() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.belvomex.companion";
        companion.versionCode = 3010033;
        shadowOf(app.getPackageManager()).installPackage(companion);
    }

    @Test
    public void c860ScansBehindTheLicenceAfterTheRefusedActivationIsShown() {
        installCompanion();
        android.os.Bundle metaData = new android.os.Bundle();
        // The activation id goes into the app's manifest meta-data and the decoder is made to
        // require a licence; the C860 scan screen is then expected to show the activation-failed
        // dialog and still decode.
        metaData.putString("SWIFT_DECODER_ACTIVATION_ID", "entitlement");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        com.belvomex.stubs.ShadowDecodeManager.createDecoderBehindLicence();
        com.honeywell.camera.CameraController.getInstance(app).release();
        startExtension(null);
        setStatus(0);
        waitFor(() -> device("SocketCam C860") != null);

        device("SocketCam C860").trigger((error, property) -> { });
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        host.pause();
        ActivityController<com.belvomex.capture.socketcam.view.SocketCamC860Activity> scan =
                openScanScreen(com.belvomex.capture.socketcam.view.SocketCamC860Activity.class);
        // The dialog is already showing once the C860 scan screen is set up; it is dismissed
        // before frames are fed.
        android.app.AlertDialog refused = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals(app.getString(com.belvomex.capture.R.string.error_activation_failed),
                shadowOf(refused).getMessage().toString());
        refused.dismiss();

        CameraStandIn.previewSurfaceReady(scan.get().getWindow().getDecorView());
        byte[] frame = BarcodeImages.frame(W, H, BarcodeFormat.QR_CODE, "c860 data", 220, 140, 200);
        waitFor(() -> {
            // The C860 takes frames through ShadowCameraImageReader as plain W by H luminance, not
            // as NV21 legacy preview frames.
            com.belvomex.stubs.ShadowCameraImageReader.deliverFrame(frame, W, H);
            return scan.get().isFinishing();
        });
        assertTrue(scan.get().isFinishing());
        host.resume();
        waitFor(() -> host.get().received.stream().anyMatch(e -> e.startsWith("data")));
        assertTrue(host.get().received.toString(), host.get().received.contains("data QR Code c860 data"));
    }

    @Test
    public void aCustomViewShowsTheSocketCamFragment() {
        List<Integer> ready = new CopyOnWriteArrayList<>();
        // With a custom view listener, the trigger passes an integer to the listener instead of
        // starting an activity, as the null peek below asserts.
        startExtension(ready::add);
        setStatus(0);
        waitFor(() -> device("SocketCam C820") != null);
        DeviceClient c820 = device("SocketCam C820");

        c820.trigger((error, property) -> { });
        waitFor(() -> !ready.isEmpty());
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        ActivityController<androidx.fragment.app.FragmentActivity> screen =
                Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup();
        opened.add(screen);
        // commitNow adds the fragment synchronously, so its views can be found on the next lines;
        // the integer from the listener goes to newInstance.
        screen.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, com.belvomex.capture.socketcam.view.SocketCamFragment.newInstance(ready.get(0), c820, false))
                .commitNow();
        View root = screen.get().findViewById(android.R.id.content);
        // For the C820 the fragment shows barcode_scanner and hides barcode_scanner_hsm.
        assertEquals(View.VISIBLE, root.findViewById(com.belvomex.capture.R.id.barcode_scanner).getVisibility());
        assertEquals(View.GONE, root.findViewById(com.belvomex.capture.R.id.barcode_scanner_hsm).getVisibility());

        CameraStandIn.previewSurfaceReady(root.findViewById(com.belvomex.capture.R.id.barcode_scanner));
        List<String> data = new CopyOnWriteArrayList<>();
        c820.subscribe((DeviceClient.DataListener) decoded -> data.add(decoded.getString()));
        byte[] frame = previewFrame("embedded");
        waitFor(() -> {
            ShadowLegacyCamera.deliverPreviewFrame(frame);
            return data.contains("embedded");
        });
        // Exactly one data event is expected from the frames the loop delivered.
        assertEquals(List.of("embedded"), data);
        // the app's screen stayed resumed and gets the data too
        waitFor(() -> host.get().received.contains("data QR Code embedded"));
        assertTrue(host.get().received.toString(), host.get().received.contains("data QR Code embedded"));
    }

    @Test
    public void c820MenuUpgradeAboutAndSurvey() {
        DeviceClient c820 = enableC820();
        c820.trigger((error, property) -> { });
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<SocketCamC820Activity> scan = openScanScreen(SocketCamC820Activity.class);
        SocketCamC820Activity activity = scan.get();

        // Each openMenu call clicks the button and gets the new PopupMenu; its click listener is
        // called directly with the item looked up by id.
        android.widget.PopupMenu menu = openMenu(activity);
        // The about and survey items each start an activity whose data is a fixed web page.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(com.belvomex.capture.R.id.menu_about));
        assertEquals("https://vendor.example/sdk-about", shadowOf(activity).getNextStartedActivity().getDataString());
        menu = openMenu(activity);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(com.belvomex.capture.R.id.menu_survey));
        assertEquals("https://vendor.example/sdk-feedback", shadowOf(activity).getNextStartedActivity().getDataString());

        menu = openMenu(activity);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(com.belvomex.capture.R.id.menu_upgrade));
        android.app.AlertDialog upgrade = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        upgrade.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the main looper's pending tasks, so the companion intent has been started
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent companion = shadowOf(activity).getNextStartedActivity();
        // The link targets the companion's entitlements with this app's id, and the scan screen
        // finishes.
        assertTrue(companion.getDataString(), companion.getDataString().startsWith("sktcompanion://entitlements/c860?appId=android:"));
        assertTrue(activity.isFinishing());
        // the upgrade time went to the service as a client setting
        AtomicReference<Property> license = new AtomicReference<>();
        waitFor(() -> {
            // A new getProperty is sent on each poll until one answers; its value must start with
            // the upgrade-time setting.
            client.getProperty(Property.create(-2141913085), (error, property) -> license.set(property));
            return license.get() != null;
        });
        assertTrue(license.get().getString().startsWith("SocketCamLicense=upgrade_time:"));
    }

    /**
     * Clicks the menu button and returns the PopupMenu it opened, which Robolectric records as the
     * latest one.
     */
    static android.widget.PopupMenu openMenu(android.app.Activity activity) {
        activity.findViewById(com.belvomex.capture.R.id.btn_menu).performClick();
        return org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
    }
}
