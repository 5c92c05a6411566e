/*
 * Implements a JSON-RPC client that opens a reverse-client session with the SocketCam service and
 * then relays requests from that service to a TroyRpcClientListener. connect sends
 * troyopenreverseclient, and handleResponse takes the returned handle and subscribes this object
 * to the transport as both its notification listener and its polling-request generator. From then
 * on, notifications reach transportReceivedNotification, and getPollingRequest builds
 * troywaitforrequest requests. Device property replies and data events go back to the service as
 * further requests. All request ids come from one shared counter, and disconnect or an
 * INVALID_HANDLE error clear the handle, unsubscribe and notify the listener.
 */
package com.belvomex.capture.socketcam.rpc;

import android.content.Context;
import android.util.Log;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.RpcPollingRequestGenerator;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.capture.rpc.TroyRpcClientListener;
import com.belvomex.capture.rpc.http.HttpRpcTransport;
import com.belvomex.capture.socketcam.utilities.Utilities;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Troy client API, as the transport's notification listener and as the source of its
 * polling requests.
 */
public class SocketCamRpcClient implements TroyRpcClient, RpcTransport.Listener, RpcPollingRequestGenerator {
    public static final String TAG = "SocketCamRpcClient";
    /**
     * Value of the "method" field in a notification that asks the app for a property;
     * transportReceivedNotification forwards it to onGetPropertyRequest.
     */
    private static final String GETPROPERTYREQUEST = "troygetpropertyrequest";
    /**
     * Value of the "method" field in a notification that asks the app to set a property; forwarded
     * to onSetPropertyRequest.
     */
    private static final String SETPROPERTYREQUEST = "troysetpropertyrequest";
    private final RpcFormatter mRpcFormatter;
    private final RpcTransport mRpcTransport;
    private final TroyRpcClientListener mTroyListener;
    private ExtensionScope mExtensionScope;
    /**
     * Capture client handle from the builder; it is sent as "capturehandle" when opening and as
     * the "handle" of getProperty and setProperty, unlike mClientHandle, which carries the
     * reverse-client session.
     */
    private int mCaptureClientHandle;
    /**
     * Shared id source for every outgoing request, polling included; getNextRequestId keeps it odd
     * and within 1..999.
     */
    private int mRequestCounter;
    private WeakReference<Context> mContext;
    /**
     * Handle to the SocketCam client, set from the troyopenreverseclient response.
     */
    private int mClientHandle;
    private int REQID_TROY_WAIT;
    /**
     * Id of the most recent open request; handleResponse acts only on a reply whose id equals it.
     */
    private int REQID_TROY_OPEN;
    private int REQID_TROY_CLOSE;

    private SocketCamRpcClient(RpcFormatter formatter,
                               RpcTransport transport,
                               TroyRpcClientListener listener,
                               int connectedHandle,
                               ExtensionScope scope,
                               WeakReference<Context> context) {
        mRpcFormatter = formatter;
        mRpcTransport = transport;
        mTroyListener = listener;
        mCaptureClientHandle = connectedHandle;
        mExtensionScope = scope;
        // Starting at 1 makes the first id handed out 3, because getNextRequestId increments
        // before returning.
        mRequestCounter = 1;
        mContext = context;
    }

    @Override
    public void transportConnectionFailure() {

    }

    @Override
    public void transportReceivedNotification(String notification) {
        // A notification that does not parse as a JSON-RPC response is dropped without telling the
        // listener.
        RpcResponse response = mRpcFormatter.parseRpcResponse(notification);
        if (response == null) {
            return;
        }
        RpcError troyError = response.getError();
        JSONObject jsonResult = response.getResult();
        // An error takes precedence, so a notification carrying an error is never dispatched as a
        // request.
        if (troyError != null) {
            // a wait timeout is ignored
            if (troyError.getCode() == RpcError.WAIT_TIMEOUT) {
                return;
            }
            // An invalid handle means the service no longer knows this session, so the local state
            // is closed first; the listener then gets onDisconnected followed by onError.
            if (troyError.getCode() == RpcError.INVALID_HANDLE) {
                onTransportClosed();
            }
            Log.e(TAG, "SocketCam: \u2757\ufe0f ERR: " + troyError.getCode());
            mTroyListener.onError(troyError);
        } else if (null != jsonResult) {
            try {
                // A result without a "method" string or a "params" object throws here; the
                // exception is only logged and the request is not answered.
                String method = jsonResult.getString("method");
                JSONObject params = jsonResult.getJSONObject("params");
                switch (method) {
                    case GETPROPERTYREQUEST:
                        mTroyListener.onGetPropertyRequest(params);
                        break;
                    case SETPROPERTYREQUEST:
                        mTroyListener.onSetPropertyRequest(params);
                        break;

                    // Any other method is logged and otherwise ignored.
                    default:
                        Log.d(TAG, "SocketCam: Unkown method");
                }
            } catch (JSONException e) {
                handleJsonError(e);
            }
        }
    }

