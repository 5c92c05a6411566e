/*
 * Holds an immutable error code and message and renders them as a two-key JSON object. Instances
 * come only from the nested Builder, whose setters can be chained in any order before build.
 */
package com.belvomex.capture.troy;

import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error a SocketCam device answers to a property request it could not serve.
 * JSON form: {"code": code, "message": message}.
 */
public final class PropertyError implements JsonObject {
    private final int errorCode;
    private final String errorMessage;

    private PropertyError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            return new JSONObject().put("code", errorCode).put("message", errorMessage);
        } catch (JSONException e) {
            // org.json's put throws only for a null key or a non-finite number, and neither can
            // occur here, so the checked exception is rethrown unchecked. A null message drops the
            // "message" key.
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        /**
         * A field left unset builds an error with code 0 and a null message.
         */
        private int errorCode;
        private String errorMessage;

        public Builder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public PropertyError build() {
            return new PropertyError(errorCode, errorMessage);
        }
    }
}
