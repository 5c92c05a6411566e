/*
 * Exercises the HSMDecoder singleton under Robolectric. setUp takes the instance, and tearDown
 * disposes it and resets ShadowDecodeManager, so disabled symbologies or Codabar lengths do not
 * carry into the next test. Tests that decode first call startBehindLicence; without it,
 * decodeImage returns an empty array and property reads give -1. Frames come from BarcodeImages at
 * 320 by 240, and results are checked for text, symbology name and id, and bounds.
 */
package com.honeywell.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvomex.stubs.ShadowDecodeManager;
import com.google.zxing.BarcodeFormat;
import com.honeywell.license.ActivationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The decoder facade: version, images decoded behind the licence, symbology and decoder settings. */
@RunWith(RobolectricTestRunner.class)
public class HSMDecoderTest {
    /**
     * Property ids are used as they stand; QR_ENABLE also serves as the symbology id passed to
     * enable, disable and isSymbologyEnabled.
     */
    static final int QR_ENABLE = 0x1A02A001;
    static final int OCR_ENABLE = 437321729;
    static final int W = 320, H = 240;

    private final Context context = RuntimeEnvironment.getApplication();
    private HSMDecoder decoder;

    @Before
    public void setUp() {
        // The instance is taken before any licence, so tests that skip startBehindLicence see the
        // unlicensed behaviour.
        decoder = HSMDecoder.getInstance(context);
    }

    @After
    public void tearDown() {
        HSMDecoder.disposeInstance();
        // The shadow is reset only after the decoder is disposed.
        ShadowDecodeManager.reset();
    }

    private void startBehindLicence() {
        // The shadow decoder is created before activation, the same order CameraTestSetup uses.
        ShadowDecodeManager.createDecoderBehindLicence();
        ActivationManager.activate(context, "entitlement");
    }

    @Test
    public void versionsAndDisposal() {
        assertEquals("5.8.15", HSMDecoder.getAPIVersion());
        // Before activation, the version string reports the decoder as inactive.
        assertEquals("Decoder inactive\r\n", decoder.getDecoderVersion());

        HSMDecoder.disposeInstance();
        // disposeInstance drops the singleton, so the next getInstance builds a new object.
        assertNotSame(decoder, HSMDecoder.getInstance(context));
    }

    @Test
    public void unlicensedDecoderDecodesNothing() {
        byte[] frame = BarcodeImages.frame(W, H, BarcodeFormat.QR_CODE, "hello", 60, 20, 200);

        assertEquals(0, decoder.decodeImage(frame, W, H, W).length);
        assertEquals(-1, decoder.getDecoderProperty(QR_ENABLE));
    }

    @Test
    public void decodesAnImageBehindTheLicence() {
        startBehindLicence();
        byte[] frame = BarcodeImages.frame(W, H, BarcodeFormat.QR_CODE, "hello", 60, 20, 200);

        HSMDecodeResult[] results = decoder.decodeImage(frame, W, H, W);

        assertEquals(1, results.length);
        assertEquals("hello", results[0].getBarcodeData());
        assertEquals("QR CODE", results[0].getSymbology());
        assertEquals(Long.valueOf(Symbology.QRCODE), results[0].getSymbologyId());
        BarcodeBounds bounds = results[0].getBarcodeBounds();
        // The QR was drawn at x = 60 with size 200, spanning columns 60 to 260, so detected
        // corners must lie within that span.
        assertTrue(bounds.getTopLeft().x >= 60 && bounds.getBottomRight().x <= 260);
        // The original image width is the width argument, 320, the same as the stride here.
        assertEquals(W, bounds.getOriginalImageWidth());

        byte[] blank = BarcodeImages.frame(W, H, BarcodeFormat.QR_CODE, "x", 0, 0, 0);
        assertEquals(0, decoder.decodeImage(blank, W, H, W).length);

        // Once decoding is disabled, the same frame that decoded a moment ago yields nothing.
        decoder.enableDecoding(false);
        assertFalse(decoder.isDecodingEnabled());
        assertEquals(0, decoder.decodeImage(frame, W, H, W).length);
    }

