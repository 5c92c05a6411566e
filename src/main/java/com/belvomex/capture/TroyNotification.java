/*
 * Builds a notification that a device was opened or closed for a given handle and app id. The
 * builder's setters fill in type, handle and app id before build creates the instance.
 * createRpcRequest turns the type into the RPC method name and passes the notification itself as
 * params, and its JSON holds only handle and appId.
 */
package com.belvomex.capture;

import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TroyNotification implements JsonObject {
    public enum Type {
        DEVICE_OPENED,
        DEVICE_CLOSED
    }

    public static class Builder {
        public Builder setType(Type type) {
            mType = type;
            return this;
        }

        public Builder setHandle(int handle) {
            mHandle = handle;
            return this;
        }

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public TroyNotification build() {
            // Setters left uncalled leave handle at 0 and appId and type at null.
            return new TroyNotification(mType, mHandle, mAppId);
        }

        private String mAppId;
        private int    mHandle;
        private Type   mType;
    }

    private TroyNotification(Type type, int handle, String appId) {
        this.handle = handle;
        this.appId = appId;
        this.type = type;
    }

    public String getMethodName() {
        // Any type other than DEVICE_CLOSED, including null, gives the opened method name.
        return (type == Type.DEVICE_CLOSED) ? "troydeviceclosed" : "troydeviceopened";
    }

    public RpcRequest createRpcRequest() {
        return new RpcRequest.Builder()
                .setMethod(getMethodName())
                .setParams(this)
                .build();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // JsonObject
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject object = new JSONObject();
            // type is not written here; it travels only as the RPC method name.
            object.put("handle", handle);
            object.put("appId", appId);
            return object;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The fields are public and mutable, so they can change after build and alter later JSON or
     * method names.
     */
    public String appId;
    public int handle;
    public Type type;
}
