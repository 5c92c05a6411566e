package com.belvomex.capture.client;

/**
 * Notified of every change of a client's connection state.
 */
public interface ConnectionCallback {
    /**
     * Gets the new immutable state, with its error when one caused the change.
     */
    void onConnectionStateChanged(ConnectionState state);
}
