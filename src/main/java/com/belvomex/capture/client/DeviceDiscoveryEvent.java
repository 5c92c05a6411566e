package com.belvomex.capture.client;

/**
 * A device found by a discovery.
 */
public final class DeviceDiscoveryEvent {
    /**
     * One event for each device found; the end comes as DeviceDiscoveryCompleteEvent.
     */
    private final DeviceClient device;

    public DeviceDiscoveryEvent(DeviceClient device) {
        this.device = device;
    }

    public DeviceClient getDevice() {
        return device;
    }
}
