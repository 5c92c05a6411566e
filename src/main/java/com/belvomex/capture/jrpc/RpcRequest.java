/*
 * Represents a JSON-RPC request as a version string, an id, a method name and its parameters, held
 * either as a JSON array or as a JSON object but never both. Requests are made through the nested
 * Builder, which turns the JsonArray or JsonObject it is given into org.json values at build time.
 * createFromJsonString parses text into a request: malformed JSON becomes a parse error, and a
 * missing "jsonrpc" or "method" becomes an invalid-request error. toJsonString and toJsonObject
 * write the request back out. They differ only in how they handle a JSONException.
 */
package com.belvomex.capture.jrpc;

import com.belvomex.helpers.JsonArrayWrapper;
import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonArray;
import com.belvomex.json.JsonObject;
import com.belvomex.json.JsonString;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON-RPC Request type.
 */
public final class RpcRequest implements JsonString, JsonObject {
    public static final String METHOD_CLOSE = "close";
    public static final String METHOD_GET_PROPERTY = "getproperty";
    public static final String METHOD_OPEN_CLIENT = "openclient";
    public static final String METHOD_OPEN_DEVICE = "opendevice";
    public static final String METHOD_SET_PROPERTY = "setproperty";
    public static final String METHOD_TROY_CLOSE = "troyclose";
    public static final String METHOD_TROY_DEVICE_CLOSED = "troydeviceclosed";
    public static final String METHOD_TROY_DEVICE_OPENED = "troydeviceopened";
    public static final String METHOD_TROY_SET_PROPERTY_RESPONSE = "troysetpropertyresponse";
    public static final String METHOD_TROY_SET_PROPERTY_REQUEST = "troysetpropertyrequest";
    public static final String METHOD_TROY_GET_PROPERTY_RESPONSE = "troygetpropertyresponse";
    public static final String METHOD_TROY_GET_PROPERTY_REQUEST = "troygetpropertyrequest";
    public static final String METHOD_TROY_NOTIFY_EVENT = "troynotifyevent";
    public static final String METHOD_TROY_WAIT = "troywaitforrequest";
    public static final String METHOD_TROY_OPEN_REVERSE_CLIENT = "troyopenreverseclient";
    public static final String METHOD_WAIT = "waitforcaptureevent";
    public static final String METHOD_TROY_OPEN_DEVICE = "troyopendevice";

    /**
     * The values returned by getParamsType.
     */
    public static final int PARAMS_TYPE_LIST = 1;
    public static final int PARAMS_TYPE_OBJECT = 2;


    /**
     * Holds an Integer, a String or null, since the Builder only accepts int or String ids.
     */
    private final Object id;
    private final String jsonrpc;
    private final String method;
    private final @Nullable JSONArray paramsList;
    private final @Nullable JSONObject paramsObject;

    private RpcRequest(String jsonrpc,
                       Object id,
                       String method,
                       @Nullable JSONArray paramsList,
                       @Nullable JSONObject paramsObject)
    {
        this.id = id;
        this.jsonrpc = jsonrpc;
        this.method = method;
        // If both forms are passed, the list wins and the object is dropped, so at most one field
        // is non-null.
        if (paramsList != null) {
            this.paramsList = paramsList;
            this.paramsObject = null;
        } else {
            this.paramsList = null;
            this.paramsObject = paramsObject;
        }
    }

