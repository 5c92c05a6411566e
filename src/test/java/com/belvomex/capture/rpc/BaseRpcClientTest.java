/*
 * Checks how BaseRpcClient reports a failed openclient. The recorder listener turns each callback
 * into a string, and each test expects exactly one "failure" entry carrying the error code and no
 * "connected" entry. In one test the failure comes from a transport that answers with a JSON-RPC
 * error. In the other it comes from an HTTP path of the CaptureServiceStandIn service, which
 * yields code -32500.
 */
package com.belvomex.capture.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Notification;
import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.rpc.http.HttpRpcTransport;
import com.belvomex.stubs.CaptureServiceStandIn;

import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/** The openclient reply decides between connected and connection failure. */
public class BaseRpcClientTest {

    /** A transport whose service answers openclient with an error. */
    static final class RefusingTransport implements RpcTransport {
        @Override
        public void send(@Nonnull String requestBody, @Nonnull Callback callback) {
            // Copies the request's numeric id into the reply so the client can match it; because
            // the leading pattern is greedy it takes the last "id": in the body, so a body
            // containing "id":4, gives 4.
            String id = requestBody.replaceAll(".*\"id\":(\\d+).*", "$1");
            // The reply is given synchronously inside send, so the listener has already been
            // called when connect returns.
            callback.onResponse("{\"jsonrpc\":\"2.0\",\"id\":" + id
                    + ",\"error\":{\"code\":-32000,\"message\":\"Server busy\"}}");
        }

        @Override
        public void subscribe(@Nonnull RpcPollingRequestGenerator requestGenerator, @Nonnull Listener listener) {
        }

        @Override
        public void unsubscribe() {
        }
    }

    static RpcClient.Listener recorder(List<String> calls) {
        return new RpcClient.Listener() {
            public void onConnectionFailure(RpcError error) { calls.add("failure " + error.getCode()); }
            public void onError(RpcError error) { calls.add("error"); }
            public void onConnected(int handle) { calls.add("connected " + handle); }
            public void onNotification(Notification notification) { calls.add("notification"); }
            public void onDisconnected() { calls.add("disconnected"); }
        };
    }

    @Test
    public void openClientErrorIsAConnectionFailureNotAConnection() {
        List<String> calls = new ArrayList<>();
        // An anonymous subclass with no overrides, built on the refusing transport and the
        // recording listener.
        BaseRpcClient client = new BaseRpcClient(new RefusingTransport(), new BasicRpcFormatter(), recorder(calls)) { };

        client.connect(new AppKey("key", "android:com.example", "developer"));

        // The list holds only the failure with the server's code -32000; nothing is recorded as
        // connected.
        assertEquals(List.of("failure -32000"), calls);
        assertFalse(client.isConnected());
    }

    @Test
    public void anHttpErrorFromTheServiceIsAConnectionFailure() throws Exception {
        CaptureServiceStandIn service = new CaptureServiceStandIn(500).start();
        try {
            List<String> calls = new CopyOnWriteArrayList<>();
            RpcTransport transport = new HttpRpcTransport.Builder()
                    .setEndpoint(new URL("http://localhost:" + CaptureServiceStandIn.PORT + "/capture/v1/none"))
                    .build();
            BaseRpcClient client = new BaseRpcClient(transport, new BasicRpcFormatter(), recorder(calls)) { };

            client.connect(new AppKey("key", "android:com.example", "developer"));
            // The HTTP transport answers on another thread, so this polls every 50 ms for up to
            // 200 tries, about 10 seconds, until a callback arrives.
            for (int tries = 0; tries < 200 && calls.isEmpty(); tries++) {
                Thread.sleep(50);
            }

            // The HTTP failure is reported with code -32500 and is the only callback.
            assertEquals(List.of("failure -32500"), calls);
        } finally {
            service.stop();
        }
    }
}
