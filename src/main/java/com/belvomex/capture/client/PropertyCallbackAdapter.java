/*
 * Adapts an rpc response into a single PropertyCallback outcome: the device property get and set
 * requests wrap each caller's callback in a new adapter, and onComplete then receives either a
 * parsed property with a null error or an error with a null property.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.utils.ExceptionUtils;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PropertyCallbackAdapter turns an rpc response into a property or an error
 * passed to a PropertyCallback.
 */
public class PropertyCallbackAdapter implements RpcRequest.Callback {

    private static final Logger logger = Logger.getLogger(
            PropertyCallbackAdapter.class.getName());

    private final PropertyCallback callback;

    public PropertyCallbackAdapter(PropertyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcResponse response) {
        // A response with no error object counts as success and its result is parsed; otherwise
        // the result is ignored and only the error is reported.
        if  (response.getError() == null) {
            JSONObject result = response.getResult();
            try {
                logger.fine("PropertyCallbackAdapter onResponse " +
                        response.getError());
                // A missing "property" key or a malformed property object throws JSONException,
                // which reaches the callback as an error with code 123 instead of propagating.
                JSONObject jsonObject = result.getJSONObject("property");
                callback.onComplete(null, Property.valueOf(jsonObject));
            }
            catch (JSONException e) {
                logger.severe(ExceptionUtils.getStackTraceString(e));
                callback.onComplete(new CaptureError(
                        123, e.getMessage()),
                        null);
            }
        }
        else {
            // The rpc error object is handed to CaptureError, so the callback sees the service's
            // error rather than a locally made one.
            callback.onComplete(new CaptureError(response.getError()),
                    null);
        }
    }
}
