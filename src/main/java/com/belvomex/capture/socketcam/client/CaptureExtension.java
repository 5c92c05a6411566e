package com.belvomex.capture.socketcam.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.client.Configuration;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.socketcam.utilities.DataSourceSharedPreference;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.SocketCamDevice;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A single instance is kept in mInstance by Builder. It starts and stops a ReverseClient in
 * response to connection-state broadcasts, and caches data source states per device name, backed
 * by DataSourceSharedPreference.
 */
public class CaptureExtension implements ReverseClientListener {
    public static final String TAG = "CaptureExtension";
    private static final String KEY_APPKEY = "com.belvomex.capture.APP_KEY";
    private static final String KEY_DEV_ID = "com.belvomex.capture.DEVELOPER_ID";


    private WeakReference<Context> mContextWeakRef;
    private Configuration mConfiguration;
    private Listener mListener;
    private ExtensionScope mExtensionScope;
    private int mClientHandle;
    private CustomViewListener mCustomViewListener;
    private ReverseClient mReverseClient;

    private boolean isStarted = false;
    private static CaptureExtension mInstance;

    /**
     * Keys are device names. Inner keys are data source ids as decimal strings, and the values are
     * their statuses.
     */
    Map<String, HashMap<String, Integer>> deviceDataSourceMap = new HashMap<>();

