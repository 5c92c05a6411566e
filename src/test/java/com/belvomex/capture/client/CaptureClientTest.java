/*
 * Builds a CaptureClient from a Configuration without the facade or any activity, and connects it
 * to a CaptureServiceStandIn started for each test. The tests check the state sequence, a property
 * round trip, the error for an unsupported property, and disconnection. They also check that a
 * Configuration without an app key is refused synchronously.
 */
package com.belvomex.capture.client;

import static com.belvomex.example.RunExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.stubs.CaptureServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** A CaptureClient created and connected directly, without the Capture facade. */
@RunWith(RobolectricTestRunner.class)
public class CaptureClientTest {
    private CaptureServiceStandIn service;

    @Before
    public void setUp() throws Exception {
        service = new CaptureServiceStandIn(500).start();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void connectsSetsAndGetsClientPropertiesAndDisconnects() throws Exception {
        List<ConnectionState> states = new CopyOnWriteArrayList<>();
        CaptureClient client = new CaptureClient(new Configuration()
                .appKey(new AppKey("key", "android:com.example", "developer")));
        // states::add receives every state; the first two must be CONNECTING and then CONNECTED.
        client.connect(states::add);
        waitFor(client::isConnected);
        assertEquals(ConnectionState.CONNECTING, states.get(0).intValue());
        assertEquals(ConnectionState.CONNECTED, states.get(1).intValue());

        AtomicReference<Property> stored = new AtomicReference<>();
        int id = Property.DATA_CONFIRMATION_MODE;
        // The get is sent from inside the set's callback, so it runs only after the service has
        // answered the set; the value 2 comes back as a Byte.
        client.setProperty(Property.create(id, (byte) 2), (error, property) ->
                client.getProperty(Property.create(id), (e, p) -> stored.set(p)));
        waitFor(() -> stored.get() != null);
        assertEquals(Byte.valueOf((byte) 2), stored.get().byte_);

        AtomicReference<CaptureError> unknown = new AtomicReference<>();
        // The service answers MONITOR_MODE with error code -15 instead of a property.
        client.getProperty(Property.create(Property.MONITOR_MODE), (e, p) -> unknown.set(e));
        waitFor(() -> unknown.get() != null);
        assertEquals(-15, unknown.get().getCode());

        client.disconnect();
        // Both the client flag and a final DISCONNECTED state must hold before the service's
        // handle list is checked.
        waitFor(() -> !client.isConnected() && states.get(states.size() - 1).intValue() == ConnectionState.DISCONNECTED);
        assertFalse(client.isConnected());
        assertTrue(service.clientHandles().isEmpty());
    }

    @Test
    public void incompleteAppKeyIsRefusedBeforeAnythingIsSent() {
        CaptureClient client = new CaptureClient(new Configuration());

        // connect throws on the calling thread before any request is sent, so the service records
        // no client handle.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> client.connect(state -> { }));
        assertEquals("Missing appkey", e.getMessage());
        assertTrue(service.clientHandles().isEmpty());
    }
}
