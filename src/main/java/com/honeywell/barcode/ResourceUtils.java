package com.honeywell.barcode;

import android.content.Context;

/**
 * Finds the app's resources by name, so the SDK can use resources that the app supplies.
 */
public class ResourceUtils {
    /**
     * @return the id of the resource of that type and name in the app's package, or 0
     */
    public static int getResourceId(Context context, String type, String name) {
        // getIdentifier returns 0 when nothing matches, so callers must test for 0 before using
        // the id.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
