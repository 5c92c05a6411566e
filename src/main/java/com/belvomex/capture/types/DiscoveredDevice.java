package com.belvomex.capture.types;

import org.json.JSONObject;

/**
 * A device found by a discovery, not yet connected: its name and identifier as the discovery
 * event reports them.
 */
public final class DiscoveredDevice {
    public final String name;
    public final String identifier;

    private DiscoveredDevice(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public static DiscoveredDevice valueOf(JSONObject json) {
        // Never throws: a missing name or identifierUuid becomes the empty string.
        return new DiscoveredDevice(json.optString("name"), json.optString("identifierUuid"));
    }
}
