/*
 * Defines an immutable tagged value: a numeric property id, a type code, and at most one payload
 * slot that the type code selects. The overloaded create factories pick the type code from the
 * static Java type of the argument. valueOf reads a JSON object with id, type and value keys and
 * dispatches on the type code to those same factories, and toJsonObject writes the same shape
 * back. equals and hashCode compare the id, the type and every payload field except object.
 * JSONException is passed on unchecked through rethrow, so neither conversion declares it.
 */
package com.belvomex.capture;

import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.Version;
import com.belvomex.json.JsonObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capture can get or set information from the source of the data.
 * This structure is used to define a property to set or get.
 * A property holds a single value such as a byte, an integer, a string or an array of integers.
 * the "type" is the property type such as byte, or long.
 * the "array" property contains the array in case the type is an array
 * The other properties are internal used to store any type of value depending on
 * the property's type code.
 */
public final class Property implements JsonObject {
    /**
     * Every factory goes through this constructor, so the array field is never null: payloads
     * other than arrays get an empty list.
     */
    private Property(
            int id,
            int type,
            @Nullable List<Integer> array,
            @Nullable Byte byte_,
            @Nullable Integer int_,
            @Nullable String string,
            @Nullable DataSource dataSource,
            @Nullable Version version,
            @Nullable Object object) {
        if (array == null) {
            array = Collections.emptyList();
        }

        this.id = id;
        this.type = type;
        // The list is copied first and then wrapped, so later edits to the caller's list do not
        // reach this property, and callers of getArray cannot change it.
        this.array = Collections.unmodifiableList(new ArrayList<>(array));
        this.byte_ = byte_;
        this.int_ = int_;
        this.string = string;
        this.dataSource = dataSource;
        this.version = version;
        this.object = object;
    }

    /**
     * TYPE_NONE carries only the id; every payload field stays null and the array stays empty.
     */
    public static Property create(int id) {
        return new Property(id, TYPE_NONE, null, null, null, null, null, null, null);
    }

    public static Property create(int id, List<Integer> array) {
        return new Property(id, TYPE_ARRAY, array, null, null, null, null, null, null);
    }

    /**
     * Each byte is widened with its sign kept, so (byte) 0xFF is stored as -1, not 255.
     */
    public static Property create(int id, byte[] array) {
        List<Integer> values = new ArrayList<>(array.length);
        for (int i = 0; i < array.length; i++) {
            values.add((int) array[i]);
        }

        return new Property(id, TYPE_ARRAY, values, null, null, null, null, null, null);
    }

    public static Property create(int id, Byte value) {
        return new Property(id, TYPE_BYTE, null, value, null, null, null, null, null);
    }

    /**
     * An Integer is tagged TYPE_LONG even though only 32 bits are held; toJsonObject writes it
     * under the same type code.
     */
    public static Property create(int id, Integer value) {
        return new Property(id, TYPE_LONG, null, null, value, null, null, null, null);
    }

    public static Property create(int id, String value) {
        return new Property(id, TYPE_STRING, null, null, null, value, null, null, null);
    }

    public static Property create(int id, DataSource dataSource) {
        return new Property(id, TYPE_DATA_SOURCE, null, null, null, null, dataSource, null, null);
    }

    public static Property create(int id, Version version) {
        return new Property(id, TYPE_VERSION, null, null, null, null, null, version, null);
    }

    /**
     * Overloads are chosen at compile time, so an Integer or String held in a variable of static
     * type Object takes this path and becomes TYPE_OBJECT.
     */
    public static Property create(int id, Object value) {
        return new Property(id, TYPE_OBJECT, null, null, null, null, null, null, value);
    }

