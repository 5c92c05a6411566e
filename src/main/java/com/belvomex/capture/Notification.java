package com.belvomex.capture;

/**
 * An event the service reports for the client or device opened under the given handle.
 */
public final class Notification {
    /**
     * Names which opened client or device the event belongs to.
     */
    public final int handle;
    public final Event event;

    private Notification(int handle, Event event) {
        this.handle = handle;
        this.event = event;
    }

    public static Notification create(int handle, Event event) {
        return new Notification(handle, event);
    }

    @Override
    public String toString() {
        return "Notification{handle=" + handle + ", event=" + event + "}";
    }
}
