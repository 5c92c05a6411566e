package com.belvomex.capture.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * A utility adapter for {@link Application.ActivityLifecycleCallbacks} for the Capture library.
 *
 * This implementation adds additional {@code onVisibilityChanged(Context, AppVisibility)}, which is
 * notified when the first activity in the application starts, or when all of them have stopped.
 *
 * This implementation is not affected by activity configuration changes.
 */
public abstract class CaptureActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    protected enum AppVisibility
    {
        FOREGROUND,
        BACKGROUND
    }

    /**
     * This counts started activities that have not stopped. A stop caused by a configuration
     * change does not decrement it, and the matching restart does not increment it.
     */
    private int activityCount;

    private boolean configurationChange;

    protected abstract void onVisibilityChanged(final Context context, final AppVisibility visibility);

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // The check runs before the count changes, so FOREGROUND fires only when moving up from
        // zero.
        if (activityCount == 0)
        {
            onVisibilityChanged(activity.getApplicationContext(), AppVisibility.FOREGROUND);
        }
        // A recreated activity after a rotation consumes the flag instead of counting as a new
        // start.
        if (configurationChange)
        {
            configurationChange = false;
        }
        else
        {
            activityCount += 1;
        }
    }


    @Override
    public void onActivityStopped(Activity activity)
    {
        if (activity.isChangingConfigurations())
        {
            configurationChange = true;
        }
        else
        {
            activityCount -= 1;
        }
        // After a configuration-change stop the count is unchanged. If it was 1, the count stays
        // at 1 and BACKGROUND does not fire.
        if (activityCount <= 0)
        {
            onVisibilityChanged(activity.getApplicationContext(), AppVisibility.BACKGROUND);
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onActivityDestroyed(Activity activity) { }
}
