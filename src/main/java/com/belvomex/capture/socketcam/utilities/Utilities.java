/*
 * Supplies the values sent when the companion app is launched: a per-install token kept in
 * CaptureSharedPreferences and a fixed version string. getSdkToken creates the token on its first
 * call and stores it, so later calls return the same value.
 */
package com.belvomex.capture.socketcam.utilities;

import android.content.Context;

import java.util.UUID;

public class Utilities {

    public static String getSdkToken( final Context context )
    {
        CaptureSharedPreferences sharedPreferences = new CaptureSharedPreferences(context);
        String sdkToken = sharedPreferences.get(CaptureSharedPreferences.KEY_SOCKET_CAM_SDK_TOKEN, "");
        if( sdkToken.isEmpty() )
        {
            // A random UUID is made only when no token is stored yet. It is saved right away so
            // every later call reuses it.
            sdkToken = UUID.randomUUID().toString();
            sharedPreferences.set(CaptureSharedPreferences.KEY_SOCKET_CAM_SDK_TOKEN, sdkToken);
        }

        return sdkToken;
    }

    public static String getSdkVersion( final Context context )
    {
        return "1.8.9";
    }
}
