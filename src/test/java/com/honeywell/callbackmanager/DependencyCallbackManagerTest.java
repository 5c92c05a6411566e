/*
 * Checks the static DependencyCallbackManager registry and DeviceInfo. Adding one callback twice
 * must still give a single call per dispatch, and after removal, dispatch no longer reaches it.
 * getDeviceInfo must return UTF-8 JSON followed by one 0 byte.
 */
package com.honeywell.callbackmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** Callbacks registered once each, removed on request; the device description for the licence. */
@RunWith(RobolectricTestRunner.class)
public class DependencyCallbackManagerTest {

    /**
     * Counts swiftCallback invocations so duplicate registration shows up as a count of two.
     */
    static class Counting extends DependencyCallback {
        int calls;

        @Override
        protected void swiftCallback(HSMDecodeResult[] result, byte[] img, int imgW, int imgH) {
            calls++;
        }
    }

    @Test
    public void callbacksAreCalledOnceEachUntilRemoved() {
        Counting callback = new Counting();
        DependencyCallbackManager.addCallback(callback);
        DependencyCallbackManager.addCallback(callback);

        // Empty results and a 4-byte 2 by 2 image are enough, since the callback only counts.
        DependencyCallbackManager.swiftCallback(new HSMDecodeResult[0], new byte[4], 2, 2);
        assertEquals(1, callback.calls);

        // The registry is static, so the callback is removed here and does not linger into other
        // tests.
        DependencyCallbackManager.removeCallback(callback);
        DependencyCallbackManager.swiftCallback(new HSMDecodeResult[0], new byte[4], 2, 2);
        assertEquals(1, callback.calls);
    }

    @Test
    public void deviceInfoIsNullTerminatedJson() {
        Context context = RuntimeEnvironment.getApplication();
        byte[] info = DeviceInfo.getDeviceInfo(context);

        assertEquals(0, info[info.length - 1]);
        // The length minus one drops the terminating 0 before the bytes are decoded as UTF-8.
        String json = new String(info, 0, info.length - 1, StandardCharsets.UTF_8);
        assertTrue(json, json.startsWith("{\"hw\":\"") && json.contains("\"app\":\"com.belvomex.capture."));
    }
}
