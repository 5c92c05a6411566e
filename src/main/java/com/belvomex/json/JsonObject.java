package com.belvomex.json;

import org.json.JSONObject;

/**
 * A type that can render itself as an org.json object.
 */
public interface JsonObject {
    /**
     * Device and PropertyError build a new object on each call. JsonObjectWrapper returns the
     * object it holds.
     */
    JSONObject toJsonObject();
}
