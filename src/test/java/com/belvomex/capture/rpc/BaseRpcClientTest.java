package com.belvomex.capture.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Notification;
import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.RpcError;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** The openclient reply decides between connected and connection failure. */
public class BaseRpcClientTest {

    /** A transport whose service answers openclient with an error. */
    static final class RefusingTransport implements RpcTransport {
        @Override
        public void send(@Nonnull String requestBody, @Nonnull Callback callback) {
            String id = requestBody.replaceAll(".*\"id\":(\\d+).*", "$1");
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

    @Test
    public void openClientErrorIsAConnectionFailureNotAConnection() {
        List<String> calls = new ArrayList<>();
        RpcClient.Listener listener = new RpcClient.Listener() {
            public void onConnectionFailure(RpcError error) { calls.add("failure " + error.getCode()); }
            public void onError(RpcError error) { calls.add("error"); }
            public void onConnected(int handle) { calls.add("connected " + handle); }
            public void onNotification(Notification notification) { calls.add("notification"); }
            public void onDisconnected() { calls.add("disconnected"); }
        };
        BaseRpcClient client = new BaseRpcClient(new RefusingTransport(), new BasicRpcFormatter(), listener) { };

        client.connect(new AppKey("key", "android:com.example", "developer"));

        assertEquals(List.of("failure -32000"), calls);
        assertFalse(client.isConnected());
    }
}
