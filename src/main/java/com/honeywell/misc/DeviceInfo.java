/*
 * Builds a zero-terminated byte array holding a one-line JSON object with four keys: "hw"
 * (manufacturer and model), "sw" (OS release), "app" (package name plus app label) and "id" (a
 * UUID derived from the Android ID). getDeviceInfo gathers the values, formats them, and passes
 * the bytes to appendNullByte. The two helpers catch their own exceptions and return "" instead,
 * so every key is still present when a lookup fails.
 */
package com.honeywell.misc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Collect the following information from device.<p>
 * <p>
 * 1. HardwareType  : Manufacturer + Model.<p>
 * 2. OS revision   : Android release.<p>
 * 3. Application   : package name + application label.<p>
 * 4. Identifier    : UUID derived from the Android ID.<p>
 */
public class DeviceInfo {

    /**
     * Copies into an array one byte longer and sets the last byte to 0; for example, 5 input bytes
     * become 6 bytes ending in 0, so a reader of C-style strings finds the end.
     */
    private static byte[] appendNullByte(byte[] bytes) {
        byte[] newBytes = new byte[(bytes.length + 1)];
        System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
        newBytes[bytes.length] = 0;
        return newBytes;
    }

    /**
     * nameUUIDFromBytes is deterministic, so the same Android ID always yields the same UUID
     * string; a null ID throws on getBytes and falls to the catch.
     */
    private static String getDeviceUuid(Context context) {
        try {
            final String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return UUID.nameUUIDFromBytes(uuid.getBytes()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The result is "" if the package manager is null or any lookup throws.
     */
    private static String buildAppId(Context context) {
        try {
            String packagename = context.getApplicationContext().getPackageName();

            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                return packagename + "." + context.getApplicationInfo().loadLabel(pm).toString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static byte[] getDeviceInfo(Context context) {
        String deviceId = Build.MANUFACTURER + " " + Build.MODEL;
        String osVer = Build.VERSION.RELEASE;
        String appId = buildAppId(context);
        final String uuid = getDeviceUuid(context);
        String data = String.format("{\"hw\":\"%s\",\"sw\":\"%s\",\"app\":\"%s\",\"id\":\"%s\"}", new Object[]{deviceId, osVer, appId, uuid});
        return appendNullByte(data.getBytes());
    }
}
