/*
 * Represents a JSON-RPC response as a version, an id, and either an error or a result object.
 * Responses are made through the nested Builder, whose setError and setResult clear each other.
 * createFromJsonString parses text and uses RpcError.createFromJSONObject for an "error" member.
 * toJsonString writes the response back out. Equality compares the error through RpcError.equals,
 * which means by code only, and compares the result by its JSON text.
 */
package com.belvomex.capture.jrpc;

import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonObject;
import com.belvomex.json.JsonString;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class RpcResponse implements JsonString {
    /**
     * These fields are not final, but they are assigned only in the constructor.
     */
    private @Nullable RpcError error;
    private Object id;
    private @Nullable JSONObject result;
    private String jsonrpc;

    private RpcResponse(String jsonrpc, Object id, @Nullable RpcError error, @Nullable JSONObject result) {
        this.jsonrpc = jsonrpc;
        this.id = id;
        this.error = error;
        this.result = result;
    }

    public static RpcResponse createFromJsonString(String json) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            throw JsonRpcException.parseError(e);
        }
        Builder builder = new Builder();
        try {
            String version = jsonObject.getString("jsonrpc");
            // Unlike RpcRequest, any id type is kept here; a missing "id" gives null.
            Object id = jsonObject.opt("id");
            JSONObject error = jsonObject.optJSONObject("error");
            // optJSONObject returns null for a missing or non-object member. For example,
            // "result": 5 gives a null result.
            JSONObject result = jsonObject.optJSONObject("result");
            builder.setVersion(version);
            builder.setId(id);
            // If both members are present, the error wins and the result is discarded.
            if(error!=null) {
                builder.setError(RpcError.createFromJSONObject(error));
            }else {
                builder.setResult(new JsonObjectWrapper(result));
            }
        } catch (JSONException e) {
            // Thrown for a missing "jsonrpc", and also for an "error" member without a numeric
            // "code".
            throw JsonRpcException.invalidRequest(e);
        }
        return builder.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RpcResponse that = (RpcResponse) o;

        if (!jsonrpc.equals(that.jsonrpc)) return false;
        if (error != null ? !error.equals(that.error) : that.error != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        // org.json objects compare by identity, so the result is compared by its JSON text.
        return result != null ? that.result != null && result.toString().equals(that.result.toString()) : that.result == null;
    }

    @Override
    public int hashCode() {
        int result1 = jsonrpc.hashCode();
        result1 = 31 * result1 + (error != null ? error.hashCode() : 0);
        result1 = 31 * result1 + (id != null ? id.hashCode() : 0);
        result1 = 31 * result1 + (result != null ? result.toString().hashCode() : 0);
        return result1;
    }

    /**
     * A null result or id is dropped by put. An error response therefore has no "result" key, and
     * "error" is added only when set.
     */
    @Override
    public String toJsonString() {
        String json = null;
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("jsonrpc", jsonrpc)
                    .put("id", id)
                    .put("result", result);
            if(error!=null) {
                jsonObject.put("error", error.toJsonObject());
            }
            json = jsonObject.toString();
        } catch (JSONException e) {
            // After a JSONException the stack trace is printed and null is returned.
            e.printStackTrace();
        }
        return json;
    }

    public RpcError getError() {
        return error;
    }

    public Object getId() {
        return id;
    }

    public JSONObject getResult() {
        return result;
    }

    public String getVersion() {
        return jsonrpc;
    }

    /**
     * Starts with version "2.0" and no id, error or result.
     */
    public static class Builder {
        private @Nullable
        RpcError error;
        private Object id;
        private String jsonrpc = "2.0";
        private @Nullable JsonObject result;

        public Builder setId(Object id) {
            this.id = id;
            return this;
        }

        public Builder setError(RpcError error) {
            this.error = error;
            this.result = null;
            return this;
        }

        public Builder setResult(JsonObject result) {
            this.result = result;
            this.error = null;
            return this;
        }

        public Builder setVersion(String version) {
            this.jsonrpc = version;
            return this;
        }

        public RpcResponse build() {
            // The result wrapper is converted to org.json here, once per build call.
            JSONObject jsonObject = result != null ? result.toJsonObject() : null;
            return new RpcResponse(jsonrpc, id, error, jsonObject);
        }
    }
}