    @Test
    public void rowPaddingIsSkippedThroughTheStride() {
        startBehindLicence();
        // A stride of 384 adds 64 padding bytes per row. The barcode drawn at x = 20 with size 280
        // ends at column 300, inside the 320 visible pixels, so a decode only succeeds if row r is
        // read from offset r times 384.
        int stride = W + 64;
        byte[] frame = BarcodeImages.frame(stride, H, BarcodeFormat.CODE_128, "ABC-123", 20, 60, 280);

        HSMDecodeResult[] results = decoder.decodeImage(frame, W, H, stride);

        assertEquals("ABC-123", results[0].getBarcodeData());
        assertEquals("CODE128", results[0].getSymbology());
    }

    @Test
    public void symbologiesCanBeDisabledAndEnabled() {
        startBehindLicence();
        byte[] frame = BarcodeImages.frame(W, H, BarcodeFormat.QR_CODE, "hello", 60, 20, 200);

        decoder.disableSymbology(QR_ENABLE);
        assertFalse(decoder.isSymbologyEnabled(QR_ENABLE));
        // With QR disabled, the frame that decodes in the other tests yields no result.
        assertEquals(0, decoder.decodeImage(frame, W, H, W).length);

        assertTrue(decoder.enableSymbology(QR_ENABLE));
        assertEquals(0x3F, decoder.getDecoderProperty(QR_ENABLE));
        assertEquals(1, decoder.decodeImage(frame, W, H, W).length);

        // ids 1 to 30 are OCR templates, set on the OCR property
        assertTrue(decoder.enableSymbology(7));
        // OCR template id 7 is written as the value of the OCR_ENABLE property, and disabling it
        // writes 0.
        assertEquals(7, decoder.getDecoderProperty(OCR_ENABLE));
        decoder.disableSymbology(7);
        assertEquals(0, decoder.getDecoderProperty(OCR_ENABLE));
    }

    @Test
    public void windowOcrTemplatesAndConfig() {
        startBehindLicence();
        decoder.setWindow(10, 20, 30, 40);
        assertArrayEquals(new int[]{10, 20, 30, 40}, decoder.getWindow());

        decoder.setWindowMode(WindowMode.CENTERING);
        assertEquals(WindowMode.CENTERING, decoder.getWindowMode());
        decoder.setWindowMode(WindowMode.WINDOWING);
        assertEquals(WindowMode.WINDOWING, decoder.getWindowMode());

        decoder.setOCRActiveTemplate(4);
        decoder.setOCRActiveTemplate(3);
        // The property keeps 4: setting template 3 after 4 does not replace it.
        assertEquals(4, decoder.getDecoderProperty(453169155));

        // The configuration text holds key=value entries keyed by hex property ids.
        assertTrue(decoder.getDecoderConfig().contains("0x1A00100B=3"));
    }

    @Test
    public void codabarLengthsFilterDecodes() {
        startBehindLicence();
        // The Codabar text A12345B has start and stop characters around five digits.
        byte[] frame = BarcodeImages.frame(W, H, BarcodeFormat.CODABAR, "A12345B", 10, 60, 300);
        assertEquals(1, decoder.decodeImage(frame, W, H, W).length);

        List<Integer> lengths = new ArrayList<>(List.of(4, 6));
        // Allowed lengths 4 and 6 filter out this barcode. Setting 5 later lets it decode, so the
        // length counted is the five digits between start and stop.
        assertEquals(1, decoder.setCodabarLength(new ArrayList<>(lengths)));
        assertEquals(List.of(4, 6), decoder.getCodabarLength());
        assertEquals(0, decoder.decodeImage(frame, W, H, W).length);

        decoder.setCodabarLength(new ArrayList<>(List.of(5)));
        assertEquals(1, decoder.decodeImage(frame, W, H, W).length);
        // A list of five lengths is refused with -1, where lists of one and two were accepted.
        assertEquals(-1, decoder.setCodabarLength(new ArrayList<>(List.of(1, 2, 3, 4, 5))));
    }
}
