/*
 * Persists a String-to-Integer map as one JSON string under a preference key in its own private
 * preferences file, and rebuilds the map on read. set serializes the map through JSONObject, and
 * get walks the JSON keys back into a fresh HashMap, so a map written with set comes back from get
 * with the same entries. The constructor needs a non-null Context and opens the file that both
 * methods share.
 */
package com.belvomex.capture.socketcam.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceSharedPreference
{
    private static final String TAG = DataSourceSharedPreference.class.getSimpleName();
    private static final String NAME = "DataSourceSharedPreferences";
    private SharedPreferences mSharedPreferences;

    private DataSourceSharedPreference() {}

    public DataSourceSharedPreference(Context context) {

        if ( context == null )
        {
            Log.e( TAG, "Context is null. Cannot create SharedPreferences ");
            throw new IllegalArgumentException( "Context cannot be null while initializing CaptureSharedPreferences" );
        }

        mSharedPreferences = context.getSharedPreferences( NAME, Context.MODE_PRIVATE);
    }

    public HashMap<String, Integer> get( String key, HashMap<String, Integer> defaultValue ){

        String jsonString;

        if ( mSharedPreferences == null )
        {
            return defaultValue;
        }
        else
        {
            // Reading with a null default tells an absent key apart from a stored string. An
            // absent key returns the caller's default unchanged.
            jsonString = mSharedPreferences.getString(key, null);
        }

        if ( jsonString == null )
        {
            return defaultValue;
        }

        JSONObject jsonObject;
        // Once a stored string exists, a new map is returned rather than defaultValue, even when
        // the JSON holds no keys: "{}" gives an empty map.
        HashMap<String, Integer> restoredMap = new HashMap<String, Integer>();

        try
        {
            jsonObject = new JSONObject( jsonString );
            Iterator<String> keysItr = jsonObject.keys();

            while ( keysItr.hasNext() )
            {
                String someKey = keysItr.next();
                Integer value = jsonObject.getInt(someKey);
                restoredMap.put( someKey, value );
            }
        }
        catch ( JSONException e )
        {
            // If parsing fails, or getInt cannot turn some value into an int, the entries already
            // copied stay in restoredMap. That partial map is returned, not defaultValue.
            Log.d( TAG, "JSONException while retrieving HashMap value :  json = " + jsonString );
        }

        return restoredMap;
    }

    public void set(String key, HashMap<String, Integer> value ){

        if ( mSharedPreferences == null )
        {
            return;
        }

        // JSONObject(Map) copies each entry into a JSON object, so the map {a=1} is stored as the
        // string {"a":1}.
        JSONObject jsonObject = new JSONObject(value);
        String jsonStringValue = jsonObject.toString();

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString( key, jsonStringValue );
        editor.commit();
    }
}
