/*
 * Wraps one private SharedPreferences file so callers can read and write byte, int and String
 * values under string keys. Each read falls back to a caller-supplied default. The constructor
 * needs a non-null Context and opens the file once; every getter and setter then goes through that
 * single mSharedPreferences handle. Setters commit synchronously, so a value written is visible to
 * the next get on the same file.
 */
package com.belvomex.capture.socketcam.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class CaptureSharedPreferences {

    public static final String TAG = CaptureSharedPreferences.class.getSimpleName();
    /**
     * Name of the preferences file the constructor opens; every instance built on it sees the same
     * stored values.
     */
    private static final String NAME = "CaptureSharedPreferences";
    private static final String ENCRYPTED_NAME = "TroySharedPreferences";

    public static final String KEY_SOCKET_CAM_SDK_TOKEN = "Token";
    public static final String KEY_SOCKET_CAM_STATUS = "SocketCamStatus";

    private SharedPreferences mSharedPreferences;

    /**
     * Private, so instances come only from the Context constructor. The null checks in each getter
     * and setter return the default or do nothing if the handle is absent.
     */
    private CaptureSharedPreferences() {}

    public CaptureSharedPreferences(Context context) {

        if ( context == null )
        {
            Log.e( TAG, "Context is null. Cannot create SharedPreferences ");
            // Failing here means no instance ever exists with a null Context.
            throw new IllegalArgumentException( "Context cannot be null while initializing CaptureSharedPreferences" );
        }

        mSharedPreferences = context.getSharedPreferences( NAME, Context.MODE_PRIVATE);
    }

    public byte get( String key, byte defaultValue ){

        if ( mSharedPreferences == null )
        {
            return defaultValue;
        }

        // Bytes are stored with putInt, so they share keys with the int overloads. The cast keeps
        // only the low 8 bits: a stored int of 300 reads back as 44.
        return (byte)mSharedPreferences.getInt(key, defaultValue);
    }

    public void set( String key, byte value ){

        if ( mSharedPreferences == null )
        {
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt( key, value );
        // commit() writes synchronously and blocks the calling thread until the file is saved.
        editor.commit();
    }

    public int get( String key, int defaultValue ){

        if ( mSharedPreferences == null )
        {
            return defaultValue;
        }

        return mSharedPreferences.getInt(key, defaultValue);
    }

    public void set(String key, int value ){

        if ( mSharedPreferences == null )
        {
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt( key, value );
        editor.commit();
    }

    public String get( String key, String defaultValue ){

        if ( mSharedPreferences == null )
        {
            return defaultValue;
        }

        return mSharedPreferences.getString(key, defaultValue);
    }

    public void set(String key, String value ){

        if ( mSharedPreferences == null )
        {
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString( key, value );
        editor.commit();
    }

}
