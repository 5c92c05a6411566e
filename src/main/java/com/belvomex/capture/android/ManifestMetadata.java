package com.belvomex.capture.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Collects the data stored within the manifest meta-data tags.
 */
class ManifestMetadata
{
    static final String KEY_APPKEY  = "com.belvomex.capture.APP_KEY";
    static final String KEY_DEV_ID  = "com.belvomex.capture.DEVELOPER_ID";

    private final Bundle metadata;
    private final String packageName;

    ManifestMetadata(Context ctx)
    {
        // Always use the application context, so as to prevent holding on to an activity context.
        ctx = ctx.getApplicationContext();

        // Retrieve package/application info, from package manager.
        packageName = ctx.getPackageName();
        Bundle meta = null;
        try
        {
            PackageManager manager = ctx.getPackageManager();
            // GET_META_DATA is required, otherwise metaData is not populated.
            ApplicationInfo app = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            meta = app.metaData;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The app's own package should always be found, so this is treated as unrecoverable.
            throw new RuntimeException(e);
        }
        finally
        {
            // This runs even when the exception is thrown, so the final field is assigned on every
            // path.
            metadata = meta;
        }
    }

    /**
     * @return Application package name.
     */
    String getPackageName()
    {
        return packageName;
    }

    /**
     * Collects a meta-data string from the app manifest, or provides a default value.
     * @param key The meta key defined within the <meta-data> tag.
     * @param defaultValue The value to use if the requested key is not defined.
     * @return The requested string or the defaultValue, if not defined.
     */
    String getString(String key, String defaultValue)
    {
        // metaData is null when the manifest declares no meta-data, so the default is returned.
        return (metadata != null) ? metadata.getString(key, defaultValue) : defaultValue;
    }
}
