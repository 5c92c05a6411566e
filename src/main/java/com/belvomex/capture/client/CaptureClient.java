/*
 * Connects an application to a device capture service over RPC, choosing once at construction
 * between an RPC client loaded by reflection from an embedded core library and an HttpRpcClient.
 * connect starts an attempt that can retry with a growing delay, tracked by connectionAttempts and
 * maxRetries. RPC callbacks then arrive on this object as RpcClient.Listener, drive the
 * ConnectionState transitions and report each new state to the connection callback. Notifications
 * are routed by event id to DeviceClient objects held in deviceClientList and looked up by
 * notification handle. Device state changes come back through DeviceClient.StateListener and are
 * forwarded to the registered Listener or DiscoveryListener.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.rpc.RpcClient;
import com.belvomex.capture.rpc.http.HttpRpcClient;
import com.belvomex.capture.types.DeviceType;
import com.belvomex.capture.types.DiscoveredDevice;
import com.belvomex.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * This class serves as the main entry point for the Capture API.
 *
 * Scanner or card reader connect/disconnection events, and data received by devices are reported asynchronously using a listener architecture.
 *
 * Developers are advised to use this class to initialize, configure, and manage communications with underlying devices.
 */
public final class CaptureClient implements RpcClient.Listener, DeviceClient.StateListener {
    private static final Logger log = Logger.getLogger(CaptureClient.class.getName());
    private final Configuration.Final config;
    private final RpcClient rpcClient;
    /**
     * Holds the DeviceClient objects added on device arrival. Events are dispatched to them by
     * notification handle, the list is emptied on disconnect, and it is filtered to open devices
     * for getDeviceClientList.
     */
    private final DeviceClientList deviceClientList;
    /**
     * Replaced rather than changed in place: transitionTo yields a new state, which
     * notifyConnectionStateListener stores here.
     */
    private ConnectionState connectionState;
    private ConnectionCallback connectionStateListener;
    private DiscoveryListener discoveryListener;
    private Listener listener;
    /**
     * Client handle taken from onConnected and reset to 0 in onDisconnected.
     */
    private int mHandle;
    /**
     * Counts attempts since the last connect call, the first one included; onConnected sets it
     * past maxRetries.
     */
    private int connectionAttempts;
    private int maxRetries;
    /**
     * Set by onConnectionFailure and passed with the DISCONNECTING and DISCONNECTED states, then
     * cleared once DISCONNECTED has been reported.
     */
    private CaptureError reasonForDisconnection;
    /**
     * Set as a side effect of newDefaultRpcClient while the constructor runs.
     */
    private boolean usingEmbeddedCapture;
    /**
     * Limit on SerialPorts resets in onError; restartListenerCounter counts the resets tried so
     * far, and once the two are equal the error is reported through the connection state instead.
     */
    private int restartListenerCount = 2;
    private int restartListenerCounter = 0;

    /**
     * Creates a new CaptureClient using the specified configuration.
     */
    public CaptureClient(Configuration configuration) {
        log.fine("CaptureClient() called with: configuration = [" + configuration + "]");
        // makeFinal copies the appKey, logLevels and context references, so calling the
        // Configuration's setters later does not affect this client.
        this.config = configuration.makeFinal();
        // Must follow the config assignment because newDefaultRpcClient reads config.context; it
        // also registers this client as RPC listener before the remaining fields are set.
        this.rpcClient = newDefaultRpcClient();
        this.deviceClientList = new DeviceClientList();
        this.connectionState = new ConnectionState();
        configureLogging(config.logLevels);
    }

    /**
     * Creates a new CaptureClient using the specified application key.
     */
    public CaptureClient(AppKey appKey) {
        this(new Configuration().appKey(appKey));
    }

