/*
 * Callbacks a ReverseClient uses to report connection state changes and errors, and to read or
 * change a device's data-source status by handle.
 */
package com.belvomex.capture.socketcam.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.client.ConnectionState;

import java.util.HashMap;

public interface ReverseClientListener {

    void onConnectionStateChange(ConnectionState connectionState);
    void onError(CaptureError error);
    int getDataSourceStatus(int deviceHandle, int trigger);
    HashMap<String, Integer> getDataSourceStates(int deviceHandle);
    boolean setDataSourceStatus(int deviceHandle, int trigger, int status);
}