    private CaptureExtension(WeakReference<Context> context, Configuration configuration,
                             int clientHandle, ExtensionScope scope,
                             Listener listener, CustomViewListener customViewListener) {
        mContextWeakRef = context;
        mConfiguration = configuration;
        mClientHandle = clientHandle;
        mExtensionScope = scope;
        mListener = listener;
        mCustomViewListener = customViewListener;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvomex.capture.android.INTENT_CAPTURE_CONNECTION_STATE");
        ConnectionStateReceiver connectionStateReceiver = new ConnectionStateReceiver();
        // From API 33 an exported flag can be passed; RECEIVER_EXPORTED lets the state broadcast
        // come from another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.get().registerReceiver(connectionStateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.get().registerReceiver(connectionStateReceiver, intentFilter);
        }
    }

    /**
     * Reconnects only while start() is in effect. The new handle makes start() build a fresh
     * ReverseClient when it differs from the current one.
     */
    private void restart(int clientHandle) {
        Log.d(TAG, "SocketCam: restart : isStarted = " + isStarted + " mClientHandle = " + mClientHandle);
        if (isStarted) {
            mClientHandle = clientHandle;
            start();
        }
    }

    /***
     * Creates and starts a new reverse client to connect with capture.
     */
    public void start() {
        // Set before the early return so that restart() works even when the existing client is
        // reused.
        isStarted = true;
        Log.d(TAG, "SocketCam: start : creating reverse client : client handle = " + mClientHandle);
        // if a reverse client already exists for this client handle, keep using it
        if (mReverseClient != null && mReverseClient.getClientHandle() == mClientHandle) {
            Log.d(TAG, "SocketCam: start : use existing mReverseClient");
            return;
        }
        // creates and connects a reverse client
        mReverseClient = new ReverseClient(mContextWeakRef, mConfiguration, mClientHandle,
                mExtensionScope, mCustomViewListener);
        mReverseClient.setListener(this);
        mReverseClient.connect();
    }

    /**
     * Leaves isStarted untouched, so a later CONNECTED broadcast can reconnect.
     */
    private void disconnectReverseClient() {
        Log.d(TAG, "SocketCam: stop");
        if (mReverseClient == null) return;
        mReverseClient.disconnect();
        mReverseClient = null;
    }

    /***
     * Disconnects the reverse client running in this extension.
     */
    public void stop() {
        // Cleared so that connection broadcasts no longer restart the client.
        isStarted = false;
        disconnectReverseClient();
    }

    /***
     * Retrieves the single instance of the CaptureExtension
     *
     * @return A created CaptureExtension or null if none was created previously
     */
    public static CaptureExtension getInstance() {
        if (mInstance == null)
            Log.e(TAG, "CaptureExtension instance is null");
        return mInstance;
    }

    @Override
    public boolean setDataSourceStatus(int dataSourceId, int status, int deviceHandle) {
        updateDataSourceStatus(dataSourceId, status, getDeviceName(deviceHandle));
        return true;
    }

    @Override
    public int getDataSourceStatus(int dataSourceId, int deviceHandle) {
        HashMap<String, Integer> dataSourceStates = getDataSourceStates(getDeviceName(deviceHandle));
        // An id that has never been set reads as 1.
        if (dataSourceStates.containsKey(String.valueOf(dataSourceId))) {
            return dataSourceStates.get(String.valueOf(dataSourceId));
        } else {
            return 1;
        }
    }

    public HashMap<String, Integer> getDataSourceStates(int requestId, int deviceHandle) {
        return getDataSourceStates(getDeviceName(deviceHandle));
    }

    /**
     * Read-through cache: the first lookup for a device loads from preferences. The returned map
     * is the cached instance, so changes to it alter the cache.
     */
    private HashMap<String, Integer> getDataSourceStates(String deviceName) {
        if (deviceDataSourceMap.get(deviceName) != null)
            return deviceDataSourceMap.get(deviceName);

        // read from shared pref
        HashMap<String, Integer> dataSourceStates = new DataSourceSharedPreference(mContextWeakRef.get())
                .get(deviceName, new HashMap<>());
        deviceDataSourceMap.put(deviceName, dataSourceStates);
        return dataSourceStates;
    }

    private void updateDataSourceStatus(int dataSourceId, int dataSourceStatus, String deviceName) {
        HashMap<String, Integer> dataSourceStates = getDataSourceStates(deviceName);
        // The whole map for the device is persisted after each change.
        dataSourceStates.put(String.valueOf(dataSourceId), dataSourceStatus);
        new DataSourceSharedPreference(mContextWeakRef.get()).set(deviceName, dataSourceStates);
    }

    /**
     * Needs mReverseClient to be set, which means between start() and a disconnect. An unknown
     * handle throws Error rather than an Exception.
     */
    private String getDeviceName(int deviceHandle) {
        SocketCamDevice mSocketCamDevice = mReverseClient.getSocketCamDevice(deviceHandle);
        if (mSocketCamDevice == null) {
            throw new Error("Not registered device handle");
        }
        return mSocketCamDevice.getDeviceName();
    }

    @Override
    public void onConnectionStateChange(ConnectionState newState) {
        if (mListener == null) return;
        mListener.onExtensionStateChanged(newState);
    }

    @Override
    public void onError(CaptureError error) {
        if (mListener == null) return;
        mListener.onError(error);
    }

    @Override
    public HashMap<String, Integer> getDataSourceStates(int deviceHandle) {
        return getDataSourceStates(getDeviceName(deviceHandle));
    }


    public interface Listener {
        /**
         * Gets called whenever the extension technical state changes
         *
         * @param state the new state
         */
        void onExtensionStateChanged(ConnectionState state);

        /**
         * Gets called when an error occurs
         *
         * @param exception the communication error
         */
        void onError(CaptureError exception);
    }

    public interface CustomViewListener {
        /**
         * This listener is invoked when there is a request to render a custom view
         *
         * @param viewId id of the view
         */
        void onViewReady(int viewId);
    }

    /***
     * Builder class for creating an instance of CaptureExtension
     */
    public static class Builder {
        private WeakReference<Context> mContextWeakRef;
        private int mClientHandle;
        private ExtensionScope mExtensionScope;
        private AppKey mAppKey;
        private Listener mListener;
        private CustomViewListener mCustomViewListener;

        public Builder() {

        }

        /***
         * Sets the application context for this extension.
         *
         * @param context Application context required to obtain a reference to system services
         * @return self
         */
        public Builder setContext(Context context) {
            mContextWeakRef = new WeakReference<>(context);
            return this;
        }

        /***
         * Sets the client handle required to connect to Capture. The client handle is a result of
         *     opening Capture.
         *
         *     @param clientHandle is value that is received while opening communication with a
         *     Capture client.
         *
         * @return self
         */
        public Builder setClientHandle(int clientHandle) {
            mClientHandle = clientHandle;
            return this;
        }

        /**
         * This method sets extension scope.
         *
         * @param scope the extension scope
         * @return self
         */
        public Builder setExtensionScope(ExtensionScope scope) {
            mExtensionScope = scope;
            return this;
        }

        /**
         * Use this method to create and pass an AppKey object as a parameter.
         *
         * @param appKey the AppKey to use
         * @return self
         */
        public Builder setAppKey(AppKey appKey) {
            mAppKey = appKey;
            return this;
        }

        /***
         * Sets the listener interested in extension state changes and errors
         *
         * @param listener to communication results
         * @return self
         */
        public Builder setListener(Listener listener) {
            mListener = listener;
            return this;
        }

        /***
         * Sets the listener when a custom view is about to render
         *
         * @param listener to custom user interface
         * @return self
         */
        public Builder setCustomViewListener(CustomViewListener listener) {
            mCustomViewListener = listener;
            return this;
        }

        /**
         * Returns the CaptureExtension instance.
         *
         * @return CaptureExtension object, or null after an error was reported to the listener
         */
        public CaptureExtension build() {
            // A missing requirement is reported to the listener, and build returns null; with no
            // listener, it throws instead.
            if (mContextWeakRef == null) {
                if (mListener == null) {
                    throw new RuntimeException("Context is required while building CaptureExtension");
                }
                CaptureError captureError = new CaptureError(-589,
                        "Context is required while building CaptureExtension");
                mListener.onError(captureError);
                return null;
            }
            // 0 is the int default, so it counts as a client handle that was never set.
            if (mClientHandle == 0) {
                if (mListener == null) {
                    throw new RuntimeException("Invalid client handle. Client handle is available as a result of opening Capture");
                }
                CaptureError captureError = new CaptureError(-590,
                        "Invalid client handle. Client handle is available as a result of opening Capture");
                mListener.onError(captureError);
                return null;
            }
            // For the same handle, the existing instance is returned with only the context
            // replaced; the listener, scope and app key from this builder are ignored.
            if (mInstance != null && mInstance.mClientHandle == mClientHandle) {
                Log.w(TAG, "Returning the existing instance of CaptureExtension");
                mInstance.mContextWeakRef = mContextWeakRef;
                return mInstance;
            }
            Configuration configuration = new Configuration();
            // The application context is used for the configuration so an Activity is not held
            // there.
            Context context = mContextWeakRef.get().getApplicationContext();
            // Without an explicit AppKey, the key is built from manifest meta-data. Missing
            // entries become "", and the app id is "android:" plus the package name, for example
            // "android:com.example.app".
            if (mAppKey == null) {
                String packageName = context.getPackageName();
                ApplicationInfo appInfo;
                try {
                    appInfo = context.getPackageManager().
                            getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new RuntimeException(e);
                }
                Bundle bundle = appInfo.metaData;
                String appKey = bundle.getString(KEY_APPKEY, "");
                String devId = bundle.getString(KEY_DEV_ID, "");
                String appId = String.format("android:%s", packageName);
                if (appId != null && devId != null && appKey != null) {
                    mAppKey = new AppKey(appKey, appId, devId);
                } else {
                    throw new RuntimeException("Appkey parameters are missing from meta data while building CaptureExtension");
                }
            }
            configuration.appKey(mAppKey);
            configuration.setContext(context);
            // A different handle replaces the singleton.
            mInstance = new CaptureExtension(mContextWeakRef, configuration, mClientHandle,
                    mExtensionScope, mListener, mCustomViewListener);
            return mInstance;
        }
    }


    /*======================= Broadcast receiver for Capture connection state =======================*/

    public static class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0. Statuses other than DISCONNECTED and CONNECTED are
            // ignored.
            int status = intent.getIntExtra("EXTRA_STATUS", 0);
            int clientHandle = intent.getIntExtra("EXTRA_CLIENT_HANDLE", 0);

            Log.d(TAG, "ConnectionStateReceiver onReceive : status = " + status);

            if (status == ConnectionState.DISCONNECTED) {
                // Only disconnects; isStarted stays set so that CONNECTED can reconnect with the
                // handle it carries.
                CaptureExtension.getInstance().disconnectReverseClient();
            } else if (status == ConnectionState.CONNECTED) {
                CaptureExtension.getInstance().restart(clientHandle);
            }
        }
    }
}
