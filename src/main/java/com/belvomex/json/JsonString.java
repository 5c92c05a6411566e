package com.belvomex.json;

/**
 * A type that can render itself as JSON text.
 */
public interface JsonString {
    /**
     * The text form, for callers that pass JSON as a string instead of an org.json value.
     */
    String toJsonString();
}
