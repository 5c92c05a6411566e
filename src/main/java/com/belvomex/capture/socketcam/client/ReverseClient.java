/*
 * Bridges a remote capture service and the phone-camera scanning engines. An RPC client connects
 * with the configured app key, retrying connection errors with growing delays, and every state
 * change is pushed to a ReverseClientListener. Once ready, each available engine is opened as a
 * device on the server and kept in a handle-keyed map. Incoming property requests go to that
 * device or, for unknown handles, to the client-level SocketCam status property, and replies
 * return over RPC. Decoded or canceled scans from the engines are sent back as events. setListener
 * must be called before connect, because every state change dereferences the listener.
 */
package com.belvomex.capture.socketcam.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.Configuration;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.client.PropertyCallbackAdapter;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.TroyRpcClientListener;
import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.belvomex.capture.socketcam.engine.CaptureEngineC860;
import com.belvomex.capture.socketcam.engine.CaptureEngineListener;
import com.belvomex.capture.socketcam.rpc.SocketCamRpcClient;
import com.belvomex.capture.socketcam.rpc.TroyRpcClient;
import com.belvomex.capture.socketcam.utilities.CaptureSharedPreferences;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.capture.troy.SocketCamDevice;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ReverseClient implements TroyRpcClientListener, CaptureEngineListener {

    public static final String TAG = ReverseClient.class.getSimpleName();

    // Package name that canSupportC860 looks up to decide whether the C860 engine is created.
    private static final String COMPANION_APP_ID = "com.belvomex.companion";
    private static final String PREVIEW_APP_ID = "com.belvomex.tools.capturepreview.debug";

    // Built once in the constructor with SocketCamRpcClient's builder; the casts in sendData and
    // sendDataCanceled rely on that.
    private final TroyRpcClient mRpcClient;
    // Reassigned on every transition; isConnected reads it to gate the property methods and
    // openDevice.
    private ConnectionState mConnectionState;
    // Set just before a disconnect is started so that the DISCONNECTED notification can carry it;
    // onDisconnected clears it afterwards.
    private CaptureError mReasonForDisconnection;
    // Maps server-assigned device handles to opened engine devices. openDevice responses fill it
    // and closeDevice responses empty it, and incoming property requests are routed by looking a
    // handle up here.
    private final Map<Integer, SocketCamDevice> mSocketCamDeviceList;
    // Always holds the C820 engine, and holds the C860 engine only when the companion app is new
    // enough; openDevice sends one open request per entry.
    private HashMap<CaptureEngineType, CaptureEngine> mEngineList;


    private int mHandle; // to remove
    private int mMaxRetries;
    // Counts connection tries since the last connect. Retries happen while it is at most
    // mMaxRetries, which gives up to mMaxRetries + 1 tries in all.
    private int mConnectionAttempts;
    private final Configuration mConfiguration;
    private ReverseClientListener mReverseClientListener;
    private WeakReference<Context> mContextWeakRef;
    private int mClientHandle;

    // Registered in connect and unregistered in disconnect. On the upgrade-time broadcast it sends
    // a license property whose value embeds the current epoch milliseconds, and it only logs the
    // outcome.
    private BroadcastReceiver SocketcamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Setting Socketcam upgrade time");
            Property property = Property.create(-2141913085, "SocketCamLicense=upgrade_time:" + System.currentTimeMillis());
            mRpcClient.setProperty(property, new PropertyCallbackAdapter(new PropertyCallback() {
                @Override
                public void onComplete(CaptureError error, Property property) {
                    if (error != null)
                        Log.d(TAG, "Setting upgrade time failed with error code " + error.getCode());
                    else
                        Log.d(TAG, "Upgrade time set successfully!");

                }
            }));
        }
    };

    // The context must still be reachable here, because canSupportC860 reads the package manager
    // through it; the custom-view listener is handed only to the engines.
    public ReverseClient(final WeakReference<Context> context,
                         final Configuration configuration, final int clientHandle,
                         final ExtensionScope scope,
                         final CaptureExtension.CustomViewListener listener) {
        mClientHandle = clientHandle;
        mContextWeakRef = context;
        mConfiguration = configuration;
        mConnectionState = new ConnectionState();
        // The client handle and extension scope are passed through to the RPC client, and this
        // object receives its callbacks.
        mRpcClient = new SocketCamRpcClient.Builder().setCaptureClientHandle(clientHandle)
                .setExtensionScope(scope)
                .setContext(mContextWeakRef)
                .setListener(this)
                .build();
        mSocketCamDeviceList = new HashMap<>();
        mEngineList = new HashMap<>();
        mEngineList.put(CaptureEngineType.C820, CaptureEngineC820.createInstance(mContextWeakRef, this, listener));
        if (canSupportC860())
            mEngineList.put(CaptureEngineType.C860, CaptureEngineC860.createInstance(mContextWeakRef, this, listener));
    }

    // Must be called before connect; with no listener set, the first state change throws.
    public void setListener(ReverseClientListener listener) {
        Log.d(TAG, "SocketCam: setListener");
        mReverseClientListener = listener;
    }

    // Connects without retries: one attempt, and a connection error goes straight to disconnect.
    public void connect() {
        Log.d(TAG, "SocketCam: connect ");
        connect(0);
    }

    // Resets the attempt counter before the first try, so the retry delays start from 100 ms. With
    // maxRetries 2, failures wait 100 ms and then 200 ms, giving three tries in all.
    public void connect(final int maxRetries) {
        Log.d(TAG, "SocketCam: connect : maxRetries = " + maxRetries);

        mMaxRetries = maxRetries;
        // connecting
        updateConnectionState(ConnectionState.CONNECTING);
        mConnectionAttempts = 0;
        establishRpcConnection();
        // Failures to register the receiver are swallowed, so connecting does not depend on it.
        try {
            IntentFilter mSocketcamFilter = new IntentFilter("com.belvomex.capture.android.ACTION_SOCKETCAM_UPGRADE_TIME");
            LocalBroadcastManager.getInstance(mContextWeakRef.get()).registerReceiver(SocketcamReceiver, mSocketcamFilter);

        } catch (Exception e) {
            // do nothing
        }
    }

    // When connected, the reason is recorded and the RPC client is told to close, leaving the
    // DISCONNECTED report to onDisconnected. Otherwise onDisconnected is called directly, so a
    // reason already set by onConnectionFailure still reaches the listener. Unregistering the
    // receiver is attempted in both cases, with failures ignored.
    public void disconnect() {
        Log.d(TAG, "SocketCam: disconnect() called : client isconnected : " + mRpcClient.isConnected());

        if (mRpcClient.isConnected()) {
            mReasonForDisconnection = new CaptureError(-588, "Capture client is closed");
            // disconnecting
            updateConnectionState(ConnectionState.DISCONNECTING, mReasonForDisconnection);

            mRpcClient.disconnect();

        } else {
            onDisconnected();
        }
        try {
            LocalBroadcastManager.getInstance(mContextWeakRef.get()).unregisterReceiver(SocketcamReceiver);
        } catch (Exception e) {
            // do nothing
        }
    }

    // Only the SocketCam status property is handled, and while not connected the method returns
    // without ever calling the callback. On success the callback gets a property carrying just the
    // id, not the value. Any exception, such as unboxing a null byte_ in updateSocketCam, is
    // reported as error -33 together with the original property.
    public void setProperty(final Property property, final PropertyCallback callback) {
        if (!isConnected()) return;
        Log.d(TAG, "SocketCam: setProperty : property = " + property.id);
        CaptureError error;
        try {
            switch (property.id) {

                // SocketCam status property
                case Property.SOCKETCAM_STATUS:
                    error = updateSocketCam(property.byte_);
                    break;

                default:
                    error = new CaptureError(-15, "Property not supported");
                    break;
            }
            callback.onComplete(error, Property.create(property.id));

        } catch (Exception e) {
            Log.e(TAG, "SocketCam: setSocketCamStatus : unknown status", e);
            e.printStackTrace();
            callback.onComplete(new CaptureError(-33, e.getMessage()), property);
        }
    }

    // Follows the same routing as setProperty: the status is read from shared preferences and
    // returned as a byte property, and other ids are echoed back with error -15. No callback is
    // made while disconnected.
    public void getProperty(final Property property, final PropertyCallback callback) {
        if (!isConnected()) return;
        Log.d(TAG, "SocketCam: getProperty : property = " + property.id);
        CaptureError error = null;
        Property result = property;
        switch (property.id) {

            // SocketCam status property
            case Property.SOCKETCAM_STATUS:
                result = Property.create(Property.SOCKETCAM_STATUS, Byte.valueOf(getSocketCamStatus()));
                break;

            default:
                error = new CaptureError(-15, "Property not supported");
                break;
        }
        callback.onComplete(error, result);
    }

    @Override
    public void onConnected(int handle) {
        Log.d(TAG, "SocketCam: onConnected");
        /*
            TODO : remove - once we remove support for troy code
         */
        mHandle = handle;
        // Pushing the counter past mMaxRetries stops any later connection error from retrying.
        mConnectionAttempts = mMaxRetries + 1;

        /*
            we have a connected event but we still need to obtain the connected state from the
            server so we can determine whether the server has been close (unplugged) or not.
         */
        updateConnectionState(ConnectionState.CONNECTED);
        // openDevice checks isConnected and the stored status, so it runs after these updates and
        // opens nothing unless the status is 0.
        updateConnectionState(ConnectionState.READY);
        openDevice();
    }

    @Override
    public void onNotification(Notification notification) {
        Log.d(TAG, "SocketCam: onNotification");
    }

    // A handle that matches an opened device is served by that device. Any other handle is treated
    // as a client-level request and answered through onGetPropertyResponse or
    // onGetPropertyFailedResponse. Malformed JSON is only logged and gets no reply.
    @Override
    public void onGetPropertyRequest(JSONObject json) {
        Log.d(TAG, "SocketCam: onGetPropertyRequest");
        try {
            final int handle = json.getInt("handle");
            final Property property = Property.valueOf(json.getJSONObject("property"));
            SocketCamDevice socketCamDevice = mSocketCamDeviceList.get(handle);
            Log.d(TAG, "onComplete : handle = " + handle + " socketCamDevice : " + socketCamDevice);
            if (socketCamDevice != null) {
                socketCamDevice.getProperty(property);
            } else {

                getProperty(property, new PropertyCallback() {
                    @Override
                    public void onComplete(CaptureError e, Property property) {
                        Log.d(TAG, "onComplete : error : " + e);
                        if (e == null) {
                            ReverseClient.this.onGetPropertyResponse(handle, property);
                        } else {
                            onGetPropertyFailedResponse(handle, property, Convert.toPropertyError(e));
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Mirrors onGetPropertyRequest for writes, replying with onSetPropertyResponse or
    // onSetPropertyFailedResponse for handles that have no device.
    @Override
    public void onSetPropertyRequest(JSONObject json) {
        Log.d(TAG, "SocketCam: onPropertyRequest");
        try {
            final int handle = json.getInt("handle");
            final Property property = Property.valueOf(json.getJSONObject("property"));
            SocketCamDevice socketCamDevice = mSocketCamDeviceList.get(handle);
            if (socketCamDevice != null) {
                socketCamDevice.setProperty(property);
            } else {
                setProperty(property, new PropertyCallback() {
                    @Override
                    public void onComplete(CaptureError e, Property property) {
                        if (e == null) {
                            onSetPropertyResponse(handle, property);
                        } else {
                            onSetPropertyFailedResponse(handle, property, Convert.toPropertyError(e));
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(RpcError error) {
        mReverseClientListener.onError(new CaptureError(error));
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "SocketCam: onDisconnected");

        // even if this is an unexpected disconnection, the disconnection process is the same
        updateConnectionState(ConnectionState.DISCONNECTED, mReasonForDisconnection);

        // reset the reasonsForDisconnection
        mReasonForDisconnection = null;
    }

    @Override
    public void onConnectionFailure(RpcError error) {
        Log.d(TAG, "SocketCam: onConnectionFailure");
        // Only RPC connection errors are retried. Any other error, or running out of retries,
        // records the error as the reason and goes through disconnect.
        if (error.getCode() == RpcError.CONNECTION_ERROR && retryRpcConnection()) return;
        mReasonForDisconnection = new CaptureError(error);
        disconnect();
    }

    private void establishRpcConnection() {
        Log.d(TAG, "SocketCam: establishRpcConnection");
        // Counted before the connect call so that retryRpcConnection sees how many tries have
        // already been made.
        mConnectionAttempts = mConnectionAttempts + 1;
        mRpcClient.connect(mConfiguration.getAppKey());
    }

    private boolean retryRpcConnection() {
        try {
            if (mConnectionAttempts <= mMaxRetries) {
                // Linear back-off: the n-th retry waits 100 * n ms. Thread.sleep blocks whichever
                // thread delivered the failure.
                int delay = 100 * mConnectionAttempts;
                Log.d(TAG, "SocketCam: Retrying connection after " + delay + " millisecond delay");
                Thread.sleep(delay);
                establishRpcConnection();
                return true;
            }
            Log.d(TAG, "SocketCam: Not retrying connection");
            if (mConnectionAttempts >= mMaxRetries) {
                Log.d(TAG, "SocketCam: Still unable to connect after " + mMaxRetries + " retries");
            }
            return false;
        } catch (InterruptedException e) {
            return false;
        }
    }

    // The three overloads funnel into the ConnectionState one, which stores the new state and
    // notifies the listener.
    private void updateConnectionState(final int state) {
        updateConnectionState(mConnectionState.transitionTo(state));
    }

    private void updateConnectionState(final int state, final CaptureError reason) {
        Log.d(TAG, "SocketCam: updateConnectionState : error = " + reason);

        // Without a reason the plain transition is used, so a null reason is never passed on.
        if (reason != null) {
            updateConnectionState(mConnectionState.transitionTo(state, reason));
        } else {
            updateConnectionState(mConnectionState.transitionTo(state));
        }
    }

    private void updateConnectionState(final ConnectionState connectionState) {
        Log.d(TAG, "SocketCam: notifyConnectionStateListener : connectionState = " + connectionState.intValue());
        mConnectionState = connectionState;
        mReverseClientListener.onConnectionStateChange(mConnectionState);
    }

    private boolean isConnected() {
        return mConnectionState.isConnected();
    }

    // Reads the stored status and defaults to 1 when none was saved, so devices stay closed until
    // the status is set to 0.
    private byte getSocketCamStatus() {
        CaptureSharedPreferences preferences = new CaptureSharedPreferences(mContextWeakRef.get());
        byte socketCamStatus = preferences.get(CaptureSharedPreferences.KEY_SOCKET_CAM_STATUS, (byte) 1);
        Log.d(TAG, "SocketCam: getSocketCamStatus : socketCamStatus = " + socketCamStatus);
        return socketCamStatus;
    }

    // Accepts 0 to 3 and folds 3 into 1. The stored default of -1 differs from every valid value,
    // so the first call always stores and acts, while repeating the stored value returns null with
    // no side effects. A status of 0 opens devices, and 1 or 2 closes them. Example: with 0
    // stored, a request of 3 becomes 1, is saved, and closeDevice runs.
    private CaptureError updateSocketCam(Byte status) {
        Log.d(TAG, "SocketCam: updateSocketCam : status = " + status);
        CaptureError error  = null;
        if (status < 0 || status > 3) {
            return new CaptureError(-18, "Invalid parameter. SocketCamStatus should be from 1 to 4");
        }
        if (status == 3)
            status = (byte) 1;
        CaptureSharedPreferences preferences = new CaptureSharedPreferences(mContextWeakRef.get());
        byte socketCamStatus = preferences.get(CaptureSharedPreferences.KEY_SOCKET_CAM_STATUS, (byte) -1);
        if (socketCamStatus == status) {
            return null;
        }
        // Saved before openDevice runs, because openDevice rereads the status and proceeds only
        // when it is 0.
        preferences.set(CaptureSharedPreferences.KEY_SOCKET_CAM_STATUS, status.byteValue());
        switch (status) {
            case 0:
                openDevice();
                break;
            case 1:
            case 2:
                closeDevice();
                break;
            default:
                error = new CaptureError(-15, "Property not supported");
                break;
        }
        return error;
    }

    // Returns false when the companion package is missing or its version code is not above the
    // threshold. The context is dereferenced without a null check, so it must be live.
    private boolean canSupportC860() {
        boolean isSupported = false;
        PackageManager packageManager = mContextWeakRef.get().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(COMPANION_APP_ID, 0);
            isSupported = packageInfo.versionCode > 3010032 ? true : false;

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "SocketCam: Companion Package NOT found");
        }

        Log.d(TAG, "SocketCam: canSupportC860 : " + isSupported);
        return isSupported;
    }

    // -------------------------------------------------------------------------

    public void openDevice() {
        // check capture state
        if (!isConnected()) return;
        // check socketcam status
        if (getSocketCamStatus() != 0)
            return;

        // Returns early unless connected and the status is 0. Each engine in mEngineList gets a
        // fresh random GUID and an open request. Only a response with a result adds the device
        // under the server's handle; an error response is just logged. Calling this again sends
        // new open requests with new GUIDs.
        for (CaptureEngineType engineType : CaptureEngineType.values()) {
            final String guid = UUID.randomUUID().toString();
            final CaptureEngine engine = mEngineList.get(engineType);
            if (engine != null) {
                mRpcClient.openDevice(guid, engine.getDeviceType(),
                        engine.getDeviceFriendlyName(), new RpcRequest.Callback() {
                            @Override
                            public void onResponse(RpcResponse response) {
                                JSONObject result = response.getResult();
                                if (result != null) {
                                    Log.d(TAG, "SocketCam:  open device is successful");
                                    try {
                                        int handle = result.getInt("handle");
                                        Device device = new Device(engine.getDeviceType(), guid, engine.getDeviceFriendlyName());
                                        SocketCamDevice socketCamDevice = new SocketCamDevice(handle, device, engine);
                                        mSocketCamDeviceList.put(handle, socketCamDevice);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    RpcError error = response.getError();
                                    if (error != null) {
                                        Log.e(TAG, "SocketCam: error opening  device : error " + error.getCode());
                                    }
                                }
                            }
                        });
            }
        }
    }

    // Sends one close request per opened device. Entries leave the map only when each response
    // arrives, whatever it contains, so until then the map still lists devices that are being
    // closed.
    private void closeDevice() {
        if (mSocketCamDeviceList != null && !mSocketCamDeviceList.isEmpty()) {
            final Collection<SocketCamDevice> socketCamDeviceList = mSocketCamDeviceList.values();
            Iterator<SocketCamDevice> iterator = socketCamDeviceList.iterator();
            while (iterator.hasNext()) {
                final SocketCamDevice device = iterator.next();
                mRpcClient.closeDevice(device.getHandle(), new RpcRequest.Callback() {
                    @Override
                    public void onResponse(RpcResponse response) {
                        Log.d(TAG, "SocketCam: closeDevice : done");
                        mSocketCamDeviceList.remove(device.getHandle());
                    }
                });
            }
        }
    }

    public int getClientHandle() {
        return mClientHandle;
    }

    // Replies to the server's set request with a property that holds only the id, not the value.
    @Override
    public void onSetPropertyResponse(int deviceHandle, Property property) {
        Property testProperty = Property.create(property.id);
        mRpcClient.setDeviceProperty(deviceHandle, testProperty, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
            }
        });
    }

    @Override
    public void onGetPropertyResponse(int deviceHandle, Property property) {
        Log.d(TAG, "onGetPropertyResponse : handle = " + deviceHandle + " mRpcClient = " + mRpcClient);
        mRpcClient.getDeviceProperty(deviceHandle, property, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
            }
        });
    }

    // The failed variants send the original property together with the converted error.
    @Override
    public void onSetPropertyFailedResponse(int deviceHandle, Property property, PropertyError error) {
        mRpcClient.setDeviceProperty(deviceHandle, property, error, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
            }
        });
    }

    @Override
    public void onGetPropertyFailedResponse(int deviceHandle, Property property, PropertyError error) {
        mRpcClient.getDeviceProperty(deviceHandle, property, error, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
            }
        });
    }

    public SocketCamDevice getSocketCamDevice(int handle) {
        return mSocketCamDeviceList.get(handle);
    }

    // Wraps the scanned bytes and their data type in a decoded-data event and sends it for the
    // device handle; the response is ignored.
    @Override
    public void sendData(final int deviceHandle, final byte[] data, final int socketcamDataType) {
        Log.d(TAG, "SocketCam: sendData : handle = " + deviceHandle);
        // decoded data event
        Event event = Event.create(5, DecodedData.create(socketcamDataType, data));
        Log.d(TAG, "SocketCam: sendData : Event = " + event.toJsonObject());
        SocketCamRpcClient socketCamRpcClient = (SocketCamRpcClient) mRpcClient;
        socketCamRpcClient.sendData(deviceHandle, event, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
            }
        });

    }

    @Override
    public void sendDataCanceled(final int deviceHandle) {
        Log.d(TAG, "SocketCam: sendData : handle = " + deviceHandle);
        // decoded data event carrying the "canceled" result
        Event event = Event.create(5, DecodedData.create(-91L));
        Log.d(TAG, "SocketCam: sendData : troyEvent = " + event.toJsonObject());
        SocketCamRpcClient socketCamRpcClient = (SocketCamRpcClient) mRpcClient;
        socketCamRpcClient.sendData(deviceHandle, event, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
            }
        });

    }

    // Both data-source calls are forwarded unchanged to the ReverseClientListener, which must be
    // set.
    @Override
    public boolean setDataSourceStatus(int handle, int trigger, int status) {
        return mReverseClientListener.setDataSourceStatus(handle, trigger, status);
    }

    @Override
    public HashMap<String, Integer> getDataSourceStates(int handle) {
        return mReverseClientListener.getDataSourceStates(handle);
    }
}