    /**
     * Prefers the embedded RPC client and falls back to HttpRpcClient. The embedded path is taken
     * only when a context is configured, both embedded classes load, and the manager reports no
     * companion installed. Any caught reflection exception, including the IllegalAccessException
     * thrown on purpose below, leads to the HTTP client.
     */
    public RpcClient newDefaultRpcClient() {
        log.fine("create newDefaultRpcClient");
        try {

            if (config.context == null) {
                log.warning("Embedded Capture needs the app context. Use CaptureClient(config) constructor with context set in the config.");
                // Thrown on purpose so the matching catch routes to the HTTP fallback.
                throw new IllegalAccessException("Context is null. Use default Client");
            }
            Class<?> embeddedCaptureClass = Class.forName("com.belvomex.capture.embeddedcapturecore.EmbeddedCaptureManager");
            Method isCompanionAppInstalledMethod = embeddedCaptureClass.getMethod("isCompanionInstalled", Object.class);
            Object manager = embeddedCaptureClass.getDeclaredConstructor().newInstance();
            // The reflective call returns a boxed Boolean that the cast unboxes; an installed
            // companion also diverts to the HTTP client.
            if ((boolean) isCompanionAppInstalledMethod.invoke(manager, config.context)) {
                log.fine("Throwing new IllegalAccessException for companion");
                throw new IllegalAccessException("Companion is installed. Use Companion");
            }
            Class<?>[] argTypes = {Object.class, RpcClient.Listener.class};
            Method createRpcClientMethod = Class.forName("com.belvomex.capture.embeddedcapturecore.RpcClientFactory").getMethod("CreateRpcClient", argTypes);
            // The factory method is static, so invoke gets a null receiver; this client is passed
            // in as the RPC listener.
            RpcClient rpcClient = (RpcClient) createRpcClientMethod.invoke(null, config.context, this);
            this.usingEmbeddedCapture = true;
            log.info("Using Embedded Service");
            return rpcClient;
        } catch (ClassNotFoundException classNotFoundException) {
            log.fine("ClassNotFoundException : use Companion");
        } catch (IllegalAccessException e) {
            log.fine("IllegalAccessException : use Companion");
        } catch (InvocationTargetException e) {
            log.fine("InvocationTargetException : use Companion");
        } catch (InstantiationException e) {
            log.fine("InstantiationException : use Companion");
        } catch (NoSuchMethodException e) {
            log.fine("NoSuchMethodException : use Companion");
        }
        log.info("Using the Companion Service");
        this.usingEmbeddedCapture = false;
        RpcClient rpcClient = new HttpRpcClient.Builder().setListener(this).build();
        return rpcClient;
    }

    public boolean isUsingEmbeddedCapture() {
        return usingEmbeddedCapture;
    }

    /**
     * Attempts to connect to the Capture API. If the first connection attempt fails, a connection FAILED notification will be sent to the specified callback.
     *
     * @param connectionCallback the call back which will be called with the results of the connection attempt.
     */
    public void connect(ConnectionCallback connectionCallback) {
        // With zero retries the first attempt sets connectionAttempts to 1, and
        // retryRpcConnection's test 1 <= 0 fails, so the first connection error is final.
        connect(0, connectionCallback);
    }

    /**
     * Attempts to connect to the Capture API, retrying up to the specified number of times. A connection FAILED notification will be sent to the specified callback only if connection could not be established after all the attempts.
     *
     * @param maxRetries number of times to retry if connection fails
     * @param callback   the listener to be notified of connection events
     */
    public void connect(int maxRetries, ConnectionCallback callback) {
        log.fine("connect() called with: maxRetries = [" + maxRetries + "], callback = [" + callback + "]");
        this.maxRetries = maxRetries;
        this.connectionStateListener = callback;
        // CONNECTING is reported before the first attempt, and the counter is reset so attempts
        // from an earlier connect are not carried over.
        updateConnectionState(ConnectionState.CONNECTING);
        connectionAttempts = 0;
        establishRpcConnection();
    }

    /**
     * Disconnects from the Capture API.
     */
    public void disconnect() {
        log.fine("disconnect() called");
        // When the RPC link is already down, onDisconnected runs directly so device clients are
        // cleared and DISCONNECTED is still reported. Otherwise the state stops at DISCONNECTING
        // here, and DISCONNECTED follows only when onDisconnected is called.
        if (rpcClient.isConnected()) {
            updateConnectionState(ConnectionState.DISCONNECTING, reasonForDisconnection);
            rpcClient.disconnect();
        } else {
            onDisconnected();
        }
    }

    /**
     * Sets a listener to be notified of events associated by the client.
     *
     * @param listener the listener
     */
    public void setListener(Listener listener) {
        log.fine("setListener() called with: listener = [" + listener + "]");
        this.listener = listener;
    }

