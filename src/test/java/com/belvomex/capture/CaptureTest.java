/*
 * Exercises the Capture facade under Robolectric against a CaptureServiceStandIn started for each
 * test, after CaptureStatics.reset has cleared the statics an earlier test left behind. Tests
 * build a client with Capture.builder, start an Activity to put the app in the foreground, and use
 * waitFor to wait for the connection. Connection states reach the tests through an EventBus
 * Subscriber registered with Capture. tearDown must stop every started activity because the
 * facade's lifecycle callbacks keep counting them; it then stops the service and uninstalls the
 * logging bridge.
 */
package com.belvomex.capture;

import static com.belvomex.example.RunExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.belvomex.capture.android.Capture;
import com.belvomex.capture.android.events.ConnectionStateEvent;
import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.stubs.CaptureServiceStandIn;
import com.belvomex.tools.jewel.Jewel;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/** The Capture facade as an app uses it, against the Capture service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * The second part is an "android:" prefix followed by a package name; SocketCamTest declares
     * the same key.
     */
    static final AppKey KEY = new AppKey("key", "android:com.belvomex.capture", "developer");

    private CaptureServiceStandIn service;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<Activity>> activities = new CopyOnWriteArrayList<>();

    public static class Subscriber {
        final List<ConnectionState> states = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(ConnectionStateEvent event) {
            // Records every state in delivery order; tests search the list or read its last
            // element.
            states.add(event.getState());
        }
    }

    @Before
    public void setUp() throws Exception {
        CaptureStatics.reset();
        service = new CaptureServiceStandIn(500).start();
    }

    @After
    public void tearDown() {
        // Capture's lifecycle callbacks count started activities across tests: stop every one.
        for (ActivityController<Activity> activity : activities) {
            if (!activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            }
        }
        service.stop();
        Jewel.uninstall();
    }

    private ActivityController<Activity> startActivity() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activities.add(activity);
        return activity;
    }

    @Test
    public void connectsInForegroundAndDisconnectsInBackground() throws Exception {
        Subscriber subscriber = new Subscriber();
        Capture.register(subscriber);
        CaptureClient client = Capture.builder(app).appKey(KEY).build();
        ActivityController<Activity> activity = startActivity();
        // Starting the activity puts the app in the foreground, which is when this test expects
        // the client to connect.
        waitFor(client::isConnected);

        assertTrue(client.isConnected());
        assertTrue(subscriber.states.stream().anyMatch(s -> s.intValue() == ConnectionState.CONNECTED));
        // Connecting started a service in the companion package and broadcast the CONNECTED status
        // together with the client handle, which the next lines find among all broadcast intents.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.belvomex.companion", started.getPackage());
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getIntExtra("EXTRA_STATUS", -1) == ConnectionState.CONNECTED).findFirst().get();
        assertEquals(client.getHandle(), broadcast.getIntExtra("EXTRA_CLIENT_HANDLE", 0));
        assertTrue(client.getHandle() > 0);

        AtomicReference<Property> version = new AtomicReference<>();
        // The version arrives through a callback on another thread, so an AtomicReference carries
        // it and waitFor polls until it is set.
        client.getCaptureVersion((error, property) -> version.set(property));
        waitFor(() -> version.get() != null);
        assertEquals(1, version.get().getVersion().major);

        // Stopping the only activity puts the app in the background; the client must then
        // disconnect and the service must drop its handle.
        activity.pause().stop();
        waitFor(() -> !client.isConnected() && service.clientHandles().isEmpty());
        assertFalse(client.isConnected());
        assertTrue(service.clientHandles().isEmpty());

        // After unregistering, the reconnection on resume must add no state to the subscriber, so
        // the size stays at seen.
        Capture.unregister(subscriber);
        int seen = subscriber.states.size();
        activity.start().resume();
        waitFor(client::isConnected);
        assertEquals(seen, subscriber.states.size());
    }

    @Test
    public void missingServiceIsReportedAsNotInstalled() throws Exception {
        // The service is stopped before the build, so the connection attempt finds no service and
        // ends in an error state.
        service.stop();
        Subscriber subscriber = new Subscriber();
        Capture.register(subscriber);
        Capture.builder(app).appKey(KEY).build();
        startActivity();
        waitFor(() -> subscriber.states.stream().anyMatch(s -> s.getError() != null));

        // Earlier states may carry no error; the last one must be DISCONNECTED with code -587 and
        // this message.
        ConnectionState last = subscriber.states.get(subscriber.states.size() - 1);
        assertEquals(ConnectionState.DISCONNECTED, last.intValue());
        assertEquals(-587, last.getError().getCode());
        assertEquals("Service not installed", last.getError().getMessage());
        Capture.unregister(subscriber);
    }

    @Test
    public void restartReconnectsAndIsRemembered() throws Exception {
        CaptureClient client = Capture.builder(app).appKey(KEY).build();
        startActivity();
        waitFor(client::isConnected);
        // Each restart must produce a new handle; the loop compares with the handle from just
        // before that restart, not with firstHandle.
        int firstHandle = client.getHandle();
        assertTrue(Capture.notRestartedRecently());

        for (int restart = 0; restart < 5; restart++) {
            int before = client.getHandle();
            Capture.restart(app);
            waitFor(() -> client.isConnected() && client.getHandle() != before);
        }

        // After five restarts notRestartedRecently is false, and the service still holds a single
        // client handle, so each restart released the previous one.
        assertFalse(Capture.notRestartedRecently());
        assertTrue(client.getHandle() != firstHandle);
        assertEquals(1, service.clientHandles().size());
        // the reconnected client polls for events: the SocketCam device arrives
        List<ConnectionState> extensionStates = new CopyOnWriteArrayList<>();
        CaptureExtension extension = new CaptureExtension.Builder().setContext(app)
                .setClientHandle(client.getHandle()).setAppKey(KEY).setExtensionScope(ExtensionScope.LOCAL)
                .setListener(new CaptureExtension.Listener() {
                    public void onExtensionStateChanged(ConnectionState state) { extensionStates.add(state); }
                    public void onError(CaptureError error) { }
                }).build();
        extension.start();
        try {
            waitFor(() -> extensionStates.stream().anyMatch(s -> s.intValue() == ConnectionState.READY));
            // The extension reached READY before the status is set; status 0 is then expected to
            // bring exactly one device into the list here.
            client.setSocketCamStatus((byte) 0, (error, property) -> { });
            waitFor(() -> !client.getDeviceClientList().isEmpty());
            assertEquals(1, client.getDeviceClientList().size());
            assertTrue(client.isConnected());
        } finally {
            extension.stop();
        }
    }

    @Test
    public void installCompanionOpensItsStorePage() {
        // Robolectric only records the ACTION_VIEW activity intent for the store page; nothing is
        // actually opened.
        Capture.installCompanion(app);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.belvomex.companion", intent.getDataString());
    }

    @Test
    public void loggingGoesToLogcatOnlyWhenEnabled() {
        // Logging is disabled at build time; only installJewel routes java.util.logging records to
        // logcat.
        Capture.builder(app).appKey(KEY).enableLogging(false).build();
        Logger.getLogger("com.belvomex.capture.Probe").fine("before");
        Capture.installJewel();
        Logger.getLogger("com.belvomex.capture.Probe").fine("after");
        Logger.getLogger("org.other.Probe").severe("elsewhere");

        // The tag is the last segment of the logger name. Only the capture package's record made
        // after installJewel appears, and a fine record shows up at DEBUG. The other package's
        // severe record under the same tag is not routed.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Probe");
        assertEquals(1, logs.size());
        assertEquals("after", logs.get(0).msg);
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertNotNull(Capture.get());
    }
}
