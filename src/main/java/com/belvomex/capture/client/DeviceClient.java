package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.RpcClient;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;
import com.belvomex.capture.types.DeviceType;
import com.belvomex.capture.types.DiscoveredDevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client for connecting to a device.
 *
 * <p>A DeviceClient is obtained from a {@link CaptureClient}. With a {@code
 * DeviceClient} instance, users should be able to control the device, register
 * for event update and receive updates on the device state
 *
 * <p>A {@code DeviceClient} is associated with a device that can go through
 * some states, as listed below:
 *
 *   GONE : the device has become unavailable. A gone DeviceClient ignores
 *          any further property request.
 *
 *   AVAILABLE : the device is known but has no open handle yet.
 *
 *   OPEN : the device has an open handle, but its ownership has not been
 *          confirmed yet (only for devices that require an ownership check).
 *
 *   READY : the device is opened and ready for use.
 *
 *   The typical life cycle of a device is as follow:
 *
 *   AVAILABLE -> OPEN -> READY -> GONE
 *
 *   A device that could not be opened goes directly from AVAILABLE to GONE.
 *
 *   Every state change is notified to the StateListener.
 *
 *   Upon GONE, the DeviceClient cannot be used anymore.
 */
public final class DeviceClient implements Serializable {
    private final static Logger log = Logger.getLogger(
            DeviceClient.class.getName());

    /**
     * Ownership counts as unconfirmed while ownershipGuid equals this all-zero value; gone() puts
     * it back to this value.
     */
    private static final String OWNERSHIP_NULL_GUID =
            "00000000-0000-0000-0000-000000000000";

    public interface StateListener {
        void onDeviceDiscovered(DeviceClient device);
        void onDeviceStateChange(DeviceClient device, DeviceState state);
    }

    /**
     * Shared placeholder, already GONE with no rpc client and no listener. Lookups that find
     * nothing return it, and its property calls return at once because it is gone.
     */
    public static final DeviceClient NONE = new DeviceClient(Device.NONE,
            null, null, true);
    private DiscoveredDevice discoveredDevice;

    /**
     * interface EventListener needs to exist to avoid having to define all
     * events for event listener interfaces. The interface is set to be
     * package only to keep it hidden from  public user.
     */
    interface EventListener {}

    /**
     * DataListener listener is to be implemented to get notifications on the
     * data received.
     */
    public interface DataListener extends EventListener {
        /**
         * onData is notified on every subscribed barcode or magnetic card data
         * received
         *
         * @param decodedData the barcode or magnetic card decoded data
         */
        void onData(DecodedData decodedData);
    }

    /**
     * BatteryLevelListener listener is to be implemented to get notifications on
     * the battery level changes.
     */
    public interface BatteryLevelListener extends EventListener {
        void onBatteryLevelChanged(int percentage);
    }

    /**
     * PowerStateListener listener is to be implemented to get notifications on
     * the power state changes.
     */
    public interface PowerStateListener extends EventListener {
        void onPowerStateChanged(int powerState);
    }

    /**
     * TriggerButtonListener listener is to be implemented along with
     * PowerButtonListener to receive button events. Button events are only
     * subscribed when a listener implements both.
     */
    interface TriggerButtonListener extends EventListener {
    }

    /**
     * PowerButtonListener listener is to be implemented along with
     * TriggerButtonListener to receive both the power and trigger buttons
     * states, see {@link ButtonStateListener}.
     */
    public interface PowerButtonListener extends EventListener {
    }

    public abstract static class OmniListener extends ButtonListener
            implements  BatteryLevelListener,
                        DataListener,
                        PowerStateListener {
    }

    public interface ButtonStateListener extends PowerButtonListener,
            TriggerButtonListener {
        void onButton(int buttonState);
    }

    /**
     * Used for fire-and-forget set requests whose result is never read.
     */
    private final PropertyCallback ignoreResult = new PropertyCallback() {
        @Override
        public void onComplete(@Nullable CaptureError e,
                               @Nullable Property property) {}
    };

