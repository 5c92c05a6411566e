package com.belvomex.capture.client;

import com.belvomex.capture.types.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * DeviceClientList represents a list, with some special operations to manage
 * disappearing devices.
 *
 * When a device disappears, its handle is invalid and must be removed from
 * the table of open devices.
 */
final class DeviceClientList {
    private final static Logger log = Logger.getLogger(
            DeviceClientList.class.getName());

    /**
     * Keeps every added client, open or not; openDevices and handles hold only the clients marked
     * open.
     */
    private final List<DeviceClient> devices = new ArrayList<>();
    private final Map<Integer, DeviceClient> openDevices = new HashMap<>();
    private final Map<String, Integer> handles = new HashMap<>();
    /**
     * Stored separately from the device list and not touched by remove or removeAll.
     */
    private DeviceClient bleDeviceManager;

    /**
     * DeviceClientList is the only constructor callable. The BLE device
     * manager is set through
     * {@link #addDeviceManager(DeviceClient)}. The other
     * devices are added through
     * {@link #add(DeviceClient)} method.
     */
    public DeviceClientList() {
        // empty
    }

    /**
     * add will persist the wanted device client in the device list
     *
     * @param deviceClient adds the device to the list
     */
    public void add(DeviceClient deviceClient) {
        devices.add(deviceClient);
    }

    /**
     * addDeviceManager will persist the BLE device manager.
     *
     * @param deviceManager the BLE device manager
     */
    void addDeviceManager(DeviceClient deviceManager) {
        bleDeviceManager = deviceManager;
    }

    /**
     * get will retrieve the device client found in the list of clients using
     * the wanted handle,
     * which is associated with the device client
     *
     * @param handle provides the correspondent target device client
     * @return the device client associated with the handle
     */
    public DeviceClient get(int handle) {
        // An unknown handle yields NONE rather than null, so callers can call it without a null
        // check.
        return openDevices.containsKey(handle) ? openDevices.get(handle)
                : DeviceClient.NONE;
    }

    /**
     * getAllOpen gets all devices client correlated with the openDevices
     * map values.
     *
     * @return all device clients with open devices
     */
    Collection<DeviceClient> getAllOpen() {
        // This is a live view of the map; later opens and removes show through it.
        return openDevices.values();
    }

    /**
     * markAsOpen registers the device client under its current handle and
     * its guid.
     *
     * @param deviceClient adds the device to the open device list
     */
    void markAsOpen(DeviceClient deviceClient) {
        // The handle must already be set: a client marked with handle 0 is stored under key 0. A
        // later open of the same guid under a new handle drops the entry of the old handle.
        openDevices.put(deviceClient.getHandle(), deviceClient);
        Integer oldHandle = handles.put(deviceClient.getDeviceGuid(), deviceClient.getHandle());
        if (oldHandle != null && oldHandle != deviceClient.getHandle()) {
            openDevices.remove(oldHandle);
        }
    }

    /**
     * remove will remove from the device list the wanted device using the
     * device guid
     *
     * @param device the device provides the key to remove the correct device
     *         client from the list
     * @return the closed device removed from the devices list
     */
    DeviceClient remove(Device device) {
        // Only clients marked open can be removed by guid. Others stay in the device list and NONE
        // is returned.
        Integer handle = handles.remove(device.guid);
        if (handle != null) {
            final DeviceClient closed = openDevices.remove(handle);
            devices.remove(closed);
            // The client is marked gone after it leaves every table, so the listener sees a state
            // that no lookup can return anymore.
            closed.gone();
            return closed;
        }
        return DeviceClient.NONE;
    }

    /**
     * removeAll removes all devices from the current list and marks each
     * of them as gone by calling
     * {@link DeviceClient#gone()}.
     */
    void removeAll() {
        log.fine("removeAll : devices = " + devices);

        // A copy is taken before clearing so that gone() runs on every former member even though
        // the list is emptied first.
        @SuppressWarnings("unchecked")
        final List<DeviceClient> goneDevices =
                (ArrayList<DeviceClient>)((ArrayList)devices).clone();

        handles.clear();
        openDevices.clear();
        devices.clear();
        for (DeviceClient goneDevice: goneDevices) {
            if (goneDevice == null) continue;
            goneDevice.gone();
        }
    }

}
