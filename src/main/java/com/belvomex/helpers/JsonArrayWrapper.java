package com.belvomex.helpers;

import com.belvomex.json.JsonArray;

import org.json.JSONArray;

/**
 * Presents a plain org.json array as a {@link JsonArray}; a null array stays null.
 */
public final class JsonArrayWrapper implements JsonArray {
    private final JSONArray array;

    public JsonArrayWrapper(JSONArray array) {
        this.array = array;
    }

    @Override
    public JSONArray toJsonArray() {
        // Returns the held array itself, so a change made through either reference is seen by
        // both.
        return array;
    }
}
