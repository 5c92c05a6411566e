package com.belvomex.capture.types;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The function byte of a device type holds flags. */
public class DeviceTypeTest {

    @Test
    public void anNfcReaderThatAlsoWritesIsAnNfcScanner() {
        // The NFC model's function byte carries the flag that the plain scanner model of the same
        // series lacks.
        assertTrue(DeviceType.isNfcScanner(DeviceType.kModelNfcS370));
        assertFalse(DeviceType.isNfcScanner(DeviceType.kModelScannerS370));
    }
}
