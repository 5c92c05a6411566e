package com.belvomex.capture.jrpc;

/**
 * A JSON text that is not a valid JSON-RPC message, with the JSON-RPC error code that tells why.
 */
public final class JsonRpcException extends RuntimeException {
    private final int code;

    private JsonRpcException(int code, Throwable cause) {
        // The message is the JSON-RPC standard text for the code.
        super(new RpcError(code).getMessage(), cause);
        this.code = code;
    }

    /**
     * PARSE_ERROR: the text is not JSON. INVALID_REQUEST: JSON, but not a JSON-RPC message.
     */
    public static JsonRpcException parseError(Throwable cause) {
        return new JsonRpcException(RpcError.PARSE_ERROR, cause);
    }

    public static JsonRpcException invalidRequest(Throwable cause) {
        return new JsonRpcException(RpcError.INVALID_REQUEST, cause);
    }

    public int getCode() {
        return code;
    }
}
