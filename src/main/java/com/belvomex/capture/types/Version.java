/*
 * Immutable record of a four-part version number plus a build timestamp of year, month, day, hour
 * and minute. create and valueOf build it, and toString renders it for display. toJsonObject
 * writes the same nine keys that valueOf reads, so a round trip gives an equal object.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class Version implements JsonObject {
    public final int major;
    public final int middle;
    public final int minor;
    public final int build;
    public final int year;
    public final int month;
    public final int day;
    public final int hour;
    public final int minute;

    private Version(int major,
                   int middle,
                   int minor,
                   int build,
                   int year,
                   int month,
                   int day,
                   int hour,
                   int minute) {
        this.major  = major;
        this.middle = middle;
        this.minor  = minor;
        this.build  = build;
        this.year   = year;
        this.month  = month;
        this.day    = day;
        this.hour   = hour;
        this.minute = minute;
    }

    /**
     * Public factory, needed because the constructor is private. No argument is range-checked, so
     * every int is stored as given.
     */
    public static Version create(int major,
                                 int middle,
                                 int minor,
                                 int build,
                                 int year,
                                 int month,
                                 int day,
                                 int hour,
                                 int minute) {
        return new Version(major, middle, minor, build, year, month, day, hour, minute);
    }

    /**
     * All nine keys are required. A missing or non-integer value raises JSONException, which is
     * rethrown unchecked.
     */
    public static Version valueOf(JSONObject json) {
        try {
            return new Version(json.getInt("major"),
                    json.getInt("middle"),
                    json.getInt("minor"),
                    json.getInt("build"),
                    json.getInt("year"),
                    json.getInt("month"),
                    json.getInt("day"),
                    json.getInt("hour"),
                    json.getInt("minute"));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int hashCode() {
        // Folds all nine fields with the 31-multiplier pattern, the same fields equals compares,
        // so equal versions hash alike.
        int result = major;
        result = 31 * result + middle;
        result = 31 * result + minor;
        result = 31 * result + build;
        result = 31 * result + year;
        result = 31 * result + month;
        result = 31 * result + day;
        result = 31 * result + hour;
        result = 31 * result + minute;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Version v = (Version) o;

        if (major != v.major) return false;
        if (middle != v.middle) return false;
        if (minor != v.minor) return false;
        if (build != v.build) return false;
        if (year != v.year) return false;
        if (month != v.month) return false;
        if (day != v.day) return false;
        if (hour != v.hour) return false;
        if (minute != v.minute) return false;

        return true;
    }


    @Override
    public String toString() {
        // Joins the four version parts with dots, then adds the timestamp. Month, day, hour and
        // minute are zero-padded to two digits, so a minute of 5 prints as 05; the version parts
        // and the year are not padded.
        return String.format("%d.%d.%d.%d %d-%02d-%02d %02d:%02d",
                major,
                middle,
                minor,
                build,
                year,
                month,
                day,
                hour,
                minute);
    }

    @Override
    public JSONObject toJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("major", major);
            json.put("middle", middle);
            json.put("minor", minor);
            json.put("build", build);
            json.put("year", year);
            json.put("month", month);
            json.put("day", day);
            json.put("hour", hour);
            json.put("minute", minute);
        } catch(JSONException e) {
            throw sneakyThrow(e);
        }
        return json;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable e) throws E {
        // The erased cast rethrows the checked JSONException unchanged without a throws clause.
        // The return type lets callers write "throw sneakyThrow(e)".
        throw (E) e;
    }
}
