/*
 * Describes one source of scanned data, a barcode symbology or an NFC tag type, by its integer id,
 * and resolves a display name from that id when the object is built. Instances come from the two
 * create factories or from valueOf, which reads an id and a status out of an org.json object, and
 * toJsonObject writes the fields back out. Names for ids 0x0000 through 0x002F come from the NAMES
 * array by index, names for tag-type ids come from dataSourceMap, and any other id is named
 * "Unknown". Instances are immutable and compare by id, flags, name and status.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataSource implements JsonObject {

    /**
     * Each symbology id that has a display name also indexes NAMES at the same position, so
     * ID_AZTEC, 0x0002, reads NAMES[2], which is "Aztec".
     */
    public static final int ID_NOT_SPECIFIED = 0x0000;
    public static final int ID_AUSTRALIA_POST = 0x0001;
    public static final int ID_AZTEC = 0x0002;
    public static final int ID_BOOKLAND_EAN = 0x0003;
    public static final int ID_BRITISH_POST = 0x0004;
    public static final int ID_CANADA_POST = 0x0005;
    public static final int ID_CHINESE_2OF5 = 0x0006;
    public static final int ID_CODABAR = 0x0007;
    public static final int ID_CODABLOCK_A = 0x0008;
    public static final int ID_CODABLOCK_F = 0x0009;
    public static final int ID_CODE_11 = 0x000A;
    public static final int ID_CODE_39 = 0x000B;
    public static final int ID_CODE_39_EXTENDED = 0x000C;
    public static final int ID_CODE_39_TRIOPTIC = 0x000D;
    public static final int ID_CODE_93 = 0x000E;
    public static final int ID_CODE_128 = 0x000F;
    public static final int ID_DATA_MATRIX = 0x0010;
    public static final int ID_DUTCH_POST = 0x0011;
    public static final int ID_EAN_8 = 0x0012;
    public static final int ID_EAN_13 = 0x0013;
    public static final int ID_EAN_128 = 0x0014;
    public static final int ID_EAN_128_IRREGULAR = 0x0015;
    public static final int ID_EAN_UCC_COMPOSITE_AB = 0x0016;
    public static final int ID_EAN_UCC_COMPOSITE_C = 0x0017;
    public static final int ID_GS1_DATABAR = 0x0018;
    public static final int ID_GS1_DATABAR_LIMITED = 0x0019;
    public static final int ID_GS1_DATABAR_EXPANDED = 0x001A;
    public static final int ID_INTERLEAVED_2OF5 = 0x001B;
    public static final int ID_ISBT_128 = 0x001C;
    public static final int ID_JAPAN_POST = 0x001D;
    public static final int ID_MATRIX_2OF5 = 0x001E;
    public static final int ID_MAXICODE = 0x001F;
    public static final int ID_MSI = 0x0020;
    public static final int ID_PDF_417 = 0x0021;
    public static final int ID_PDF_417_MICRO = 0x0022;
    public static final int ID_PLANET = 0x0023;
    public static final int ID_PLESSEY = 0x0024;
    public static final int ID_POSTNET = 0x0025;
    public static final int ID_QR_CODE = 0x0026;
    public static final int ID_STANDARD_2OF5 = 0x0027;
    public static final int ID_TELEPEN = 0x0028;
    public static final int ID_TLC_39 = 0x0029;
    public static final int ID_UPC_A = 0x002A;
    public static final int ID_UPC_E0 = 0x002B;
    public static final int ID_UPC_E1 = 0x002C;
    public static final int ID_USPS_INTELLIGENT_MAIL = 0x002D;
    public static final int ID_DIRECT_PART_MARKING = 0x002E;
    public static final int ID_HAN_XIN = 0x002F;
    public static final int ID_DIGIMARC = 0x0031;
    public static final int ID_KOREA_POST = 0x0032;
    public static final int ID_DOT_CODE = 0x0030;
    /// Helper last item of symbology Id.
    public static final int ID_LAST_SYMBOLOGY_ID = 0x0033;

    /// Tags Type values.

    public static final int ID_ISO_14443_TYPE_A = 0x0100;
    public static final int ID_ISO_14443_TYPE_B = 0x0101;
    public static final int ID_FELICA = 0x0102;
    public static final int ID_ISO_15693 = 0x0103;
    public static final int ID_NXPI_CODE1 = 0x0104;
    public static final int ID_INSIDE_SECURE_PICO_TAG = 0x0105;
    public static final int ID_INNOVISION_TOPAZ_JEWEL = 0x0106;
    public static final int ID_THINFILM_NFC_BARCODE = 0x0107;
    public static final int ID_ST_MICRO_ELECTRONICS_SR = 0x0108;
    public static final int ID_ASK_CTS256B_OR_CTS512B = 0x0109;
    public static final int ID_NFC_FORUM = 0x010A;
    public static final int ID_INNOVATRON_RADIO_PROTOCOL = 0x010B;
    /// Helper last item of tags type symbologies Id.
    public static final int ID_LAST_TAG_TYPE = 0x010C;

    /**
     * NAMES is indexed directly by id, so entry n must name the constant whose value is n. It
     * holds 48 entries, which cover ids 0x0000 to 0x002F.
     */
    private static final String[] NAMES = new String[]{
            "None Specified",
            "Australia Post",
            "Aztec",
            "Bookland Ean",
            "British Post",
            "Canada Post",
            "Chinese 2of5",
            "Codabar",
            "Codablock A",
            "Codablock F",
            "Code 11",
            "Code 39",
            "Code 39 Extended",
            "Code 39 Trioptic",
            "Code 93",
            "Code 128",
            "Data Matrix",
            "Dutch Post",
            "EAN 8",
            "EAN 13",
            "EAN 128",
            "EAN 128 Irregular",
            "EAN UCC Composite AB",
            "EAN UCC Composite C",
            "GS1 Databar",
            "GS1 Databar Limited",
            "GS1 Databar Expanded",
            "Interleaved 2of5",
            "ISBT 128",
            "Japan Post",
            "Matrix 2of5",
            "Maxicode",
            "MSI",
            "PDF 417",
            "PDF 417 Micro",
            "Planet",
            "Plessey",
            "Postnet",
            "QR Code",
            "Standard 2of5",
            "Telepen",
            "TLC 39",
            "UPC A",
            "UPC E0",
            "UPC E1",
            "USPS Intelligent Mail",
            "Direct Part Marking",
            "Han Xin"
    };

    /**
     * These are the values carried by the optional status field. getStatus reports a missing
     * status as 0, which is the same as STATUS_DISABLED.
     */
    public static final int STATUS_DISABLED = 0;
    public static final int STATUS_ENABLED = 1;
    public static final int STATUS_NOT_SUPPORTED = 2;

    /**
     * Holds names for the tag-type ids. Those ids start at 0x0100, past the end of NAMES, so
     * getNameFromId looks here only after the array lookup fails. The static block below fills it
     * once.
     */
    public static final Map<Integer, String> dataSourceMap = new HashMap<>();

    static {
        dataSourceMap.put(ID_ISO_14443_TYPE_A, "ISO 14443 type A (at least level 3)");
        dataSourceMap.put(ID_ISO_14443_TYPE_B, "ISO 14443 type B (at least level 3)");
        dataSourceMap.put(ID_FELICA, "Felica");
        dataSourceMap.put(ID_ISO_15693, "ISO 15693");
        dataSourceMap.put(ID_NXPI_CODE1, "NXP ICODE1");
        dataSourceMap.put(ID_INSIDE_SECURE_PICO_TAG, "Inside Secure PicoTag");
        dataSourceMap.put(ID_INNOVISION_TOPAZ_JEWEL, "Innovision Topaz/Jewel");
        dataSourceMap.put(ID_THINFILM_NFC_BARCODE, "Thinfilm NFC Barcode");
        dataSourceMap.put(ID_ST_MICRO_ELECTRONICS_SR, "ST MicroElectronics SR family");
        dataSourceMap.put(ID_ASK_CTS256B_OR_CTS512B, "ASK CTS256B or CTS512B");
        dataSourceMap.put(ID_NFC_FORUM, "NFC Forum");
        dataSourceMap.put(ID_INNOVATRON_RADIO_PROTOCOL, "Innovatron Radio Protocol");
    }

    /**
     * Usually one of the ID_ constants, but any int is accepted, and an unmapped id gets the name
     * "Unknown".
     */
    public final int id;
    /**
     * Always null: the constructor sets it to null and no factory takes a value for it.
     */
    public final Integer flags;
    public final String name;
    /**
     * Null when the object is built through create(int). valueOf always supplies a value, using 0
     * when the JSON has none.
     */
    public final Integer status;

    /**
     * Creates a new instance of DataSource
     */

    private DataSource(int id, @Nullable Integer status) {
        this.id = id;
        this.flags = null;
        // The name is fixed at construction and is never null, so equals and hashCode can call
        // methods on it directly.
        this.name = getNameFromId(id);
        this.status = status;
    }

    /**
     * Returns a new instance of DataSource
     */
    public static DataSource create(int id) {
        return new DataSource(id, null);
    }

    /**
     * Returns a new instance of DataSource
     */
    public static DataSource create(int id, int status) {
        return new DataSource(id, status);
    }


    /**
     * Tries the array first, then the tag map, then falls back to "Unknown", so the result is
     * never null. For 0x0102 the array read throws and the map yields "Felica". For a negative id
     * both lookups miss and the method returns "Unknown".
     */
    static String getNameFromId(int id) {
        String name = null;
        try {
            // An id outside 0 to 47, including a negative one, throws
            // ArrayIndexOutOfBoundsException, which is a subclass of the caught type.
            name = NAMES[id];
        } catch (IndexOutOfBoundsException e) {
            // simply ignoring as we're trying from an other source
        }
        if (name == null) {
            name = dataSourceMap.get(id);
        }
        if (name == null) {
            name = "Unknown";
        }
        return name;
    }

    /**
     * Returns a new instance of DataSource constructed from the content of an
     * org.json.JSONObject.
     */
    public static DataSource valueOf(JSONObject json) {
        try {
            // A missing or non-integer id raises JSONException, which the catch below rethrows
            // unchecked.
            final int id = json.getInt("id");
            json.optInt("flags");
            // optInt returns 0 when status is absent, so the new object's status is non-null and
            // reads as STATUS_DISABLED.
            return create(id, json.optInt("status"));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, using the 31-multiplier pattern, so
        // equal objects hash alike. A null flags or status contributes 0.
        int result = id;
        result = 31 * result + (flags != null ? flags.hashCode() : 0);
        result = 31 * result + name.hashCode();
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataSource srcObj = (DataSource) o;

        if (id != srcObj.id) return false;
        // Objects.equals treats two nulls as equal. This matters because flags is always null and
        // status may be null.
        if (!Objects.equals(flags, srcObj.flags)) return false;
        if (!name.equals(srcObj.name)) return false;
        return Objects.equals(status, srcObj.status);
    }

    /**
     * Returns a new org.json.JSONObject constructed from this object.
     */
    @Override
    public JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            // org.json removes a key when it is put with a null value. As a result, flags never
            // appears in the output, and status appears only when it is set.
            json.put("flags", flags);
            json.put("name", name);
            json.put("status", status);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return json;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }


    public int getStatus() {
        // Unboxes the status and reports a missing one as 0.
        return null != status ? status : 0;

    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable e) throws E {
        // The cast to the type parameter E is erased at runtime, so the checked exception is
        // thrown unchanged without a throws clause. The RuntimeException return type exists only
        // so callers can write "throw sneakyThrow(e)" and the compiler sees that path end.
        throw (E) e;
    }
}
