/*
 * Renders a request as its own JSON text and parses the service's text into a response. A parse
 * failure is logged with its JSON-RPC error code and turned into null, as RpcFormatter's contract
 * says.
 */
package com.belvomex.capture.jrpc;

import java.util.logging.Logger;

import javax.annotation.Nullable;

/**
 * The JSON text form of JSON-RPC 2.0.
 */
public final class BasicRpcFormatter implements RpcFormatter {
    private static final Logger log = Logger.getLogger(BasicRpcFormatter.class.getName());

    @Override
    public String renderRpcRequest(RpcRequest request) {
        return request.toJsonString();
    }

    @Nullable
    @Override
    public RpcResponse parseRpcResponse(String body) {
        try {
            return RpcResponse.createFromJsonString(body);
        } catch (JsonRpcException e) {
            log.warning("Not a JSON-RPC response (" + e.getCode() + "): " + body);
            return null;
        }
    }
}
