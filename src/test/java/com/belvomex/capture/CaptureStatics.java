/*
 * Resets Capture's private static fields by name through Robolectric reflection, so a test starts
 * with no instance, no EventBus registration, an empty socketCamDataEvents collection, no sticky
 * events and a lifecycle activity count of zero. Renaming any of these fields makes reset fail at
 * run time.
 */
package com.belvomex.capture;

import com.belvomex.capture.android.Capture;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

/** Puts Capture's static state back as a new app process has it, between tests of one JVM. */
public final class CaptureStatics {
    private CaptureStatics() {
    }

    public static void reset() {
        ReflectionHelpers.setStaticField(Capture.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Capture.class, "isEventBusRegistered", false);
        ((Collection<?>) ReflectionHelpers.getStaticField(Capture.class, "socketCamDataEvents")).clear();
        ((EventBus) ReflectionHelpers.getStaticField(Capture.class, "bus")).removeAllStickyEvents();
        Object callbacks = ReflectionHelpers.getStaticField(Capture.class, "activityLifecycleCallbacks");
        ReflectionHelpers.setField(callbacks, "activityCount", 0);
        ReflectionHelpers.setField(callbacks, "configurationChange", false);
    }
}
