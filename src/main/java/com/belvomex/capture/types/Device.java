package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device as Capture describes it: its type code (see {@link DeviceType}), its guid and its
 * friendly name. JSON form: {"type": type, "guid": guid, "name": name}.
 */
public final class Device implements JsonObject {
    /**
     * Stands for "no device": type kNone with an empty guid and an empty name.
     */
    public static final Device NONE = new Device(DeviceType.kNone, "", "");

    public final int type;
    public final String guid;
    public final String name;

    public Device(int type, String guid, String name) {
        this.type = type;
        this.guid = guid;
        this.name = name;
    }

    public static Device valueOf(JSONObject json) throws JSONException {
        // type and guid are required, and getInt/getString throw JSONException when either is
        // absent. A missing name becomes the empty string.
        return new Device(json.getInt("type"), json.getString("guid"), json.optString("name"));
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            // A null guid or name removes its key from the JSON instead of writing null.
            return new JSONObject().put("type", type).put("guid", guid).put("name", name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Device{type=" + type + ", guid=" + guid + ", name=" + name + "}";
    }
}