    @Override
    public void connect(AppKey appKey) {
        Log.d(TAG, "SocketCam: Connect reverse client");
        // The check runs before an id is taken or anything is sent, so a bad key leaves the client
        // untouched.
        if (appKey.isIncomplete()) {
            throw new IllegalArgumentException("Missing appkey");
        }

        // Stored so that handleResponse can tell the open reply apart from other responses.
        REQID_TROY_OPEN = getNextRequestId();

        RpcRequest.Builder requestBuilder = new RpcRequest.Builder();
        RpcRequest request = requestBuilder.setMethod("troyopenreverseclient")
                .setId(REQID_TROY_OPEN)
                .setParams(getConnectionParam(appKey))
                .build();
        String req = mRpcFormatter.renderRpcRequest(request);
        // The reply is handled by handleResponse, which sets the handle and starts polling on
        // success.
        mRpcTransport.send(req, new RpcTransport.Callback() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onError() {
                // A transport failure during connect is reported to the listener as RPC error
                // CONNECTION_ERROR.
                handleConnectionFailure(new RpcError(RpcError.CONNECTION_ERROR));
            }
        });
    }

    @Override
    public boolean isConnected() {
        // A zero handle means no session: it becomes nonzero only from the open reply and is reset
        // by onTransportClosed.
        return mClientHandle != 0;
    }

    @Override
    public void disconnect() {
        Log.d(TAG, "SocketCam: disconnect");
        String troyCloseReq = null;
        // With a session, a "close" request carrying the client handle is sent, and either its
        // reply or a transport error closes the local state. Without a session the state is closed
        // at once, so the listener always gets onDisconnected.
        if (isConnected()) {
            try {
                REQID_TROY_CLOSE = getNextRequestId();
                String jsonStr = "{\"handle\":" + mClientHandle + "}";
                JSONObject json = new JSONObject(jsonStr);
                troyCloseReq = mRpcFormatter.renderRpcRequest(new RpcRequest.Builder().setMethod("close")
                                                                      .setId(REQID_TROY_CLOSE)
                                                                      .setParams(new JsonObjectWrapper(json))
                                                                      .build());
            } catch (JSONException e) {
                handleJsonError(e);
                REQID_TROY_CLOSE = 0;
            }
            mRpcTransport.send(troyCloseReq, new RpcTransport.Callback() {
                @Override
                public void onResponse(String response) {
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

    @Override
    public void getProperty(Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: getProperty() : handle = " + mClientHandle + " property = " + property + " callback = " + callback);
        // Sends the capture client handle, not the reverse-client handle that the log line prints.
        String troyReq = createPropertyRequest("getproperty",
                                               getNextRequestId(),
                                               mCaptureClientHandle,
                                               property);
        // wrap parses the reply and turns a parse or transport failure into a CONNECTION_ERROR
        // response for the caller.
        mRpcTransport.send(troyReq, wrap(callback));
    }

    @Override
    public void setProperty(Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: setProperty() : handle = " + mClientHandle + " property = " + property + " callback = " + callback);
        String troyReq = createPropertyRequest("setproperty",
                                               getNextRequestId(),
                                               mCaptureClientHandle,
                                               property);
        mRpcTransport.send(troyReq, wrap(callback));
    }

    @Override
    public void openDevice(String deviceGUID, RpcRequest.Callback callback) {
    }

    /**
     * Sends troyopendevice with the reverse-client handle and the device guid, type and name. A
     * JSON failure is only logged, and whatever params were set are still sent.
     */
    @Override
    public void openDevice(String guid, int type, String name, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: openDevice");
        Integer requestId = getNextRequestId();
        JSONObject json = new JSONObject();
        try {
            json.put("handle", mClientHandle);
            json.put("guid", guid);
            json.put("type", type);
            json.put("name", name);
        } catch (JSONException e) {
            handleJsonError(e);
        }
        RpcRequest request = new RpcRequest.Builder().setId(requestId)
                .setMethod("troyopendevice")
                .setParams(new JsonObjectWrapper(json))
                .build();

        String troyReq = mRpcFormatter.renderRpcRequest(request);
        mRpcTransport.send(troyReq, wrap(callback));
    }

    @Override
    public void closeDevice(int deviceHandle, RpcRequest.Callback callback) {
        // Uses method troyclose with the device handle, which differs from the "close" request
        // that disconnect sends with the client handle.
        Log.d(TAG, "SocketCam: closeDevice : handle :" + deviceHandle);
        JSONObject json = new JSONObject();
        try {
            json.put("handle", deviceHandle);
        } catch (JSONException e) {
            handleJsonError(e);
        }
        RpcRequest request = new RpcRequest.Builder().setId(getNextRequestId())
                .setMethod("troyclose")
                .setParams(new JsonObjectWrapper(json))
                .build();
        String req = mRpcFormatter.renderRpcRequest(request);
        mRpcTransport.send(req, wrap(callback));
    }

    @Override
    public void getDeviceProperty(int deviceHandle, Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: getDeviceProperty");
        // Answers a forwarded get-property request by sending troygetpropertyresponse as a new
        // request. With a null error the params carry no "error" field.
        sendGetOrSetPropertyResponse("troygetpropertyresponse", deviceHandle, property, null, callback);
    }

    @Override
    public void setDeviceProperty(int deviceHandle, Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: setDeviceProperty");
        // Same path as the get variant, with method troysetpropertyresponse.
        sendGetOrSetPropertyResponse( "troysetpropertyresponse", deviceHandle, property, null, callback);
    }

    @Override
    public void getDeviceProperty(int deviceHandle, Property property, PropertyError error, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: getDeviceProperty return not_supported_error");
        sendGetOrSetPropertyResponse( "troygetpropertyresponse", deviceHandle, property, error, callback);
    }

    @Override
    public void setDeviceProperty(int deviceHandle, Property property, PropertyError error, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: setDeviceProperty return not_supported_error");
        sendGetOrSetPropertyResponse( "troysetpropertyresponse", deviceHandle, property, error, callback);
    }

    /**
     * Sends the event as a troynotifyevent request for the given device handle; the transport
     * reply is only logged by troySendDataResponse.
     */
    public void sendData(int deviceHandle, Event event, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: sendData : troyEvent " + event);
        String req = createTroyDataEvent(deviceHandle, event);
        Log.d(TAG, "SocketCam: sendData : req " + req);
        mRpcTransport.send(req, troySendDataResponse(callback));
    }

    /**
     * Shared by all four device property replies; the method name alone decides which reply the
     * service receives.
     */
    private void sendGetOrSetPropertyResponse( String method, int deviceHandle, Property property, PropertyError error, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: sendGetOrSetPropertyResponse : method = " + method);
        String req = createTroyPropertyRequest(method, getNextRequestId(), deviceHandle, property, error);
        mRpcTransport.send(req, troyGetSetResponse(callback));
    }

    /**
     * Params are {handle, property, error?}, where "error" appears only when an error is given.
     */
    private String createTroyPropertyRequest(String method,
                                             int requestId,
                                             int deviceHandle,
                                             Property property,
                                             PropertyError error) {
        JSONObject json = new JSONObject();
        try {
            json.put("handle", deviceHandle);
            json.put("property", property.toJsonObject());
            if (error != null) {
                json.put("error", error.toJsonObject());
            }
        } catch (JSONException e) {
            handleJsonError(e);
        }
        RpcRequest request = new RpcRequest.Builder().setId(requestId)
                .setMethod(method)
                .setParams(new JsonObjectWrapper(json))
                .build();
        return mRpcFormatter.renderRpcRequest(request);
    }

    /**
     * Params are {handle, event}, and each call takes a fresh id from the shared counter.
     */
    private String createTroyDataEvent(int deviceHandle, Event troyEvent) {
        Log.d(TAG, "SocketCam: createTroyDataEvent");
        JSONObject json = new JSONObject();
        try {
            json.put("handle", deviceHandle);
            json.put("event", troyEvent.toJsonObject());
        } catch (JSONException e) {
            handleJsonError(e);
        }
        RpcRequest request = new RpcRequest.Builder().setId(getNextRequestId())
                .setMethod("troynotifyevent")
                .setParams(new JsonObjectWrapper(json))
                .build();
        return mRpcFormatter.renderRpcRequest(request);
    }

    /**
     * Ids stay odd: 1 becomes 3, 997 becomes 999, and 999 plus 2 gives 1001, which is above 999
     * and resets to 1. So the values repeat after 500 requests.
     */
    private int getNextRequestId() {
        mRequestCounter += 2;
        if (mRequestCounter > 999) {
            mRequestCounter = 1;
        }
        return mRequestCounter;
    }

    /**
     * Used for failures while opening the session; these reach onConnectionFailure, not onError.
     */
    private void handleConnectionFailure(RpcError error) {
        Log.d(TAG, "SocketCam: handleConnectionFailure : error code : " +error.getCode() + " message : " + error.getMessage());
        mTroyListener.onConnectionFailure(error);
    }

    private void handleJsonError(JSONException e) {
        Log.e(TAG, "SocketCam: JSONException", e);
    }

    @Override
    public String getPollingRequest() {
        RpcRequest.Builder requestBuilder = new RpcRequest.Builder();
        String troyWaitReq = null;
        try {
            String params = "{\"handle\":" + mClientHandle + "}";
            JSONObject jsonParams = new JSONObject(params);
            RpcRequest request = requestBuilder.setId(getNextRequestId())
                    .setMethod("troywaitforrequest")
                    .setParams(new JsonObjectWrapper(jsonParams))
                    .build();
            troyWaitReq = mRpcFormatter.renderRpcRequest(request);
        } catch (JSONException e) {
            handleJsonError(e);
        }

        return troyWaitReq;
    }

    private void handleResponse(String rawResponse) {
        Log.d(TAG, "SocketCam: handleResponse : " + rawResponse);
        // A null reply is ignored without reporting a failure.
        if (rawResponse == null) {
            return;
        }
        RpcResponse response = mRpcFormatter.parseRpcResponse(rawResponse);
        // A reply that is no JSON-RPC response fails the open like a transport error.
        if (response == null) {
            handleConnectionFailure(new RpcError(RpcError.CONNECTION_ERROR));
            return;
        }
        // Only the open reply is acted on here, and its id is read as an Integer.
        if (REQID_TROY_OPEN == (Integer) response.getId()) {
            JSONObject connectionResult = response.getResult();
            Log.d(TAG, "SocketCam: open troy response : result " + connectionResult);

            // A result means the open succeeded; otherwise the error field is used.
            if (connectionResult != null) {
                // optInt gives 0 when "handle" is absent, and isConnected treats 0 as no session.
                mClientHandle = connectionResult.optInt("handle");
                Log.d(TAG, "SocketCam: wrap : set up troy wait");
                // Subscribing comes after the handle is stored, because each polling request
                // embeds mClientHandle.
                mRpcTransport.subscribe(this, this);
                Log.d(TAG, "SocketCam: call listener");
                mTroyListener.onConnected(mClientHandle);
            } else {
                RpcError connectionError = response.getError();
                Log.e(TAG, "SocketCam: Unable to open Capture client. Caused by error code = "
                        + connectionError.getCode()
                        + " message = " + connectionError.getMessage());
                // Error code -93 is rethrown as an IllegalArgumentException carrying the service
                // message, so onConnectionFailure is not called for it.
                if (connectionError.getCode() == -93) {
                    Log.e(TAG, "SocketCam: App key does not match the one from portal");
                    throw new IllegalArgumentException(connectionError.getMessage());
                }
                // Every other open error goes to the listener as a connection failure.
                handleConnectionFailure(connectionError);
            }
        }
    }

    /**
     * Clears the handle first so isConnected is false, then stops polling and notifies the
     * listener. Both disconnect and the INVALID_HANDLE path end here.
     */
    private void onTransportClosed() {
        Log.d(TAG, "SocketCam: onTransportClosed");
        mClientHandle = 0;
        mRpcTransport.unsubscribe();
        mTroyListener.onDisconnected();
    }

    /**
     * Starts from the app key JSON and adds the capture handle, scope, listened property ids, SDK
     * version and SDK token. The Context is read through the weak reference at this point. Any
     * exception is only logged, and the params built so far are still sent.
     */
    private JsonObject getConnectionParam(AppKey appKey) {
        Log.d(TAG, "SocketCam: getConnectionParam");
        JSONObject json = appKey.toJsonObject();
        try {
            json.put("capturehandle", mCaptureClientHandle);
            json.put("scope", mExtensionScope);
            json.put("propertyIDs", new JSONArray(getPropertyIDList()));
            json.put("sdkversion", Utilities.getSdkVersion(mContext.get()));
            json.put("sdktoken", Utilities.getSdkToken(mContext.get()));
        } catch (JSONException e) {
            handleJsonError(e);
        } catch (Exception e) {
            Log.e(TAG, "SocketCam: Exception creating connection param", e);
        }
        Log.d(TAG, "SocketCam: params : " + json);
        return new JsonObjectWrapper(json);
    }

    /**
     * The open request subscribes to SOCKETCAM_STATUS and nothing else.
     */
    private ArrayList<Integer> getPropertyIDList() {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(Property.SOCKETCAM_STATUS);
        return ids;
    }


    /**
     * Adapts the raw transport callback to the caller's RpcRequest callback, so the caller always
     * receives an RpcResponse, either parsed or holding CONNECTION_ERROR.
     */
    private RpcTransport.Callback wrap(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String response) {
                // A response that does not parse is treated as a transport error.
                RpcResponse scResponse = mRpcFormatter.parseRpcResponse(response);
                if (scResponse == null) {
                    // An unparsable reply goes through the same path as a transport failure.
                    onError();
                    return;
                }
                Log.d(TAG, "SocketCam: wrap : onResponse : " + scResponse.toJsonString());
                callback.onResponse(scResponse);
            }

            @Override
            public void onError() {
                // Transport failures reach the caller as a response carrying CONNECTION_ERROR, not as
                // an exception.
                RpcError error = new RpcError(RpcError.CONNECTION_ERROR);
                callback.onResponse(new RpcResponse.Builder().setError(error).build());
            }
        };
    }

    /**
     * Used for property replies sent to the service; the transport outcome is only logged.
     */
    private RpcTransport.Callback troyGetSetResponse(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "SocketCam: troyGetSetResponse success");
            }

            @Override
            public void onError() {
                Log.e(TAG, "SocketCam: troyGetSetResponse error");
            }
        };
    }

    /**
     * Used for troynotifyevent; the transport outcome is only logged.
     */
    private RpcTransport.Callback troySendDataResponse(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "SocketCam: send data success");
            }

            @Override
            public void onError() {
                Log.e(TAG, "SocketCam: send data error");
            }
        };
    }

    /**
     * Params are {handle, property}. A JSON failure here is not logged, and the request is sent
     * with whatever params were set.
     */
    private String createPropertyRequest(String method, int requestId, int troyHandle, Property property) {
        JSONObject json = new JSONObject();
        try {
            json.put("handle", troyHandle);
            json.put("property", property.toJsonObject());
        } catch (JSONException e) {
        }
        RpcRequest request = new RpcRequest.Builder().setId(requestId)
                .setMethod(method)
                .setParams(new JsonObjectWrapper(json))
                .build();
        return mRpcFormatter.renderRpcRequest(request);
    }

    /**
     * Collects the constructor arguments; every setter returns the builder so calls can be
     * chained.
     */
    public static class Builder {
        private HttpRpcTransport mTransport;
        private RpcFormatter mFormatter;
        private TroyRpcClientListener mListener;
        private int mCaptureClientHandle;
        private ExtensionScope mExtensionScope;
        private WeakReference<Context> mContext;

        public Builder setTransport(HttpRpcTransport transport) {
            mTransport = transport;
            return this;
        }

        public Builder setFormatter(RpcFormatter formatter) {
            mFormatter = formatter;
            return this;
        }

        public Builder setListener(TroyRpcClientListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setCaptureClientHandle(int handle) {
            mCaptureClientHandle = handle;
            return this;
        }

        public Builder setExtensionScope(ExtensionScope scope) {
            mExtensionScope = scope;
            return this;
        }

        public Builder setContext(WeakReference<Context> context) {
            mContext = context;
            return this;
        }

        /**
         * Only the formatter and transport get defaults: BasicRpcFormatter and a default
         * HttpRpcTransport. The listener, scope and context stay null if unset, and the capture
         * handle stays 0.
         */
        public SocketCamRpcClient build() {
            if (mFormatter == null) {
                mFormatter = new BasicRpcFormatter();
            }
            if (mTransport == null) {
                mTransport = new HttpRpcTransport.Builder().build();
            }
            return new SocketCamRpcClient(mFormatter,
                                          mTransport,
                                          mListener,
                                          mCaptureClientHandle,
                                          mExtensionScope,
                                          mContext);
        }
    }
}
