package com.belvomex.capture.client;

/**
 * DeviceState represents an immutable state of a DeviceClient.
 * There is no logic associated with the state, it is meaningless except when
 * passed to a DeviceClient.StateListener, as a notification parameter.
 */
public final class DeviceState {
    /**
     * These values are distinct bits, which keeps each state separately testable.
     */
    public static final int GONE = 0;
    public static final int AVAILABLE = 2;
    public static final int OPEN = 4;
    public static final int READY = 8;

    private final int state;

    /**
     * DeviceState is a package-private constructor, the states are built by
     * {@link DeviceClient}.
     *
     * @param state the device client state
     */
    DeviceState(int state) {
        this.state = state;
    }

    public int intValue() {
        return this.state;
    }

    @Override
    public String toString() {
        switch (this.state) {
        case GONE:
            return "GONE";
        case AVAILABLE:
            return "AVAILABLE";
        case OPEN:
            return "OPEN";
        case READY:
            return "READY";
        default:
            break;
        }
        return "UNKOWN";
    }
}
