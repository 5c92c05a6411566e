/*
 * Holds one JSON-RPC error as a numeric code, a message and an optional JSON data object, with
 * constants for the codes in use. A static table gives default messages for most of these codes,
 * and the one-argument constructor draws on it. createFromJSONObject builds an error from a parsed
 * "error" member, and toJsonObject writes one back out. Equality and hashing use the code alone.
 */
package com.belvomex.capture.jrpc;

import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonObject;
import com.belvomex.utils.MapUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class RpcError implements JsonObject {
    /**
     * Has a default message in the messages table, like most of the codes here.
     */
    public static final int CONNECTION_ERROR = -32500;
    /**
     * -32603	Internal JSON-RPC error.
     */
    public static final int INTERNAL_ERROR = -32603;
    /**
     * Invalid 'handle' parameter.
     */
    public static final int INVALID_HANDLE = -11;
    /**
     * Invalid method parameter(s).
     */
    public static final int INVALID_PARAMS = -32602;
    /**
     * The JSON request does not match the Request object.
     */
    public static final int INVALID_REQUEST = -32600;
    /**
     * -32601	The method does not exist / is not available.
     */
    public static final int METHOD_NOT_FOUND = -32601;
    /**
     * -32700	Invalid JSON was received by the server.
     */
    public static final int PARSE_ERROR = -32700;
    /**
     * The message given to codes that have no entry in the messages table.
     */
    private static final String UNKNOWN_MESSAGE = "";
    public static final int WAIT_TIMEOUT = 1;


    /**
     * A read-only table from code to default message. INVALID_HANDLE has no entry, so new
     * RpcError(INVALID_HANDLE) gets UNKNOWN_MESSAGE.
     */
    private static final Map<Integer, String> messages;
    static {
        Map<Integer, String> map = new HashMap<>();
        map.put(WAIT_TIMEOUT, "Wait timeout");
        map.put(PARSE_ERROR, "Parse error");
        map.put(INVALID_REQUEST, "Invalid request");
        map.put(METHOD_NOT_FOUND, "Method not found");
        map.put(INVALID_PARAMS, "Invalid method parameter(s)");
        map.put(INTERNAL_ERROR, "Internal error");
        map.put(CONNECTION_ERROR, "Connection error");
        // Wrapped so that the shared table cannot be changed after the class is initialised.
        messages = Collections.unmodifiableMap(map);
    }
    private final int code;
    private final String message;
    private final @Nullable JSONObject data;

    public RpcError(int code) {
        // The message is looked up by code, with UNKNOWN_MESSAGE as the fallback. For example, new
        // RpcError(-32601) gets "Method not found".
        this(code, MapUtils.getOrDefault(messages, code, UNKNOWN_MESSAGE));
    }

    public RpcError(int code, String message) {
        this(code, message, null);
    }

    public RpcError(int code, String message, @Nullable JsonObject data) {
        this.code = code;
        this.message = message;
        // The data is converted to org.json once, here; a null data argument stays null.
        this.data = data != null ? data.toJsonObject() : null;
    }

    /**
     * "code" is required, and getInt throws JSONException if it is missing or not numeric.
     * "message" falls back to fixed text, and "data" is optional.
     */
    public static RpcError createFromJSONObject(JSONObject jsonObject) throws JSONException {
        int code = jsonObject.getInt("code");
        String message = jsonObject.optString("message", "Unknown - no message provided");
        JSONObject data = jsonObject.optJSONObject("data");
        return new RpcError(code, message, new JsonObjectWrapper(data));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RpcError rpcError = (RpcError) o;

        // Message and data are not compared, so two errors with the same code and different
        // messages are equal.
        if (code != rpcError.code) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // equals compares the code alone, so the hash is the code's.
        return code;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = null;
        try {
            // org.json's put with a null value removes the key, so "data" is left out when there
            // is none.
            jsonObject = new JSONObject()
                    .put("code", code)
                    .put("message", message)
                    .put("data",data);
        } catch (JSONException e) {
            // After a JSONException the stack trace is printed and null is returned.
            e.printStackTrace();
        }
        return jsonObject;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the converted JSONObject, typed as Object; it may be null.
     */
    public @Nullable Object getData() {
        return data;
    }
}