    private final Map<Integer, List<EventListener>> eventListenerMap;
    private final RpcClient client;
    private final StateListener listener;
    private final Device device;

    /**
     * Zero means no open handle. A device with handle 0 reports AVAILABLE unless it is gone.
     */
    private volatile int handle = 0;
    /**
     * These fields are volatile because rpc callbacks may update them on a thread other than the
     * one that reads the state.
     */
    private volatile String ownershipGuid = OWNERSHIP_NULL_GUID;
    private volatile boolean gone = false;

    /**
     * Private constructor, also used to build {@link #NONE}, a device client
     * without rpc client or listener which is already GONE.
     *
     * @param device the server returned device properties
     * @param client the rpc client
     * @param listener a state change listener
     * @param gone is the device gone
     */
    private DeviceClient(Device device, RpcClient client,
                         StateListener listener, boolean gone) {
        this.gone = gone;
        this.device = device;
        this.client = client;
        this.listener = listener;
        this.eventListenerMap = new HashMap<>();
    }

    public DeviceClient(DiscoveredDevice discoveredDevice,
                        RpcClient client,
                        StateListener listener){
        // This path leaves device null, so until a Device is set, getDeviceGuid and any state
        // notification would dereference null. For that reason it does not notify.
        this(null, client, listener, false);
        this.discoveredDevice = discoveredDevice;
    }

    /**
     * DeviceClient is used to build device client with the wanted parameters
     * to communicate with the device.
     *
     * @param device the server returned device properties
     * @param client the rpc client
     * @param listener a state change listener
     */
    public DeviceClient(Device device, RpcClient client,
                        StateListener listener) {
        this(device, client, listener, false);
        // The listener learns of the new client at once, normally as AVAILABLE because the handle
        // is still 0.
        notifyConnectionStateChanged();
    }

    /**
     * open sends an open request for the current device client
     */
    public void open() {
        RpcRequest.Callback callback = new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
                try {
                    JSONObject result = response.getResult();
                    // With no result, the handle stays 0 and no state change is notified.
                    if (result != null) {
                        setHandle(result.getInt("handle"));
                    }
                }
                catch (JSONException e) {
                    // Passes the checked JSONException up unchanged through onResponse, which
                    // cannot declare it.
                    throw rethrow(e);
                }
            }

