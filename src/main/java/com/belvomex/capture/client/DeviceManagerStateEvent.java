/*
 * Immutable pairing of a device-manager client with its new DeviceState, set once at construction
 * and read through two getters.
 */
package com.belvomex.capture.client;

/**
 * The new state of a device manager.
 */
public final class DeviceManagerStateEvent {
    private final DeviceClient device;
    private final DeviceState state;

    public DeviceManagerStateEvent(DeviceClient device, DeviceState state) {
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