    /**
     * Create a Property from a JsonObject. Required fields to build to JsonObject are
     * - id int Representing the property id
     * - type int representing the property's type
     * - value contains the property value. It could be a JSONArray, an integer, a string, a JSonObject,
     * depending of the property's type
     *
     * @param object represents the JSONObject to deconstruct to build to Property
     * @return a Property instance, or null if the type is not handled
     */
    @Nullable
    public static Property valueOf(JSONObject object) {
        try {
            Property property = null;
            final int id = object.getInt(KEY_ID);
            final int type = object.getInt(KEY_TYPE);

            // Codes with no case, such as TYPE_NOT_APPLICABLE, TYPE_LAST_TYPE or any unknown
            // number, skip every branch and leave property null.
            switch (type) {
                case TYPE_NONE:
                    property = create(id);
                    break;
                case TYPE_BYTE:
                    // The value is read as an int and narrowed in Companion.byteFromInt, so values
                    // outside -128..127 wrap instead of failing.
                    property = create(id, Companion.byteFromInt(object.getInt(KEY_VALUE)));
                    break;
                case TYPE_LONG:
                    property = create(id, object.getInt(KEY_VALUE));
                    break;
                case TYPE_ARRAY:
                    // Every element of the value array must read as an int, or the whole call
                    // fails with JSONException.
                    property = create(id, Companion.intListFromJsonArray(object.getJSONArray(KEY_VALUE)));
                    break;
                case TYPE_STRING:
                    property = create(id, object.getString(KEY_VALUE));
                    break;
                case TYPE_DATA_SOURCE:
                    property = create(id, DataSource.valueOf(object.getJSONObject(KEY_VALUE)));
                    break;
                case TYPE_VERSION:
                    property = create(id, Version.valueOf(object.getJSONObject(KEY_VALUE)));
                    break;
                // Enum-typed properties are always rejected, both here and in toJsonObject.
                case TYPE_ENUM:
                    throw new UnsupportedOperationException("Not supported in Capture");
                case TYPE_OBJECT:
                    // Only the overlay-view id is accepted as an object property; its value key is
                    // never read, and a fresh placeholder Object becomes the payload.
                    if (id == DEVICE_OVERLAY_VIEW) {
                        property = create(id, new Object());
                    } else {
                        throw new UnsupportedOperationException("Not supported in Capture");
                    }
                    break;
            }

            return property;
        } catch (JSONException e) {
            // rethrow always throws the original JSONException itself; the throw keyword is there
            // only so the compiler sees the catch block end.
            throw rethrow(e);
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////
//  JsonObject implementation
//////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject object = new JSONObject();
            object.put(KEY_ID, id);
            object.put(KEY_TYPE, type);
            // Each case writes the payload field that matches the type code, the same pairing that
            // valueOf reads back, so a property survives a round trip.
            switch (type) {
                case TYPE_NONE:
                    // TYPE_NONE writes no value key, matching valueOf, which reads none for this
                    // type.
                    break;
                case TYPE_BYTE:
                    object.put(KEY_VALUE, byte_);
                    break;
                case TYPE_LONG:
                    object.put(KEY_VALUE, int_);
                    break;
                case TYPE_ARRAY:
                    // The boxed integers become a JSON array, which valueOf reads back element by
                    // element through intListFromJsonArray.
                    object.put(KEY_VALUE, new JSONArray(array));
                    break;
                case TYPE_STRING:
                    object.put(KEY_VALUE, string);
                    break;
                case TYPE_DATA_SOURCE:
                    object.put(KEY_VALUE, dataSource.toJsonObject());
                    break;
                case TYPE_VERSION:
                    object.put(KEY_VALUE, version.toJsonObject());
                    break;
                case TYPE_ENUM:
                    throw new UnsupportedOperationException("Not supported in Capture");
                // For the overlay-view id only id and type are written; the object payload is
                // never put into JSON, and valueOf rebuilds a placeholder instead.
                case TYPE_OBJECT:
                    if (id != DEVICE_OVERLAY_VIEW) {
                        throw new UnsupportedOperationException("Not supported in Capture");
                    }

                    break;
            }
            return object;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////
// Object methods implementation
///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int hashCode() {
        // Each field folds into a running value multiplied by 31. The object field is left out,
        // which keeps hashCode consistent with equals.
        int result = id;
        result = 31 * result + type;
        result = 31 * result + (array != null ? array.hashCode() : 0);
        result = 31 * result + (byte_ != null ? byte_.hashCode() : 0);
        result = 31 * result + (int_ != null ? int_.hashCode() : 0);
        result = 31 * result + (string != null ? string.hashCode() : 0);
        result = 31 * result + (dataSource != null ? dataSource.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes instead of using instanceof is enough here because the class is final.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        Property property = (Property) o;

        if (id != property.id) {
            return false;
        }
        if (type != property.type) {
            return false;
        }
        if (array != null ? !array.equals(property.array) : property.array != null) {
            return false;
        }
        if (byte_ != null ? !byte_.equals(property.byte_) : property.byte_ != null) {
            return false;
        }
        if (int_ != null ? !int_.equals(property.int_) : property.int_ != null) {
            return false;
        }
        if (string != null ? !string.equals(property.string) : property.string != null) {
            return false;
        }
        if (dataSource != null ? !dataSource.equals(property.dataSource) : property.dataSource != null) {
            return false;
        }
        // object is not compared, so two TYPE_OBJECT properties with the same id are equal
        // whatever their payloads are.
        return version != null ? version.equals(property.version) : property.version == null;
    }

//////////////////////////////////////////////////////////////////////////////////////////////
// Accessors
//////////////////////////////////////////////////////////////////////////////////////////////

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public List<Integer> getArray() {
        return array;
    }

    /**
     * Returns 0 both for a byte value of 0 and for properties of any other type, so check getType
     * first to tell these apart.
     */
    public byte getByte() {
        return (byte_ != null ? byte_ : 0);
    }

    /**
     * As with getByte, 0 is also the result when the property holds no integer payload.
     */
    public int getInt() {
        return (int_ != null ? int_ : 0);
    }

    /**
     * Returns null unless the property was created as TYPE_STRING.
     */
    public String getString() {
        return string;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public Version getVersion() {
        return version;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler asks for no throws
        // clause. The cast is erased at run time, so the checked exception passes through
        // unchanged, and the method never returns normally.
        throw (T) thrown;
    }

//////////////////////////////////////////////////////////////////////////////////////////////
// Internal types, companion, constants
//////////////////////////////////////////////////////////////////////////////////////////////

    public static final int TYPE_NONE = 0;
    /**
     * No factory produces this code, and valueOf returns null for it.
     */
    public static final int TYPE_NOT_APPLICABLE = 1;
    public static final int TYPE_BYTE = 2;
    public static final int TYPE_LONG = 3;
    public static final int TYPE_ARRAY = 4;
    public static final int TYPE_STRING = 5;
    public static final int TYPE_VERSION = 6;
    public static final int TYPE_DATA_SOURCE = 7;
    public static final int TYPE_ENUM = 8;
    public static final int TYPE_OBJECT = 9;
    /**
     * Equals TYPE_OBJECT plus one; neither switch has a case for it.
     */
    public static final int TYPE_LAST_TYPE = 10;

    /**
     * SOURCE retention means the annotation is dropped at compile time and is absent from the
     * class file.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PropertyType {
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // JSON keys and fields
    //////////////////////////////////////////////////////////////////////////////////////////////

    private static final String KEY_ID = "id";
    /**
     * Together with KEY_ID, these names are shared by valueOf and toJsonObject, so changing one
     * breaks reading JSON that the other side wrote.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_VALUE = "value";

    /**
     * The fields are public and final: only the payload matching type is set, the others stay
     * null, and array is an empty list unless the type is TYPE_ARRAY.
     */
    public final int id;
    public final int type;
    public final List<Integer> array;
    public final Byte byte_;
    public final Integer int_;
    public final String string;
    public final DataSource dataSource;
    public final Version version;
    /**
     * Has no getter and is excluded from equals, hashCode and JSON output.
     */
    public final Object object;

    @SuppressWarnings("WeakerAccess")
    private static final class Companion {
        private Companion() {
            // Throwing here stops instantiation even through reflection; only the static helpers
            // are meant to be used.
            throw new UnsupportedOperationException(getClass().getSimpleName() + " is a companion class. Do not instantiate.");
        }

        private static Byte byteFromInt(int value) {
            // The narrowing cast keeps the low 8 bits: 300 (0x12C) becomes 44 (0x2C), and 200
            // becomes -56.
            return (byte) value;
        }

        private static List<Integer> intListFromJsonArray(JSONArray array) throws JSONException {
            // Presized to the JSON array's length, since exactly one Integer is added per element.
            ArrayList<Integer> values = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getInt(i));
            }
            return values;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PropertyId {
    }

    /**
     * Of these ids, only DEVICE_OVERLAY_VIEW is consulted by this class, in valueOf and
     * toJsonObject.
     */
    public static final int DEVICE_VERSION = 0x00010000;
    public static final int DEVICE_CHANGE_ID = 0x0001000A;
    public static final int DEVICE_BUTTONS_STATUS = 0x00010100;
    public static final int DEVICE_TYPE = 0x00010002;
    public static final int DEVICE_SECURITY_MODE = 0x00020101;
    public static final int DEVICE_LOCAL_ACKNOWLEDGMENT = 0x00020109;
    public static final int DEVICE_LOCAL_DECODE_ACTION = 0x0002010C;
    public static final int DEVICE_CONNECTION_BEEP_CONFIG = 0x00020117;
    public static final int DEVICE_FLASH = 0x00020118;
    public static final int DEVICE_START_UP_ROLE_S_P_P = 0x00020116;
    public static final int DEVICE_DATA_FORMAT = 0x0002000B;
    public static final int DEVICE_PREAMBLE = 0x00050007;
    public static final int DEVICE_POSTAMBLE = 0x00050008;
    public static final int DEVICE_FRIENDLY_NAME = 0x00050100;
    public static final int DEVICE_CONNECT_REASON = 0x00010114;
    public static final int DEVICE_BATTERY_LEVEL = 0x0001010B;
    public static final int DEVICE_POWER_STATE = 0x00010115;
    public static final int DEVICE_DELETE_PAIRING_BONDING = 0x00120103;
    public static final int DEVICE_DISCONNECT = 0x00120111;
    public static final int DEVICE_RESTORE_FACTORY_DEFAULTS = 0x00100104;
    public static final int DEVICE_SET_POWER_OFF = 0x00100105;
    /**
     * Hex literals with the top bit set, such as this one, are negative as Java ints.
     */
    public static final int MONITOR_MODE = 0x80240006;
    public static final int UNIQUE_DEVICE_IDENTIFIER = 0x00510202;
    public static final int DEVICE_DATA_CONFIRMATION = 0x0013010A;
    public static final int DATA_CONFIRMATION_ACTION = 0x80030005;
    public static final int DATA_CONFIRMATION_MODE = 0x80020004;
    public static final int DEVICE_THEME_SELECTION = 0x0004011D;
    public static final int DEVICE_THEME_SELECTION_MASK = 0x0004011E;
    public static final int DEVICE_CAPABILITIES = 0x00210009;
    public static final int DEVICE_OVERLAY_VIEW = 0x00090119;
    public static final int DEVICE_NOTIFICATIONS = 0x00030113;
    public static final int DEVICE_PROFILE_CONFIG = 0x00040110;
    public static final int DEVICE_SPECIFIC = 0x00440003;
    public static final int DEVICE_DATA_STORE = 0x00440112;
    public static final int CONFIGURATION = 0x80550003;
    public static final int DEVICE_PIN_CODE = 0x00150102;
    public static final int DEVICE_DATA_SOURCE = 0x00770004;
    public static final int START_DISCOVERY = 0x00130200;
    public static final int DEVICE_SOUND_CONFIG = 0x00240107;
    public static final int DEVICE_RUMBLE_CONFIG = 0x0024010F;
    public static final int DEVICE_APPLY_CONFIG = 0x00100006;
    public static final int DEVICE_TRIGGER = 0x00120005;
    public static final int ABORT = 0x80100000;
    public static final int PC_SC_TAG_TRANSMIT = 0x0044011B;
    public static final int PC_SC_COUPLER_CONTROL = 0x0044011C;
    public static final int SOCKETCAM_STATUS = 0x80020007;
    public static final int INTERFACE_VERSION = 0x80010000;
    public static final int CAPTURE_VERSION = 0x80010001;
    public static final int DEVICE_BLUETOOTH_ADDRESS = 0x0001010D;
    public static final int DEVICE_STATISTIC_COUNTERS = 0x0001010E;
    public static final int DEVICE_TIMERS = 0x00040108;
    public static final int DEVICE_STAND_CONFIG = 0x0003011A;

    public static final int FAVORITE = 0x00050201;
    
    public static final int DATA_EDITING_IMPORT_EXPORT = 0x80550012;
    public static final int DATA_EDITING_OPERATION = 0x80550011;
    public static final int DATA_EDITING_CURRENT_PROFILE = 0x8005000A;
    public static final int DATA_EDITING_PROFILE = 0x80050009;
    public static final int DATA_EDITING_TRIGGER_SYMBOLOGIES = 0x8055000B;
    public static final int DATA_EDITING_TRIGGER_MIN_LENGTH = 0x8055000C;
    public static final int DATA_EDITING_TRIGGER_MAX_LENGTH = 0x8055000D;
    public static final int DATA_EDITING_TRIGGER_CONTAINS = 0x80550010;
    public static final int DATA_EDITING_TRIGGER_STARTS_BY = 0x8055000E;
    public static final int DATA_EDITING_TRIGGER_ENDS_WITH = 0x8055000F;
}
