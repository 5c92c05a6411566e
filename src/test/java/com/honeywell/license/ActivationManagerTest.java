/*
 * Checks the licence API when the licence server refuses every request. Online activation, refresh
 * and deactivation return FAILED_REFUSED, the local activations with byte data return
 * FAILED_UNKNOWN, and nothing ends up activated. Blank ids fail with FAILED_BLANK_ID, or give null
 * for a licence request, and the async variants report to the listener passed in. tearDown
 * disposes the decoder instance that getInstance creates in the first test.
 */
package com.honeywell.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.honeywell.barcode.HSMDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The licence API against the licence server stand-in, which refuses every request. */
@RunWith(RobolectricTestRunner.class)
public class ActivationManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        HSMDecoder.disposeInstance();
    }

    @Test
    public void everyActivationIsRefusedAndNoDecoderStarts() {
        // All four online forms, with and without user and password, are refused the same way.
        assertEquals(ActivationResult.FAILED_REFUSED, ActivationManager.activate(context, "entitlement"));
        assertEquals(ActivationResult.FAILED_REFUSED, ActivationManager.activate(context, "entitlement", "user", "pwd"));
        assertEquals(ActivationResult.FAILED_REFUSED, ActivationManager.activateEntitlement(context, "entitlement"));
        assertEquals(ActivationResult.FAILED_REFUSED, ActivationManager.activateEntitlement(context, "entitlement", "user", "pwd"));
        // the local activations report a decoder that could not be created
        assertEquals(ActivationResult.FAILED_UNKNOWN, ActivationManager.activate(context, "entitlement", new byte[]{1}));
        assertEquals(ActivationResult.FAILED_UNKNOWN, ActivationManager.activate(context, "entitlement", "config", new byte[]{1}));
        assertEquals(ActivationResult.FAILED_REFUSED, ActivationManager.refreshLicense(context));
        assertEquals(ActivationResult.FAILED_REFUSED, ActivationManager.deactivate(context, "entitlement"));
        // isDeactivateAllowed reports false for an entitlement the server never activated.
        assertFalse(ActivationManager.isDeactivateAllowed(context, "entitlement"));

        // After all these calls nothing is activated, no days remain, and the decoder reports
        // itself inactive with a CRLF-terminated version string.
        assertFalse(ActivationManager.isActivated(context));
        assertEquals(0, ActivationManager.getTimeRemaining(context).getDays());
        assertEquals("Decoder inactive\r\n", HSMDecoder.getInstance(context).getDecoderVersion());
        // A device id is still produced with no licence.
        assertFalse(ActivationManager.getDeviceId(context, "config").isEmpty());
        assertEquals("Licence client stand-in 1.0", ActivationManager.getLicenseManagerVersion(context));
    }

    @Test
    public void blankIdsAreRejectedBeforeTheServerIsAsked() {
        // An empty id fails with FAILED_BLANK_ID for every call form shown, and getLicenseRequest
        // gives null instead of a request.
        assertEquals(ActivationResult.FAILED_BLANK_ID, ActivationManager.activate(context, ""));
        assertEquals(ActivationResult.FAILED_BLANK_ID, ActivationManager.activateEntitlement(context, ""));
        assertEquals(ActivationResult.FAILED_BLANK_ID, ActivationManager.deactivateEntitlement(context, ""));
        assertEquals(ActivationResult.FAILED_BLANK_ID, ActivationManager.consumeLicenseResponse(context, "", new byte[0]));
        assertNull(ActivationManager.getLicenseRequest(context, ""));
    }

    @Test
    public void asyncCallsReportToTheirListener() throws Exception {
        // Capacity 4 is above the three expected results, so add never throws on a full queue.
        BlockingQueue<ActivationResult> results = new ArrayBlockingQueue<>(4);
        ActivationManager.activateAsync(context, "entitlement", results::add);
        // The empty id here makes one result FAILED_BLANK_ID, while the other two are refused.
        ActivationManager.activateEntitlementAsync(context, "", results::add);
        ActivationManager.deactivateAsync(context, "entitlement", results::add);

        List<ActivationResult> received = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each poll waits up to 10 seconds and gives null on timeout, which then fails the
            // comparison.
            received.add(results.poll(10, TimeUnit.SECONDS));
        }
        // Listeners may report in any order, so results are sorted by enum declaration order
        // before the comparison.
        Collections.sort(received);
        assertEquals(List.of(ActivationResult.FAILED_BLANK_ID, ActivationResult.FAILED_REFUSED,
                ActivationResult.FAILED_REFUSED), received);
    }
}
