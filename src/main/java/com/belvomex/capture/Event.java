/*
 * Holds one Capture event as its id, a type code and one value slot that the type selects, and
 * converts it to and from JSON. Each factory sets the type from the value's kind, valueOf chooses
 * the factory by the JSON type, and toJsonObject writes the value key only for the types that
 * carry one. A round trip thus keeps id, type and value for the known types.
 */
package com.belvomex.capture;

import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;
import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event reported by Capture: its id and a value whose kind the type code gives. Event ids:
 * 1 device arrival, 2 device removal, 5 decoded data, 6 power state, 7 buttons, 8 battery level,
 * 9 listener started, 10 device ownership, 11 device manager arrival, 13 device discovered,
 * 14 discovery end.
 * <p>
 * JSON form: {"id": id, "type": type, "value": value}, the value left out for TYPE_NONE.
 */
public final class Event implements JsonObject {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_BYTE = 2;
    public static final int TYPE_LONG = 3;
    public static final int TYPE_STRING = 5;
    public static final int TYPE_DECODED_DATA = 6;
    public static final int TYPE_DEVICE = 7;

    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_VALUE = "value";

    public final int id;
    public final int type;
    public final Device device;
    /**
     * Backs both byte and long values, and getInt and getByte narrow it, e.g. 0x1FF reads as 511
     * from getInt and -1 from getByte.
     */
    private final long long_;
    private final String string;
    private final DecodedData decodedData;

    private Event(int id, int type, long long_, String string, DecodedData decodedData, Device device) {
        this.id = id;
        this.type = type;
        this.long_ = long_;
        this.string = string;
        this.decodedData = decodedData;
        this.device = device;
    }

    public static Event create(int id) {
        return new Event(id, TYPE_NONE, 0, null, null, null);
    }

    public static Event create(int id, DecodedData decodedData) {
        return new Event(id, TYPE_DECODED_DATA, 0, null, decodedData, null);
    }

    public static Event create(int id, Device device) {
        return new Event(id, TYPE_DEVICE, 0, null, null, device);
    }

    /**
     * Only TYPE_BYTE and TYPE_LONG make toJsonObject write this value; any other type given here
     * leaves it out of the JSON form.
     */
    public static Event create(int id, int type, long value) {
        return new Event(id, type, value, null, null, null);
    }

    public static Event create(int id, String value) {
        return new Event(id, TYPE_STRING, 0, value, null, null);
    }

    /**
     * Reads an event from its JSON form; an unknown type code keeps only the id.
     */
    public static Event valueOf(JSONObject json) throws JSONException {
        int id = json.getInt(KEY_ID);
        // A missing type reads as TYPE_NONE. The value key is read only for the types that need
        // it, and there a missing or mistyped value throws JSONException.
        int type = json.optInt(KEY_TYPE, TYPE_NONE);
        switch (type) {
            case TYPE_BYTE:
            case TYPE_LONG:
                return create(id, type, json.getLong(KEY_VALUE));
            case TYPE_STRING:
                return create(id, json.getString(KEY_VALUE));
            case TYPE_DECODED_DATA:
                return create(id, DecodedData.valueOf(json.getJSONObject(KEY_VALUE)));
            case TYPE_DEVICE:
                return create(id, Device.valueOf(json.getJSONObject(KEY_VALUE)));
            // TYPE_NONE and any unknown type end here, keeping only the id.
            default:
                return create(id);
        }
    }

    public int getId() {
        return id;
    }

    public int getInt() {
        return (int) long_;
    }

    public byte getByte() {
        return (byte) long_;
    }

    public String getString() {
        return string;
    }

    public DecodedData getDecodedData() {
        return decodedData;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject json = new JSONObject().put(KEY_ID, id).put(KEY_TYPE, type);
            switch (type) {
                case TYPE_BYTE:
                case TYPE_LONG:
                    json.put(KEY_VALUE, long_);
                    break;
                case TYPE_STRING:
                    json.put(KEY_VALUE, string);
                    break;
                case TYPE_DECODED_DATA:
                    // A null decodedData or device under its type throws NullPointerException
                    // here.
                    json.put(KEY_VALUE, decodedData.toJsonObject());
                    break;
                case TYPE_DEVICE:
                    json.put(KEY_VALUE, device.toJsonObject());
                    break;
                default:
                    break;
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Builds a new JSONObject on each call.
        return toJsonObject().toString();
    }
}
