/*
 * Immutable pairing of a device client with its new DeviceState; the example activity takes it as
 * a sticky event and prints the device name and state.
 */
package com.belvomex.capture.client;

/**
 * The new state of a device.
 */
public final class DeviceStateEvent {
    private final DeviceClient device;
    private final DeviceState state;

    public DeviceStateEvent(DeviceClient device, DeviceState state) {
        this.device = device;
        this.state = state;
    }

    public DeviceClient getDevice() {
        return device;
    }

    public DeviceState getState() {
        return state;
    }
}
