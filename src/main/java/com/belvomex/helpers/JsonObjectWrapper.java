package com.belvomex.helpers;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

/**
 * Presents a plain org.json object as a {@link JsonObject}; a null object stays null.
 */
public final class JsonObjectWrapper implements JsonObject {
    private final JSONObject object;

    public JsonObjectWrapper(JSONObject object) {
        this.object = object;
    }

    @Override
    public JSONObject toJsonObject() {
        // Returns the held object itself, so a change made through either reference is seen by
        // both. The result may be null.
        return object;
    }
}
