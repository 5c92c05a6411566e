package com.belvomex.json;

import org.json.JSONArray;

/**
 * A type that can render itself as an org.json array.
 */
public interface JsonArray {
    /**
     * JsonArrayWrapper returns the array it holds, and that array may be null.
     */
    JSONArray toJsonArray();
}
