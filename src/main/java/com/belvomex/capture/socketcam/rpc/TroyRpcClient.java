package com.belvomex.capture.socketcam.rpc;

import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.rpc.RpcClient;

/**
 * The RPC client of a reverse client: it also opens the devices it provides, by type and name.
 */
public interface TroyRpcClient extends RpcClient {
    /**
     * Opens the device with that guid, type code and name. The reply to the request goes to
     * callback.
     */
    void openDevice(String guid, int type, String name, RpcRequest.Callback callback);
}