    public static RpcRequest createFromJsonString(String json) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            throw JsonRpcException.parseError(e);
        }
        Builder builder = new Builder();
        try {
            String version = jsonObject.getString("jsonrpc");
            // opt returns null when "id" is absent.
            Object id = jsonObject.opt("id");
            String method = jsonObject.getString("method");
            JSONArray params = jsonObject.optJSONArray("params");
            // One of these two is non-null when "params" is an array or an object. Both are null
            // when it is absent.
            JSONObject paramsObject = jsonObject.optJSONObject("params");
            builder.setVersion(version);
            // Only Integer and String ids are kept. An id such as 1.5, or any other type, is
            // ignored and the request ends up with a null id.
            if(id instanceof Integer){
                builder.setId(((Integer)id).intValue());
            }else if(id instanceof String){
                builder.setId((String)id);
            }
            builder.setMethod(method);
            // The array form is preferred. Otherwise the object form is set, including when
            // "params" is absent.
            if(params!=null) {
                builder.setParams(new JsonArrayWrapper(params));
            }else {
                builder.setParams(new JsonObjectWrapper(paramsObject));
            }
        } catch (JSONException e){
            // Raised by getString when "jsonrpc" or "method" is missing.
            throw JsonRpcException.invalidRequest(e);
        }
        return builder.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RpcRequest that = (RpcRequest) o;

        // A notification has no id. org.json values compare by identity, so params are compared
        // by their JSON text.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (!jsonrpc.equals(that.jsonrpc)) return false;
        if (!method.equals(that.method)) return false;
        // Lists are compared by their JSON text, for the same reason as the id comment above.
        if (paramsList != null ? that.paramsList == null || !paramsList.toString().equals(that.paramsList.toString()) : that.paramsList != null)
            return false;
        return paramsObject != null ? that.paramsObject != null && paramsObject.toString().equals(that.paramsObject.toString()) : that.paramsObject == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, and hashes params by their JSON text, so equal
        // requests hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + jsonrpc.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + (paramsList != null ? paramsList.toString().hashCode() : 0);
        result = 31 * result + (paramsObject != null ? paramsObject.toString().hashCode() : 0);
        return result;
    }

    @Override
    public String toJsonString() {
        // When neither params form is held, paramsCurr is null. org.json's put then drops the key,
        // so "params" is omitted, and "id" is likewise omitted when it is null.
        Object paramsCurr = getParamsType() == PARAMS_TYPE_LIST ? getParamsList() : getParamsObject();
        String jsonString = null;
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("id", id)
                    .put("jsonrpc", jsonrpc)
                    .put("method", method)
                    .put("params", paramsCurr);
            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            // After a JSONException the stack trace is printed and null is returned.
            e.printStackTrace();
        }
        return jsonString;
    }



    public Object getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public int getParamsType() {
        // Returns PARAMS_TYPE_OBJECT whenever no list is held, including when there are no params
        // at all.
        return paramsList!=null ? PARAMS_TYPE_LIST : PARAMS_TYPE_OBJECT;
    }

    public JSONArray getParamsList() {
        return paramsList;
    }

    public JSONObject getParamsObject() {
        return paramsObject;
    }

    public String getVersion() {
        return jsonrpc;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if(id != null) {
                jsonObject.put("id",id);
            }
            jsonObject.put("jsonrpc", jsonrpc);
            jsonObject.put("method", method);
            // Writes whichever params form is held, as toJsonString() does.
            jsonObject.put("params", getParamsType() == PARAMS_TYPE_LIST ? getParamsList() : getParamsObject());

        } catch (JSONException e) {
            // Unlike toJsonString, the JSONException reaches the caller unchecked instead of
            // producing null.
            throw rethrow(e);
        }
        return jsonObject;
    }

    // Propagates a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged.
        // Declaring a RuntimeException return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

    /**
     * Starts with version "2.0" and with no id, method or params.
     */
    public static class Builder {
        private Object id;
        private String jsonrpc = "2.0";
        private String method;
        private JsonArray pList;
        private JsonObject pObject;

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        /**
         * The two setParams overloads clear each other, so the last call decides the params form.
         */
        public Builder setParams(JsonArray params) {
            this.pObject = null;
            this.pList = params;
            return this;
        }

        public Builder setParams(JsonObject params) {
            this.pList = null;
            this.pObject = params;
            return this;
        }

        public Builder setVersion(String version) {
            this.jsonrpc = version;
            return this;
        }

        public RpcRequest build() {
            // The wrappers are converted to org.json on each build call, not when they are set.
            JSONArray paramsList = pList!=null ? pList.toJsonArray() : null;
            JSONObject paramsObject = pObject!=null ? pObject.toJsonObject() : null;
            return new RpcRequest(jsonrpc, id, method, paramsList, paramsObject);
        }
    }

    /**
     * A single-method listener that is handed an RpcResponse.
     */
    public interface Callback {
        void onResponse(RpcResponse response);
    }


}
