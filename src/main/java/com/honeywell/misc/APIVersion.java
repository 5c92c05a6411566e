package com.honeywell.misc;

/**
 * Provides the version of the SDK.
 */
public class APIVersion {

    /**
     * Returns SDK version
     */
    public static String getSDKVersion() {
        // Both version getters return the same literal, so update them together.
        return "5.8.15";
    }

    /**
     * Returns API version
     */
    public static String getVersion() {
        return "5.8.15";
    }

}