    public void setDiscoveryListener(DiscoveryListener discoveryListener) {
        this.discoveryListener = discoveryListener;
    }

    /**
     * @return the app context set in the configuration for this client.
     */
    public Object getContext() {
        log.fine("getConfiguration : " + config);
        return this.config.context;
    }

    @Override
    public String toString() {
        return "client handle= " + getHandle() + " ";
    }

    @Override
    public void onConnected(int handle) {
        log.fine("onConnected() called");
        // Moves the counter past maxRetries so retryRpcConnection will not retry a later
        // connection failure.
        connectionAttempts = maxRetries + 1;
        mHandle = handle;

        updateConnectionState(ConnectionState.CONNECTED);
    }

    /**
     * SneakyThrows lets any checked exception raised while handling an event propagate without a
     * throws clause.
     */
    @Override
    @SneakyThrows
    public void onNotification(Notification notification) {

        log.fine("onNotification() called with: notification = [" + notification + "]");
        // The notification handle selects the DeviceClient in deviceClientList for the
        // device-specific cases below.
        int handle = notification.handle;

        Event event = notification.event;

        // Notifications that carry no event are ignored.
        if (event == null) {
            return;
        }

        // Event ids are matched as raw integers; ids not listed fall to the default and are
        // dropped.
        switch (event.getId()) {
            case 1:
                handleDeviceArrival(event);
                break;
            case 2:
                // Removes the device that sent the event from the client list.
                deviceClientList.remove(event.device);
                break;
            case 5: {
                // The device client handles the event first; the decoded data is then wrapped with
                // that client and handed to the listener.
                DeviceClient deviceClientData = deviceClientList.get(handle);
                deviceClientData.dispatch(event);
                DataEvent dataEvent = new DataEvent(deviceClientData, event.getDecodedData());
                listener.onData(dataEvent);
                break;
            }
            case 6: {
                DeviceClient battery = this.deviceClientList.get(handle);
                battery.dispatch(event);
                break;
            }
            case 7: {
                DeviceClient bateryLevelDeviceClient = deviceClientList.get(handle);
                bateryLevelDeviceClient.dispatch(event);
                break;
            }
            case 8: {
                DeviceClient batteryInfo = deviceClientList.get(handle);
                batteryInfo.dispatch(event);
                break;
            }
            case 9: {
                // This id moves the connection to READY and notifies the connection callback.
                updateConnectionState(ConnectionState.READY);
                break;
            }
            case 10: {
                DeviceClient deviceOwnershipDeviceClient = deviceClientList.get(handle);
                // The event string is passed to the device client as its ownership value.
                deviceOwnershipDeviceClient.updateOwnership(event.getString());
                break;
            }
            case 11: {
                // The DeviceClient built here is not added to deviceClientList; only the arrival
                // case adds one.
                new DeviceClient(event.device, rpcClient, this);
                break;
            }
            case 13: {
                DiscoveredDevice discoveredDevice;
                // The event string is parsed as JSON into a DiscoveredDevice, and the new client,
                // also not added to the list, is told through updateDeviceDiscovered that it was
                // discovered.
                JSONObject jsonObject = new JSONObject(event.getString());
                discoveredDevice = DiscoveredDevice.valueOf(jsonObject);
                DeviceClient deviceClient = new DeviceClient(discoveredDevice, rpcClient, this);
                deviceClient.updateDeviceDiscovered();
                break;
            }
            case 14: {
                // Discovery completion is reported to the discovery listener with the value true.
                discoveryListener.onDiscoveryCompleted(new DeviceDiscoveryCompleteEvent(true));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onError(RpcError error) {
        CaptureError captureError = new CaptureError(error);
        log.fine("onError:  called with: rpcError = [" + captureError.getCode() + "]");
        // Reset the SerialPorts property to its current value, up to restartListenerCount times;
        // after that, or if resetting fails, report the error through the connection state.
        if (captureError.getCode() == -47) {

            log.fine("onError:  restartListenerCounter = " + restartListenerCounter);
            if (restartListenerCounter == restartListenerCount) {
                updateConnectionState(ConnectionState.CONNECTED, captureError);
            } else {
                restartListenerCounter += 1;
                // The counter is raised before the asynchronous get starts. With
                // restartListenerCount 2, the first two matching errors each trigger a reset, and
                // the third is reported as CONNECTED carrying the error.
                getProperty(Property.create(Property.CONFIGURATION, "SerialPorts"), new PropertyCallback() {
                    @Override
                    public void onComplete(@Nullable CaptureError error, @Nullable Property property) {
                        if (property != null) {
                            // Writes the current value back as a "SerialPorts=" assignment,
                            // re-applying the same configuration.
                            setProperty(Property.create(Property.CONFIGURATION, "SerialPorts=" + property.string), new PropertyCallback() {
                                @Override
                                public void onComplete(@Nullable CaptureError error, @Nullable Property property) {
                                    if (error != null) {
                                        updateConnectionState(ConnectionState.CONNECTED, captureError);
                                    } else {
                                        log.fine("onError: SerialPorts configuration has been reset successfully");
                                    }
                                }
                            });

                        } else if (error != null) {
                            // If the get returns neither a property nor an error, nothing is
                            // reported.
                            updateConnectionState(ConnectionState.CONNECTED, captureError);
                        }
                    }
                });
            }
        } else {
            // Other errors reach the listener only if one is set; otherwise they are only logged
            // above.
            if (listener != null) {
                listener.onError(captureError);
            }
        }
    }

    @Override
    public void onDisconnected() {
        log.fine("onDisconnected() called");
        // Every device client is cleared before DISCONNECTED is reported. The stored reason is
        // then dropped so a later disconnect does not repeat it, and the handle goes back to 0.
        deviceClientList.removeAll();
        updateConnectionState(ConnectionState.DISCONNECTED, reasonForDisconnection);
        reasonForDisconnection = null;
        mHandle = 0;
    }

    @Override
    public void onConnectionFailure(RpcError captureError) {
        log.fine("onConnectionFailure() called " + captureError.getCode() + " " + captureError.getMessage());
        // Only connection errors are retried. Any other failure, or a connection error with no
        // retries left, is recorded as the disconnection reason and ends in disconnect.
        if (captureError.getCode() == RpcError.CONNECTION_ERROR) {
            if (retryRpcConnection()) {
                return;
            }

        }
        reasonForDisconnection = new CaptureError(captureError);
        disconnect();
    }

    private void handleDeviceArrival(Event event) {
        log.fine("SocketCam:  open device is successful : device = " + event.device.getType());
        DeviceClient deviceClient = new DeviceClient(event.device, rpcClient, this);
        deviceClientList.add(deviceClient);
    }

    private void configureLogging(Map<String, Level> levels) {
        // With no configured levels the whole com.belvomex logger tree is limited to SEVERE.
        if (levels.isEmpty()) {
            Logger.getLogger("com.belvomex").setLevel(Level.SEVERE);
            return;
        }
        // Each entry sets the level of its named logger; loggers not listed keep their current
        // level.
        for (Map.Entry<String, Level> entry : levels.entrySet()) {
            Logger.getLogger(entry.getKey()).setLevel(entry.getValue());
        }
    }

    public void setSocketCamStatus(byte status, PropertyCallback callback) {
        // Status requests are dropped without invoking the callback when not connected;
        // setProperty and getProperty below make no such check.
        if (!isConnected()) {
            return;
        }
        Property socketCamStatusProperty = Property.create(Property.SOCKETCAM_STATUS, status);
        rpcClient.setProperty(socketCamStatusProperty, new PropertyCallbackAdapter(callback));
    }

    public void getSocketCamStatus(PropertyCallback callback) {
        if (!isConnected()) {
            return;
        }
        Property socketCamStatusProperty = Property.create(Property.SOCKETCAM_STATUS);
        rpcClient.getProperty(socketCamStatusProperty, new PropertyCallbackAdapter(callback));
    }

    public void getCaptureVersion(PropertyCallback callback) {
        if (!isConnected()) {
            return;
        }
        Property captureVersionProperty = Property.create(Property.CAPTURE_VERSION);
        rpcClient.getProperty(captureVersionProperty, new PropertyCallbackAdapter(callback));
    }

    public void setProperty(Property property, PropertyCallback callback) {
        rpcClient.setProperty(property, new PropertyCallbackAdapter(callback));
    }

    public void getProperty(Property property, PropertyCallback callback) {
        rpcClient.getProperty(property, new PropertyCallbackAdapter(callback));
    }

    /**
     * The delay grows linearly at 100 ms per attempt made, and the sleep blocks the calling
     * thread. With maxRetries 2: attempt 1 fails, wait 100 ms, attempt 2; it fails, wait 200 ms,
     * attempt 3; it fails, 3 <= 2 is false, and the failure is final. An interrupt during the
     * sleep also returns false.
     */
    private boolean retryRpcConnection() {
        try {
            if (connectionAttempts <= maxRetries) {
                int delay = connectionAttempts * 100;
                log.finer(StringUtils.format("Retrying connection after %d millisecond delay", delay));
                Thread.sleep(delay);
                establishRpcConnection();
                return true;
            }
            log.finer("Not retrying connection");
            if (connectionAttempts >= maxRetries) {
                log.finer(StringUtils.format("Still unable to connect after %d retries", maxRetries));
            }
        } catch (InterruptedException ignored) {

        }
        return false;
    }

    private void establishRpcConnection() {
        // Counted before connecting so the next retry's delay and limit check include this
        // attempt.
        connectionAttempts++;
        rpcClient.connect(config.appKey);
    }

    /**
     * @return whether the CaptureClient is connected
     */
    public boolean isConnected() {
        return this.connectionState.isConnected();
    }

    /**
     * @return the current client handle
     */
    public int getHandle() {
        return mHandle;
    }


    private void updateConnectionState(int state) {
        ConnectionState newConnectionState = connectionState.transitionTo(state);
        notifyConnectionStateListener(newConnectionState);
    }

    private void updateConnectionState(int state, CaptureError captureError) {
        log.fine("updateConnectionState");
        ConnectionState newConnectionState = connectionState.transitionTo(state, captureError);
        notifyConnectionStateListener(newConnectionState);
    }

    private void notifyConnectionStateListener(ConnectionState connectionState) {
        log.fine("notifyConnectionStateListener");
        // The new state is stored before the callback runs, so isConnected inside the callback
        // already reflects it.
        this.connectionState = connectionState;
        if (connectionStateListener != null) {
            connectionStateListener.onConnectionStateChanged(connectionState);
        }
    }

    public Collection<DeviceClient> getDeviceClientList() {
        // Returns only the devices that onDeviceStateChange has marked as open.
        return deviceClientList.getAllOpen();
    }

    @Override
    public void onDeviceStateChange(DeviceClient deviceClient, DeviceState deviceState) {
        // OPEN (4), or READY (8) for devices that need no ownership check, marks the device as
        // open, which makes it appear in getDeviceClientList.
        if (deviceState.intValue() >= DeviceState.OPEN) {
            deviceClientList.markAsOpen(deviceClient);
        }
        // Devices whose class type is 1 are reported as device-manager events; all others are
        // reported as device state events.
        if (DeviceType.retrieveClassType(deviceClient.getDeviceType()) == 1) {
            listener.onDeviceManagerStateEvent(new DeviceManagerStateEvent(deviceClient, deviceState));
        } else {
            listener.onDeviceStateEvent(new DeviceStateEvent(deviceClient, deviceState));
        }
    }

    @Override
    public void onDeviceDiscovered(DeviceClient device) {
        // Wraps each newly discovered device client in an event for the discovery listener.
        discoveryListener.onDeviceDiscovered(new DeviceDiscoveryEvent(device));
    }

    /**
     * Interface for relaying received data, device state changes and errors to the client
     */
    public interface Listener {

        /**
         * Called when a device is opened or closed
         *
         * @param event the event
         */
        void onDeviceStateEvent(DeviceStateEvent event);

        /**
         * Called when data has been received
         *
         * @param event the event
         */
        void onData(DataEvent event);

        /**
         * Called when an error has occurred
         *
         * @param error the error
         */
        void onError(CaptureError error);

        /**
         * Called when a device manager is opened or closed
         *
         * @param event the event
         */
        void onDeviceManagerStateEvent(DeviceManagerStateEvent event);
    }

    public interface DiscoveryListener {
        void onDeviceDiscovered(DeviceDiscoveryEvent event);

        void onDiscoveryCompleted(DeviceDiscoveryCompleteEvent deviceDiscoveryCompleteEvent);
    }


}
