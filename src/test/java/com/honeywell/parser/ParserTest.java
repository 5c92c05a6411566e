/*
 * Checks the boarding-pass and vehicle-document parsers on fixed byte inputs. Without a licence
 * they report an empty version and parse to null; after ShadowParserWrapper.licenseForTest they
 * report version 1.0.0 and fill named fields. tearDown resets the shadow so the licence does not
 * carry into the unlicensed test.
 */
package com.honeywell.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvomex.stubs.ShadowParserWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The boarding-pass and vehicle-document parsers, unlicensed and behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    /**
     * Fixed-column input: the name field is 13 characters plus 7 spaces, 20 columns, followed by
     * the PNR, airport codes, flight and seat asserted below; ISO-8859-1 gives one byte per
     * character.
     */
    static final byte[] PASS = ("M1DESMARAIS/LUC       EABC123 YULFRAAC 0834 326J001A0025 100"
            + "^164GIWVC5EH7JNT684FVNJ91W2QA4DVN5J8K4F0L0GEQ3DF5TGBN8709HKT5D3DW3GBHFCVHMY7J5T6HFR41W2QA4DVN5J8K4F0L0GE")
            .getBytes(StandardCharsets.ISO_8859_1);
    /**
     * ISO-8859-1 turns each character, control characters included, into exactly one byte, so the
     * parser sees the header bytes unchanged.
     */
    static final byte[] DOCUMENT = "@\n\u001e\rANSI 636000080002RG00410278RGDAC"
            .getBytes(StandardCharsets.ISO_8859_1);

    @After
    public void tearDown() {
        ShadowParserWrapper.reset();
    }

    @Test
    public void unlicensedParsersParseNothing() {
        assertEquals("", BoardingPassParser.getVersion());
        assertFalse(BoardingPassParser.isLicenseEnabled());
        // Without the licence both parsers return null rather than a partly filled object.
        assertNull(BoardingPassParser.parseRawData(PASS));
        assertFalse(MotorVehicleParser.isLicenseEnabled());
        assertNull(MotorVehicleParser.parseRawData(DOCUMENT));
    }

    @Test
    public void boardingPassFieldsBehindTheLicence() {
        ShadowParserWrapper.licenseForTest();
        assertTrue(BoardingPassParser.isLicenseEnabled());
        assertEquals("1.0.0", BoardingPassParser.getVersion());

        BoardingPassData pass = BoardingPassParser.parseRawData(PASS);

        assertEquals("M", pass.formatCode);
        assertEquals("DESMARAIS/LUC", pass.passengerName);
        assertEquals("ABC123", pass.oprCarrierPNR);
        assertEquals("YUL", pass.fromCityAirCode);
        assertEquals("FRA", pass.toCityAirCode);
        assertEquals("0834", pass.flightNumber);
        assertEquals("001A", pass.seatNumber);
        // After the ^ marker the characters 164 split into security-data type "1" and length "64".
        assertEquals("1", pass.typeSecurityData);
        assertEquals("64", pass.lengthSecurityData);
    }

    @Test
    public void vehicleDocumentHeaderBehindTheLicence() {
        ShadowParserWrapper.licenseForTest();
        assertEquals("1.0.0", MotorVehicleParser.getVersion());

        MotorVehicleData document = MotorVehicleParser.parseRawData(DOCUMENT);

        // The digits after ANSI split into a six-digit issuer number, a two-digit version, and
        // then the RG subfile type.
        assertEquals("ANSI", document.documentHeader.fileType);
        assertEquals("636000", document.documentHeader.issuerIdentificationNumber);
        assertEquals("08", document.documentHeader.aamvaVersionNumber);
        assertEquals("RG", document.documentHeader.subfileType);
        // the blank columns after the header are read as empty fields
        assertEquals("", document.titleDocumentData.TDTitlingJurisdiction);
        assertEquals("", document.vehicleDocumentData.VHNumberOfAxles);
    }
}
