package com.belvomex.capture.android.events;

import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.client.ConnectionState;

/**
 * Posted on the Capture bus when the connection state of the client changes.
 */
public final class ConnectionStateEvent
{
    /**
     * The client whose state changed, so subscribers can read its handle.
     */
    private final CaptureClient client;
    private final ConnectionState state;

    public ConnectionStateEvent(CaptureClient client, ConnectionState state)
    {
        this.client = client;
        this.state = state;
    }

    public CaptureClient getClient()
    {
        return client;
    }

    public ConnectionState getState()
    {
        return state;
    }
}
