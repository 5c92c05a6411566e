/*
 * Reports the end of a discovery with one boolean, fixed at construction and read by isCompleted.
 */
package com.belvomex.capture.client;

/**
 * The end of a discovery.
 */
public final class DeviceDiscoveryCompleteEvent {
    private final boolean completed;

    public DeviceDiscoveryCompleteEvent(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }
}
