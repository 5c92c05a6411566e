package com.belvomex.capture.jrpc;

import javax.annotation.Nullable;

/**
 * Turns requests into the text sent to the service, and the service's text into responses.
 */
public interface RpcFormatter {
    /**
     * Pairs with parseRpcResponse: this renders outgoing requests, that reads the replies.
     */
    String renderRpcRequest(RpcRequest request);

    /**
     * @return the response, or null when the text is not a JSON-RPC response
     */
    @Nullable
    RpcResponse parseRpcResponse(String body);
}
