/*
 * Holds the outcome of one decode. A success carries the symbology's DataSource and the raw
 * decoded bytes; a failure carries a nonzero result code with no source and no bytes. valueOf and
 * toJsonObject convert to and from org.json objects, carrying the bytes as a JSON array of
 * numbers, and getString turns the bytes into text.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DecodedData contains the data decoded by Capture after scanning a symbology.
 */
public final class DecodedData implements JsonObject {
    private static final Logger LOG = Logger.getLogger(DecodedData.class.getName());

    /**
     * A result of 0 means success and any other value marks a failed decode. Only successes carry
     * a data source and bytes.
     */
    public static final long RESULT_SUCCESS = 0;

    public final DataSource dataSource;
    public final byte[] data;
    public final long result;

    /**
     * Creates a new instance of DecodedData
     */
    private DecodedData(DataSource dataSource, byte[] data, long result) {
        this.dataSource = dataSource;
        this.data = data;
        this.result = result;
    }

    private DecodedData(DataSource dataSource, byte[] data) {
        this(dataSource, data, RESULT_SUCCESS);
    }

    /**
     * Returns a new instance of DecodedData
     */
    public static DecodedData create(int symbologyId, byte[] data) {
        return new DecodedData(DataSource.create(symbologyId), data);
    }

    /**
     * Returns a new instance of DecodedData
     */
    public static DecodedData create(long result) {
        // In this failure form both dataSource and data are null, so callers must check result
        // before using them.
        return new DecodedData(null, null, result);
    }

    /**
     * Returns a new instance of DecodedData constructed from the content of an
     * org.json.JSONObject.
     */
    public static DecodedData valueOf(JSONObject json) {
        try {
            // Logs the entire incoming object at warning level on every call.
            LOG.warning(json.toString());
            // If the result key is absent, the decode is treated as a success.
            long result = RESULT_SUCCESS;
            if (json.has("result")) {
                result = json.getLong("result");
            }
            if (result == RESULT_SUCCESS) {
                final JSONArray jsonArray = json.getJSONArray("data");
                final byte[] data = new byte[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // Each number is narrowed to a byte, keeping its low eight bits, so 200
                        // becomes -56. An element that is not a number is logged and left as 0 in
                        // the array.
                        data[i] = (byte) jsonArray.getInt(i);
                    } catch (JSONException e) {
                        LOG.warning("Skipping byte: " + e.getMessage());
                    }
                }
                // The id selects the DataSource, which is built with no status.
                return create(json.getInt("id"),
                        data);
            }
            return create(result);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns a new org.json.JSONObject constructed from this object.
     */
    @Override
    public JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            // A failed decode has no DataSource, so it writes id 0 and an empty name instead of
            // dereferencing null.
            json.put("id", result == RESULT_SUCCESS ? dataSource.id : 0);
            json.put("name", result == RESULT_SUCCESS ? dataSource.name : "");

            // Boxed Bytes are needed to build the JSONArray from a List. A null data array yields
            // an empty JSON array. Bytes are written as signed values, so one read in as 200 goes
            // out as -56.
            final Byte[] jsonData = new Byte[(data != null) ? data.length : 0];
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    jsonData[i] = data[i];
                }
            }
            json.put("data", new JSONArray(Arrays.asList(jsonData)));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return json;
    }

    @Override
    public int hashCode() {
        int result = dataSource != null ? dataSource.hashCode() : 0;
        result = 31 * result + (data != null ? Arrays.hashCode(data) : 0);
        // The long result is truncated to its low 32 bits before it is mixed in.
        result = 31 * result + (int) this.result;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DecodedData srcObj = (DecodedData) o;

        if (result != srcObj.result) return false;
        if (!Objects.equals(dataSource, srcObj.dataSource)) return false;
        if (!Arrays.equals(data, srcObj.data)) return false;
        return true;
    }

    public long getResult() {
        return result;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public byte[] getData() {
        // Returns the object's own array, not a copy. A failure yields a new empty array instead
        // of null.
        return (data == null) ? new byte[0] : data;
    }

    /**
     * Returns the UTF-8 encoded String contained in data byte array
     */
    public String getString() {
        return getString(Charset.forName("UTF-8"));
    }

    /**
     * @param charset the charset to use to convert to String
     * @return the String contained in data byte array
     */
    public String getString(Charset charset) {
        // Returns null, not an empty string, when there are no bytes.
        return (data == null) ? null : new String(data, charset);
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }
}
