package com.belvomex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvomex.capture.client.CaptureClient;
import com.belvomex.stubs.CaptureServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
        System.out.println("1. Capture service stand-in listening on localhost:" + CaptureServiceStandIn.PORT);
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void run() throws Exception {
        ExampleApplication app = (ExampleApplication) org.robolectric.RuntimeEnvironment.getApplication();
        CaptureClient client = app.client;
        System.out.println("2. Application built the Capture client: connected = " + client.isConnected());

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        waitFor(client::isConnected);
        waitFor(() -> !activity.received.isEmpty());
        System.out.println("3. Activity in the foreground: connected = " + client.isConnected()
                + ", client handle = " + client.getHandle() + ", events received = " + activity.received);

        AtomicReference<String> version = new AtomicReference<>();
        client.getCaptureVersion((error, property) -> version.set(error != null ? error.toString()
                : property.getVersion().major + "." + property.getVersion().middle + "." + property.getVersion().minor
                + " build " + property.getVersion().build));
        waitFor(() -> version.get() != null);
        System.out.println("4. getCaptureVersion: " + version.get());

        controller.pause().stop();
        waitFor(() -> !client.isConnected());
        System.out.println("5. Activity in the background: connected = " + client.isConnected()
                + ", clients open in the service = " + service.clientHandles().size());
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
