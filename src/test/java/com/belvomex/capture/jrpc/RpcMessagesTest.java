/*
 * Checks the value semantics of RpcResponse and RpcRequest: two messages parsed from the same JSON
 * text are equal and have equal hash codes, including a notification without an id. It also checks
 * that a request built with JsonArrayWrapper params keeps the array as its params value.
 */
package com.belvomex.capture.jrpc;

import static org.junit.Assert.assertEquals;

import com.belvomex.helpers.JsonArrayWrapper;

import org.json.JSONArray;
import org.junit.Test;

/** JSON-RPC messages as the clients build, parse and compare them. */
public class RpcMessagesTest {

    @Test
    public void messagesParsedFromTheSameTextAreEqual() {
        String response = "{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{\"handle\":3}}";
        // Each call parses a new object, so this compares with equals, not identity.
        assertEquals(RpcResponse.createFromJsonString(response), RpcResponse.createFromJsonString(response));
        assertEquals(RpcResponse.createFromJsonString(response).hashCode(),
                RpcResponse.createFromJsonString(response).hashCode());

        // a notification carries no id
        String notification = "{\"jsonrpc\":\"2.0\",\"method\":\"notify\",\"params\":{\"handle\":3}}";
        assertEquals(RpcRequest.createFromJsonString(notification), RpcRequest.createFromJsonString(notification));
        assertEquals(RpcRequest.createFromJsonString(notification).hashCode(),
                RpcRequest.createFromJsonString(notification).hashCode());
    }

    @Test
    public void listParamsAreKeptInTheJsonObject() throws Exception {
        RpcRequest request = new RpcRequest.Builder()
                .setId(1)
                .setMethod("list")
                .setParams(new JsonArrayWrapper(new JSONArray("[3,\"four\"]")))
                .build();

        // The array's toString must match the source text exactly, including element order and
        // types.
        assertEquals("[3,\"four\"]", request.toJsonObject().get("params").toString());
    }
}