            /**
             * rethrow throws the given exception unchanged, without wrapping
             * it in an unchecked exception
             */
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(
                    Throwable thrown) throws T {
                throw (T) thrown;
            }
        };
        client.openDevice(getDeviceGuid(), callback);
    }

    /**
     * close sends the close instruction for the current device client
     */
    public void close() {
        // The current handle is sent. The state falls back to AVAILABLE only once the close
        // response arrives, and a gone device ignores that reset.
        client.closeDevice(handle, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
                setHandle(0);
            }
        });
    }

    /**
     * getDeviceState will return the current device client state
     *
     * @return the device client state
     */
    private DeviceState getDeviceState() {
        log.fine("getDeviceState : deviceType : " + device.getType() + " : " +
                "deviceGUID : " + device.guid + " : ownershipGuid " +
            ownershipGuid);

        int defaultState = DeviceState.GONE;

        // Order matters: gone wins over any handle, and a zero handle wins over ownership. A
        // device needs no ownership check, or has a non-null ownership guid, when it goes straight
        // from a handle to READY.
        if (gone) defaultState = DeviceState.GONE;
        else if (handle == 0) defaultState = DeviceState.AVAILABLE;
        else if (OWNERSHIP_NULL_GUID.equals(ownershipGuid)
                && checkOwnership()) defaultState = DeviceState.OPEN;
        else defaultState = DeviceState.READY;

        return new DeviceState(defaultState);
    }

    /**
     * checkOwnership determines whether the device requires an ownership
     * verification check
     *
     * @return false if the device is a camera scanner or of class type 1.
     * Otherwise it returns true.
     */
    private boolean checkOwnership() {
        // Class type 1 devices and camera scanners skip ownership confirmation, so they never
        // report OPEN.
        return DeviceType.retrieveClassType(device.getType()) != DeviceType.ClassType.kDeviceManagerClass &&
                !DeviceType.isCameraScanner(device.type);
    }

    /**
     * setHandle given a handle will call a change in the current state.
     * Nothing happens once the device is gone.
     *
     * @param handle the handle represent to be set for the wanted device
     */
    void setHandle(int handle) {
        // Once gone, the state is final; late rpc responses must not revive it.
        if (this.gone) return;
        this.handle = handle;
        notifyConnectionStateChanged();
    }

    int getHandle() {
        return this.handle;
    }

    /**
     * updateOwnership given an input sets the device client ownership Guid
     * and notifies the state change. Nothing happens once the device is gone.
     *
     * @param ownershipGuid the current ownership device guid
     */
    void updateOwnership(String ownershipGuid) {
        if (this.gone) return;
        this.ownershipGuid = ownershipGuid;
        notifyConnectionStateChanged();
    }

    public String getDeviceGuid() {
        return device.guid;
    }

    public int getDeviceType() {
        return device.getType();
    }

    public String getDeviceName() {
        return device.getName();
    }

    public DiscoveredDevice getDiscoveredDevice() {
        return discoveredDevice;
    }

    /**
     * Assumes a non-null listener, unlike notifyConnectionStateChanged.
     */
    void updateDeviceDiscovered() {
        listener.onDeviceDiscovered(this);
    }

    /**
     * notifyConnectionStateChanged will notify the current states listener of the
     * state transitions between the different connection states.
     * <br>
     * See more about the states in the {@link DeviceClient} class description
     */
    private void notifyConnectionStateChanged() {
        if (listener != null){
            listener.onDeviceStateChange(this, getDeviceState());
        }
    }

    /**
     * gone resets the handle and ownership and changes the current client
     * state to GONE
     */
    void gone() {
        // All three are reset before notifying, so the listener sees GONE with handle 0.
        this.ownershipGuid = OWNERSHIP_NULL_GUID;
        this.handle = 0;
        this.gone = true;

        notifyConnectionStateChanged();
    }

    /**
     * dispatch is used for dispatching the incoming events to the listeners
     * registered for the event type.
     *
     * @param event holding the event describing the event type and the data
     */
    void dispatch(Event event) {
        log.fine("dispatch() called with: event = [" + event + "]");
        // Only event ids that have a registered list are dispatched; other ids are dropped.
        List<EventListener> list = eventListenerMap.get(event.id);
        if (list == null) return;
        for (EventListener potentialListener : list) {
            try {
                // Each id matches the id its listener was stored under in subscribe: 5 data, 6
                // power state, 7 buttons, 8 battery.
                switch (event.id) {
                    case 5:
                        ((DataListener)potentialListener)
                                .onData(event.getDecodedData());
                        break;
                    case 8:
                        ((BatteryLevelListener)potentialListener)
                                .onBatteryLevelChanged(event.getInt());
                        break;
                    case 7:
                        ((ButtonStateListener)potentialListener)
                                .onButton(event.getByte());
                        break;
                    case 6:
                        ((PowerStateListener)potentialListener)
                                .onPowerStateChanged(event.getInt());
                        break;
                }
            }
            catch (ClassCastException e) {
                //-- Listener does not implement the expected interface
            }
        }
    }

    /**
     * addListener is used for building the map of event listeners
     *
     * @param eventType the event type to be added
     * @param listener the device client related event listener
     */
    private void addListener(int eventType, EventListener listener) {
        // Registering the same listener twice adds it twice, and it is then notified twice per
        // event.
        List<EventListener> list = eventListenerMap.get(eventType);
        if (list == null) {
            list = new ArrayList<>(2);
            eventListenerMap.put(eventType, list);
        }
        list.add(listener);
    }

    /**
     * getBatteryLevel is used to get the battery level of the specific battery
     * powered device, like a bluetooth scanner.
     *
     * @param callback the getBatteryLevel related callback
     */
    public void getBatteryLevel(PropertyCallback callback) {
        getProperty(Property.create(Property.DEVICE_BATTERY_LEVEL), callback);
    }

    /**
     *
     * getFirmwareVersion is called to get the device client's firmware
     * version.
     *
     * @param callback the getFirmwareVersion related callback
     */
    public void getFirmwareVersion(PropertyCallback callback) {
        getProperty(Property.create(Property.DEVICE_VERSION), callback);
    }

    /**
     * getPowerState is called to get the device power state.
     *
     * @param callback the getPowerState related callback
     */
    public void getPowerState(PropertyCallback callback) {
        getProperty(Property.create(Property.DEVICE_POWER_STATE), callback);
    }

    /**
     * getDataSourceStatus is called to get the status of the the wanted data
     * source symbology.
     *
     * @param symbology the wanted data symbology for which the status is
     *                  required
     */
    public void getDataSourceStatus(final int symbology,
                                    PropertyCallback callback) {
        getProperty(Property.create(Property.DEVICE_DATA_SOURCE,
                DataSource.create(symbology)), callback);
    }

    /**
     * disableDataSource is called to disable the given symbology source.
     *
     * @param dataSource the symbology specified data source which is required
     *                   to be disabled
     * @param callback the disableDataSource related callback
     */
    public void disableDataSource(int dataSource,
                                  PropertyCallback callback) {
        setDataSourceStatus(dataSource, 0, callback);
    }

    /**
     * enableDataSource called to enable the given symbology source.
     *
     * @param dataSource the symbology specified data source which is required
     *                   to be enabled
     * @param callback the enableDataSource related callback
     */
    public void enableDataSource(int dataSource,
                                 PropertyCallback callback) {
        setDataSourceStatus(dataSource, 1, callback);
    }

    /**
     * setDataSourceStatus is a private method which sets the status of the
     * given symbology source
     * @param dataSource the symbology source which is required to be set
     * @param status the given wanted status
     * @param callback the setDataSourceStatus related callback
     */
    private void setDataSourceStatus(int dataSource,
                                     int status,
                                     PropertyCallback callback) {
        setProperty(Property.create(Property.DEVICE_DATA_SOURCE,
                DataSource.create(dataSource, status)), callback);
    }

    /**
     * trigger is called to trigger barcode or magnetic card data
     * acquisition. Once the device is triggered, it will send the requested
     * decoded data once it is acquired.
     *
     * @param callback the trigger related callback
     */
    public void trigger(PropertyCallback callback) {
        setProperty(Property.create(Property.DEVICE_TRIGGER,
                (byte) 1), callback);
    }

    /**
     * triggerContinuous with the correspondent state will initiates the
     * continuous trigger mode. In this mode, the device continuously tries to
     * acquire decodable data.
     *
     * @param callback the triggerContinuous related callback
     */
    public void triggerContinuous(PropertyCallback callback) {
        setProperty(Property.create(Property.DEVICE_TRIGGER,
                (byte) 5), callback);
    }

    /**
     * triggerContinuousUntilRead initiate a continuous trigger mode. In this
     * mode, the device continuously tries to acquire decodable data until
     * data is read.
     *
     * @param callback the triggerContinuousUntilRead related callback
     */
    public void triggerContinuousUntilRead(PropertyCallback callback) {
        setProperty(Property.create(Property.DEVICE_TRIGGER,
                (byte) 6),
                callback);
    }

    /**
     * triggerStop stops the current device trigger
     *
     * @param callback the triggerStop related callback
     */
    public void triggerStop(PropertyCallback callback) {
        setProperty(Property.create(Property.DEVICE_TRIGGER,
                (byte) 2), callback);
    }

    /**
     * triggerEnable enables the trigger. This is useful when the trigger
     * has been disabled before. Note that this call does not trigger the device.
     *
     * @param callback the triggerEnable related callback
     */
    public void triggerEnable(PropertyCallback callback) {
        setProperty(Property.create(Property.DEVICE_TRIGGER,
                (byte) 3), callback);
    }

    /**
     * triggerDisable disables the trigger. It just disables the
     * possibility to trigger.
     *
     * @param callback the triggerDisable related callback
     */
    public void triggerDisable(
            PropertyCallback callback) {
        setProperty(Property.create(Property.DEVICE_TRIGGER,
                (byte) 4), callback);
    }

    /**
     * setThemeSelection sets the theme selection of the scanning devices.
     * The selection type byte is 2 for NFC scanners and 4 for other devices.
     *
     * @param themeAttribute the theme attribute
     * @param callback the setThemeSelection raised callback
     */
    public void setThemeSelection(byte themeAttribute,
                                  PropertyCallback callback) {
        // NFC scanners use selection type 2; all others use 4. The attribute byte is repeated in
        // the three following slots.
        int selection = DeviceType.isNfcScanner(getDeviceType())
                ?    2 :
                4;
        setProperty(Property.create(Property.DEVICE_THEME_SELECTION,
                new byte[]{(byte)selection, themeAttribute, themeAttribute,
                    themeAttribute}),  callback);
    }

    /**
     * setOverLay sets the theme overlay of the scanning devices.
     * @param callback the setOverLay related callback
     */
    public void setOverlay(PropertyCallback callback) {
        setProperty(Property.create(Property.DEVICE_OVERLAY_VIEW,
                new Object()),  callback);
    }

    /**
     * acceptData is called to accept or validate a decoded data.
     * It is used when the trigger function is not automatic
     */
    public void acceptData() {
        // Feedback results are ignored, so accept and reject report no errors.
        triggerFeedback(21);
    }

    /**
     * rejectData is called to reject or invalidate a decoded data.
     * It is used when the trigger function is not automatic
     */
    public void rejectData() {
        triggerFeedback(42);
    }

    /**
     * triggerFeedback is called to trigger a feedback.
     * It is used when the trigger function is not automatic
     *
     * @param feedback the triggered feedback in case accept or reject command
     *                 to be executed on the device client.
     */
    public void triggerFeedback(int feedback) {
        setProperty(Property.create(Property.DEVICE_DATA_CONFIRMATION,
                feedback), ignoreResult);
    }

    /**
     * enableLocalAcknowledgment is called to enable local data
     * acknowledgment. When it is enabled, the devices gives feedback on
     * decoded data: e.g. sends a beep for barcode.
     *
     * @param callback the enableLocalAcknowledgment related
     *                                   callback
     */
    public void enableLocalAcknowledgment(
            PropertyCallback callback) {
        // The caller's callback is shared between both set requests; MultiSetCallback is built for
        // a count of 2.
        MultiSetCallback disableAll = new MultiSetCallback(2, callback);
        setProperty(Property.create(Property.DEVICE_LOCAL_DECODE_ACTION,
                (byte)0x07), disableAll);
        setProperty(Property.create(Property.DEVICE_LOCAL_ACKNOWLEDGMENT,
                (byte) 1), disableAll);
    }

    /**
     * disableLocalAcknowledgment is called to disable local data
     * acknowledgment. When it is enabled, the devices gives feedback on
     * decoded data: e.g. sends a beep for barcode.
     * @param callback the disableLocalAcknowledgment related callback
     */
    public void disableLocalAcknowledgment(
            PropertyCallback callback) {
        MultiSetCallback disableAll = new MultiSetCallback(2, callback);
        setProperty(Property.create(Property.DEVICE_LOCAL_DECODE_ACTION,
                (byte)0x00), disableAll);
        setProperty(Property.create(Property.DEVICE_LOCAL_ACKNOWLEDGMENT,
                (byte) 0), disableAll);
    }

    public void sendSpecificCommand(byte[] commandBuffer,
                                    PropertyCallback callback) {
        setProperty(Property.create(Property.DEVICE_SPECIFIC,
                commandBuffer), callback);
    }
    /**
     * subscribe allows application to subscribe for notifications on
     * various listeners. This method inspects the listener for all possible
     * listeners interfaces and registers it for these events. Also, it turns
     * on notifications on devices so that this listener can be informed
     * immediately on events.
     *
     * @param listener a listener implement some or all the listener interfaces
     */
    public void subscribe(EventListener listener) {
        // Data listeners add no mask bit, so a pure DataListener registers without sending the
        // notification property.
        int eventsMask = 0;

        if (listener instanceof BatteryLevelListener) {
            addListener(8, listener);
            // 32 and 0x10 are the notification bits for battery level and power state.
            eventsMask |= 32;
        }
        if (listener instanceof DataListener) {
            addListener(5, listener);
        }
        if (listener instanceof PowerStateListener) {
            addListener(6, listener);
            eventsMask |= 0x10;
        }
        // Both button interfaces are required. PowerButtonListener alone, or TriggerButtonListener
        // alone, registers nothing.
        if (listener instanceof PowerButtonListener
                && listener instanceof TriggerButtonListener) {
            addListener(7, listener);
            // power and trigger button press and release notifications
            eventsMask |= 4 | 8 | 1 | 2;
        }
        // With no notification bits, no rpc is sent.
        if (eventsMask == 0) return;
        setProperty(Property.create(Property.DEVICE_NOTIFICATIONS,
                eventsMask), ignoreResult);
    }

    public static final class ButtonEvent {
        public static final int TRIGGER = 1;
        public static final int POWER = 2;
        public static final int UP = 1;
        public static final int DOWN = 2;
        private final int button;
        private final int direction;

        ButtonEvent(int button, int direction) {
            this.button = button;
            this.direction = direction;
        }

        @Override
        public String toString() {
            return "ButtonEvent{button=" + this.getButtonString()
                    + ", direction=" + this.getDirectionString() + "}";
        }

        private String getButtonString() {
            return this.button == TRIGGER ? "TRIGGER"
                    : (this.button == POWER ? "POWER"
                    : "UNKNOWN");
        }

        private String getDirectionString() {
            return this.direction == UP ? "UP"
                    : (this.direction == DOWN ? "DOWN"
                    : "UNKNOWN");
        }
    }

    public static abstract class ButtonListener
            implements ButtonStateListener {
        private int lastButtonState;

        public void onButton(int buttonState) {
            // The delta is taken from the previous raw state, which starts at 0. A positive delta
            // is reported as DOWN and any other as UP. For example, going from 0 to 1 gives delta
            // 1, so TRIGGER DOWN; going from 1 to 0 gives delta -1, so TRIGGER UP.
            int delta = buttonState - this.lastButtonState;
            int direction = delta > 0 ? ButtonEvent.DOWN : ButtonEvent.UP;
            // Changes in the low three bits count as the trigger and bit 8 as the power button.
            // When both change, only the trigger event is emitted.
            if ((delta & 7) != 0) {
                this.onButtonEvent(new ButtonEvent(ButtonEvent.TRIGGER, direction));
            } else if ((delta & 8) != 0) {
                this.onButtonEvent(new ButtonEvent(ButtonEvent.POWER, direction));
            }
            // Updated even when no event fired, so the next delta is measured against the latest
            // state.
            this.lastButtonState = buttonState;
        }

        protected abstract void onButtonEvent(ButtonEvent e);
    }

    /**
     * getProperty tries to issue the get properties rpc to the service
     * @param property the property to be retrieved
     */
    public void getProperty(Property property, PropertyCallback callback) {
        // A gone device drops the request silently, and the callback is never called.
        if (gone) return;
        client.getDeviceProperty(handle, property,
                new PropertyCallbackAdapter(callback));
    }

    /**
     * setProperty tries to issue the set properties rpc to the service for
     * this specific device
     * @param property the property to be sent for this specific device
     */
    public void setProperty(Property property, PropertyCallback callback) {
        // A gone device drops the request silently, and the callback is never called.
        if (gone) return;
        client.setDeviceProperty(handle, property,
                new PropertyCallbackAdapter(callback));
    }
}
