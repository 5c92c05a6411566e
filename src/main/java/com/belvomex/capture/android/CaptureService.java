package com.belvomex.capture.android;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.logging.Logger;

/**
 * The Capture service lives in the companion app. This class starts that service, and sends the
 * user to the store page of the companion app to install it.
 */
final class CaptureService
{
    private static final Logger log = Logger.getLogger(CaptureService.class.getName());

    static final String COMPANION_PACKAGE = "com.belvomex.companion";
    static final String ACTION_START = "com.belvomex.capture.action.START_SERVICE";

    private CaptureService()
    {
    }

    /**
     * Asks the companion app to start its Capture service. Nothing happens when the companion app
     * is not installed: the connection attempts then fail and report it.
     */
    static void start(Context ctx)
    {
        // setPackage makes the intent explicit, as Android requires for startService.
        Intent intent = new Intent(ACTION_START).setPackage(COMPANION_PACKAGE);
        try
        {
            // Null when no service matches, for example without the companion app; that is only
            // logged.
            ComponentName service = ctx.startService(intent);
            log.fine("start() service = " + service);
        }
        catch (RuntimeException e)
        {
            // Background start restrictions or a missing permission: the service may already run.
            log.warning("Unable to start the Capture service: " + e);
        }
    }

    /**
     * Opens the store page of the companion app, in the store app when there is one, else in a
     * browser.
     */
    static void install(Context ctx)
    {
        // NEW_TASK is needed, because ctx need not be an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + COMPANION_PACKAGE))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            ctx.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // Web fallback when no store app handles market links; this second start is not
            // caught.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + COMPANION_PACKAGE))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
