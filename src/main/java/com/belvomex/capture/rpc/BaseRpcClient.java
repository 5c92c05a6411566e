package com.belvomex.capture.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.utils.StringUtils;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BaseRpcClient} implements all API for an RPC client
 * communicating through a given {@link RpcTransport}.
 * The BaseRpcClient class is actually a client manager, it manages connection to the Capture engine through a transport,
 * processes the capture notifications, the service errors and connection errors,
 * passing them appropriately through its {@link Listener}.
 * The RPC client provides the methods to interact with the Capture service such as
 * to open/close a device, to read or write a capture property.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public abstract class BaseRpcClient implements RpcClient, RpcTransport.Listener, RpcPollingRequestGenerator {

    // All fields are assigned inside transport callbacks as well as on the caller's thread, and
    // this class does no locking of its own.
    private static final Logger log = Logger.getLogger(BaseRpcClient.class.getName());

    private final RpcClient.Listener listener;
    private final RpcTransport transport;
    private final RpcFormatter formatter;

    /**
     * Internal counter used to generate request ids. Ids are even values from 2 to 998.
     */
    private int requestCounter;
    // Ids of the last "openclient", "close" and "waitforcaptureevent" requests. Only REQID_OPEN is
    // compared against a response id in this class.
    private int REQID_OPEN;
    private int REQID_CLOSE;
    private int REQID_WAIT;

    // The handle returned by Capture service. Cannot be known before the service responds,
    // as such retrieved from the "openclient" response.
    private int handle;
    // The client handle, copied from handle once the "openclient" response is received.
    // A non-zero value means the client is connected.
    private int clientHandle;

    /**
     * Generate the next request id to be sent to the service. It cycles through even values from 2 to 998.
     *
     * @return the next request id
     */
    private int getNextRequestId() {
        // The counter starts at 2, so the first id handed out is 4. From 998 the next step gives
        // 1000, which is above 999, so the id wraps to 2. The sequence is therefore 4, 6, …, 998,
        // 2, 4, … and ids repeat every 499 requests.
        requestCounter += 2;
        if (requestCounter > 999) {
            requestCounter = 2;
        }
        return requestCounter;
    }

    /**
     * Create a client for the given transport and formatter. The listener will receive the service events
     * as they are made available from Capture engine.
     *
     * @param formatter   the formatter
     * @param listener    the listener
     * @param transport   the transport
     */
    protected BaseRpcClient(RpcTransport transport, RpcFormatter formatter, RpcClient.Listener listener) {
        this.listener = listener;
        this.transport = transport;
        this.formatter = formatter;
        requestCounter = 2;
    }

    /**
     * Create an RPC request for openClient request and send through the transport to Capture engine.
     * on receiving the openClient response, subscribe to the transport using the handle received in response.
     * If the connection failed, calls the listener#onConnectionFailure() method with an RPC error as parameter;
     * otherwise the listener#onConnected() method is then called.
     * <p>
     * The appKey argument is required to initiate the connection with Capture engine and is generated
     * from the developer portal.
     * <p>
     *
     * @param appKey a valid appkey
     * @throws IllegalArgumentException if appKey is incomplete or rejected by the service.
     */
    @Override
    public void connect(AppKey appKey) {
        log.fine("connect() called with: appKey = [" + appKey + "]");

        // The incomplete-key check comes before any id is taken or anything is sent, so a missing
        // appkey fails fast on the caller's thread rather than in a callback.
        if (appKey.isIncomplete()) {
            log.severe("\ud83d\ude2f\n****************************************************************************\n******************       __  ____             __    __    ******************\n******************      / / / / /_     ____  / /_  / /    ******************\n******************     / / / / __ \\   / __ \\/ __ \\/ /     ******************\n******************    / /_/ / / / /  / /_/ / / / /_/      ******************\n******************    \\____/_/ /_/   \\____/_/ /_(_)       ******************\n****************************************************************************\n*                                                                          *\n* Action required!                                                         *\n*                                                                          *\n* The Capture client needs a valid appkey to connect to the service.       *\n* Please visit https://portal.example/appkey to generate an appkey         *\n* for your app.                                                            *\n*                                                                          *\n*                              End of message                              *\n****************************************************************************");
            throw new IllegalArgumentException("Missing appkey");
        }

        // The id is kept in a field so the asynchronous response can be matched to this request
        // below.
        REQID_OPEN = getNextRequestId();

        RpcRequest request = new RpcRequest.Builder()
                .setMethod("openclient")
                .setId(REQID_OPEN)
                .setParams(appKey)
                .build();

        // Everything after this call runs in the transport's callback, so connect() returns before
        // the outcome is known.
        transport.send(formatter.renderRpcRequest(request), new RpcTransport.Callback() {
            @SneakyThrows
            @Override
            public void onResponse(@Nonnull String body) {
                RpcResponse response = formatter.parseRpcResponse(body);
                // This cast assumes the parsed id is an Integer. A response without an id unboxes
                // null here and throws, and @SneakyThrows rethrows it out of the callback.
                if (response != null && REQID_OPEN == (Integer) response.getId()) {
                    log.fine(String.format("Received REQID_OPEN = %d response", REQID_OPEN));
                    if (response.getResult() != null) {
                        // The service is returning a result
                        JSONObject result = response.getResult();
                        // optInt yields 0 when "handle" is absent, and 0 is the value
                        // isConnected() treats as not connected.
                        handle = result.optInt("handle");
                        // Subscribing only after the handle is stored lets polling requests built
                        // by getPollingRequest carry the service's handle.
                        transport.subscribe(BaseRpcClient.this, BaseRpcClient.this);
                        clientHandle = handle; // set the client handle to the current handle value to track the connected state
                        listener.onConnected(clientHandle);
                    } else {
                        // The service returned an error
                        RpcError error = response.getError();
                        log.severe(StringUtils.format("Unable to open Capture client. Caused by error %d: %s",
                                error.getCode(), error.getMessage()));
                        // This error code is the one that gets the appkey diagnostics and an
                        // IllegalArgumentException thrown from the callback. All other error codes
                        // go to connectionFailure instead.
                        if (error.getCode() == -93) {
                            log.severe("\ud83d\ude2f\n::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n:::::::::::::::::::::::::::::::              :::::::::::::::::::::::::::::::\n:::::::::::::::::::::::::::::::  Attention!  :::::::::::::::::::::::::::::::\n::::::::::::::::::::::::::::::: ^^^^^^^^^^^^ :::::::::::::::::::::::::::::::\n::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n");
                            log.severe("Please make sure the following matches your appkey from the developer portal:");
                            // render the JSON appKey with two spaces indentation
                            log.severe(StringUtils.format("%s", appKey.toJsonObject().toString(2)));

                            // An appId without ':' gets an extra hint about the
                            // "<platform>:<applicationId>" form.
                            if (!appKey.getAppId().contains(":")) {
                                log.severe("Is your appId missing its platform prefix? The value should match the\npattern \"<platform>:<applicationId>\"");
                            }

                            throw new IllegalArgumentException(error.getMessage());
                        }

                        connectionFailure(error);
                    }
                }
            }

            @Override
            public void onError() {
                // CONNECTION_ERROR is the error code this class uses for every transport-level failure,
                // both here and in wrap() and transportConnectionFailure().
                connectionFailure(new RpcError(RpcError.CONNECTION_ERROR));
            }
        });
    }

    /**
     * Close the client connection with Capture engine and notify the listener.
     */
    @SneakyThrows
    @Override
    public void disconnect() {
        log.fine("disconnect() called");
        // When not connected, no "close" is sent, but the listener is still told it is
        // disconnected.
        if (isConnected()) {
            REQID_CLOSE = getNextRequestId();

            RpcRequest request = new RpcRequest.Builder()
                    .setMethod("close")
                    .setId(REQID_CLOSE)
                    .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + handle + "}")))
                    .build();

            // The response body is ignored: success and transport error both end in the same local
            // teardown.
            transport.send(formatter.renderRpcRequest(request), new RpcTransport.Callback() {
                @Override
                public void onResponse(@Nonnull String body) {
                    onTransportClosed();
                }

                @Override
                public void onError() {
                    onTransportClosed();
                }
            });
        } else {
            onTransportClosed();
        }
    }

    // This clears the connected state before unsubscribing and notifying, so isConnected() is
    // already false inside onDisconnected().
    private void onTransportClosed() {
        log.fine("onTransportClosed() called");
        // clientHandle acts as a flag: if set to 0 it means "not connected"
        clientHandle = 0;
        transport.unsubscribe();
        listener.onDisconnected();
    }

    @Override
    public void getProperty(Property property, RpcRequest.Callback callback) {
        log.fine("getProperty() called with: property = [" + property + "], callback = [" + callback +
                "]");

        // This passes the client handle, so client-level properties go through the same
        // "getproperty" path as device properties.
        getDeviceProperty(clientHandle, property, callback);
    }

    @Override
    public void setProperty(Property property, RpcRequest.Callback callback) {
        log.fine("setProperty() called with: property = [" + property + "], callback = [" + callback + "]");

        setDeviceProperty(clientHandle, property, callback);
    }

    @Override
    public void openDevice(String guid, RpcRequest.Callback callback) {
        log.fine("openDevice() called with: guid = [" + guid + "], callback = [" + callback + "]");

        Integer newId = getNextRequestId();

        JSONObject params = new JSONObject();
        try {
            params.put("handle", clientHandle);
            params.put("guid", guid);
        } catch (JSONException ignore) {
            // ignore
        }

        RpcRequest request = new RpcRequest.Builder()
                .setId(newId)
                .setMethod("opendevice")
                .setParams(new JsonObjectWrapper(params))
                .build();

        // The device handle comes back in the response passed to the callback. It is not stored in
        // this client.
        transport.send(formatter.renderRpcRequest(request), wrap(callback));
    }

    // The handle parameter shadows the handle field. This closes whatever handle the caller passes
    // in.
    @Override
    public void closeDevice(int handle, RpcRequest.Callback callback) {
        log.fine("closeDevice() called with: handle = [" + handle + "], callback = [" + callback + "]");

        JSONObject params = new JSONObject();
        try {
            params.put("handle", handle);
        } catch (JSONException ignore) {
            // ignore
        }

        RpcRequest request = new RpcRequest.Builder()
                .setId(getNextRequestId())
                .setMethod("close")
                .setParams(new JsonObjectWrapper(params))
                .build();

        transport.send(formatter.renderRpcRequest(request), wrap(callback));
    }

    @Override
    public void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
        log.fine("getDeviceProperty() called with: handle = [" + handle + "], property = [" + property + "], " +
                "callback = [" + callback + "]");

        String request = createPropertyRequest("getproperty", getNextRequestId(), handle, property);

        transport.send(request, wrap(callback));
    }

    // Does nothing in this client.
    @Override
    public void getDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback) {

    }

    @Override
    public void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
        log.fine("setDeviceProperty() called with: handle = [" + handle + "], property = [" + property + "], " +
                "callback = [" + callback + "]");

        String request = createPropertyRequest("setproperty", getNextRequestId(), handle, property);
        transport.send(request, wrap(callback));
    }

    // Does nothing in this client.
    @Override
    public void setDeviceProperty(int handle, Property property, PropertyError error,
                                  RpcRequest.Callback callback) {

    }

    @Override
    public boolean isConnected() {
        return clientHandle != 0;
    }

    // Called when a notification is received from the transport
    @SneakyThrows
    @Override
    public void transportReceivedNotification(String notificationBody) {
        log.finest("transportReceivedNotification() called with: notificationBody = [" + notificationBody + "]");
        RpcResponse response = formatter.parseRpcResponse(notificationBody);
        if (response == null) {
            return;
        }

        RpcError error = response.getError();
        JSONObject result = response.getResult();

        if (error != null) {
            // A wait timeout is not reported
            if (error.getCode() == RpcError.WAIT_TIMEOUT) {
                return;
            }

            log.severe("ERR: " + error);
            listener.onError(error);
        } else if (result != null) {
            log.fine("Notification received from transport");
            // getInt and getJSONObject throw when a key is missing. @SneakyThrows lets that escape
            // this method unchecked.
            Notification notification = Notification.create(
                    result.getInt("handle"),
                    Event.valueOf(result.getJSONObject("event")));
            listener.onNotification(notification);
        }
    }

    @Override
    public void transportConnectionFailure() {
        log.fine("transportConnectionFailure() called");
        connectionFailure(new RpcError(RpcError.CONNECTION_ERROR));
    }

    private void connectionFailure(RpcError error) {
        listener.onConnectionFailure(error);
    }

    // Shared by getproperty and setproperty. It builds params {"handle": h, "property": {...}} and
    // returns the rendered text ready to send.
    private String createPropertyRequest(String method, int id, int handle, Property property) {

        JSONObject params = new JSONObject();
        try {
            params.put("handle", handle);
            params.put("property", property.toJsonObject());
        } catch (JSONException ignore) {
            // ignore
        }

        RpcRequest request = new RpcRequest.Builder()
                .setId(id)
                .setMethod(method)
                .setParams(new JsonObjectWrapper(params))
                .build();

        return formatter.renderRpcRequest(request);
    }

    // This adapts a transport callback to a request callback. Transport errors become a response
    // carrying only an RpcError(CONNECTION_ERROR), so callers see a single callback path.
    private RpcTransport.Callback wrap(final RpcRequest.Callback callback) {

        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String body) {
                RpcResponse response = formatter.parseRpcResponse(body);
                // A body that is no JSON-RPC response is treated as a transport error.
                if (response == null) {
                    onError();
                    return;
                }
                log.finer(response.toJsonString());
                callback.onResponse(response);
            }

            @Override
            public void onError() {
                RpcError error = new RpcError(RpcError.CONNECTION_ERROR);
                callback.onResponse(new RpcResponse.Builder().setError(error).build());
            }
        };
    }

    // The polling request is rebuilt on each call, so every wait request gets a fresh id.
    @SneakyThrows
    @Override
    public String getPollingRequest() {
        REQID_WAIT = getNextRequestId();

        RpcRequest request = new RpcRequest.Builder()
                .setId(REQID_WAIT)
                .setMethod("waitforcaptureevent")
                .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + handle + "}")))
                .build();

        return formatter.renderRpcRequest(request);
    }
}
