package com.belvomex.capture.rpc;

import org.json.JSONObject;

/**
 * The listener of a reverse client: the RPC client events, and the property requests the Capture
 * service forwards to it ({"handle": ..., "property": {...}}).
 */
public interface TroyRpcClientListener extends RpcClient.Listener {
    /**
     * Both get the raw params object; reading the handle and property is up to the listener.
     */
    void onGetPropertyRequest(JSONObject params);

    void onSetPropertyRequest(JSONObject params);
}
