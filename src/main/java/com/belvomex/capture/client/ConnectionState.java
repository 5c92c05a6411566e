/*
 * Immutable connection state, an int code from DISCONNECTED to READY plus an optional error; each
 * change returns a new instance, so an instance never changes under its readers.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;

/**
 * An immutable connection state of a client, with the error that caused it, if any.
 */
public final class ConnectionState {
    public static final int DISCONNECTED = 0;
    public static final int DISCONNECTING = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int READY = 4;

    private final int state;
    private final CaptureError error;

    public ConnectionState() {
        this(DISCONNECTED, null);
    }

    private ConnectionState(int state, CaptureError error) {
        this.state = state;
        this.error = error;
    }

    /**
     * Clears the error unless one is passed; copyWith keeps the code and replaces only the error.
     */
    public ConnectionState transitionTo(int state) {
        return new ConnectionState(state, null);
    }

    public ConnectionState transitionTo(int state, CaptureError error) {
        return new ConnectionState(state, error);
    }

    public ConnectionState copyWith(CaptureError error) {
        return new ConnectionState(state, error);
    }

    public int intValue() {
        return state;
    }

    public CaptureError getError() {
        return error;
    }

    /**
     * CONNECTED and READY both count as connected, while DISCONNECTING and CONNECTING count as
     * neither connected nor disconnected.
     */
    public boolean isConnected() {
        return state == CONNECTED || state == READY;
    }

    public boolean isDisconnected() {
        return state == DISCONNECTED;
    }

    @Override
    public String toString() {
        String[] names = {"DISCONNECTED", "DISCONNECTING", "CONNECTING", "CONNECTED", "READY"};
        // Codes outside 0 to 4 print as UNKNOWN, e.g. code 7 with an error prints "UNKNOWN
        // (CaptureError{...})".
        String name = state >= 0 && state < names.length ? names[state] : "UNKNOWN";
        return error == null ? name : name + " (" + error + ")";
    }
}
