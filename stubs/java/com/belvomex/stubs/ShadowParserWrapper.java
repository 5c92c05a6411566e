// STAND-IN for the native document parsers of jniload (unlicensed unless a test licenses them): see the class comment.
package com.belvomex.stubs;

import com.honeywell.parser.ParserWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * STAND-IN for the native boarding-pass and motor-vehicle document parsers of jniload, which
 * cannot be had here: a Robolectric shadow of ParserWrapper. The parsers are not licensed (their
 * versions answer "LICENSE_FAILED" and parsing gives null) unless a test's own call to
 * {@link #licenseForTest()} licenses them. Then parsing fills, from the input, the fields the
 * formats fix by position, in the tab-separated column order the parsers read: a boarding pass's
 * mandatory first-leg items and its security data, a vehicle document's header.
 */
@Implements(value = ParserWrapper.class, isInAndroidSdk = false)
public class ShadowParserWrapper {
    static final String LICENSE_FAILED = "LICENSE_FAILED";
    static final int BOARDING_PASS_COLUMNS = 106;
    static final int VEHICLE_DOCUMENT_COLUMNS = 144;

    private static boolean licensed;

    public static void licenseForTest() {
        licensed = true;
    }

    /** For tests: back to the refusing licence (Robolectric does not reset configured shadows). */
    public static void reset() {
        licensed = false;
    }

    @Implementation
    protected static String GetEZBCBPVersion() {
        return licensed ? "1.0.0" : LICENSE_FAILED;
    }

    @Implementation
    protected static String GetEZMVVersion() {
        return licensed ? "1.0.0" : LICENSE_FAILED;
    }

    /**
     * IATA boarding pass, format M: 15 mandatory items of the first leg at fixed positions, and
     * the security data after a '^' at the end.
     */
    @Implementation
    protected static String ParseEZBCBPRawData(byte[] rawData, int length) {
        String pass = new String(rawData, 0, length, StandardCharsets.ISO_8859_1);
        if (!licensed || pass.length() < 60 || pass.charAt(0) != 'M') {
            return null;
        }
        String[] columns = new String[BOARDING_PASS_COLUMNS];
        Arrays.fill(columns, "");
        int[] widths = {1, 1, 20, 1, 7, 3, 3, 3, 5, 3, 1, 4, 5, 1, 2};
        int at = 0;
        for (int i = 0; i < widths.length; i++) {
            columns[i] = pass.substring(at, at + widths[i]).trim();
            at += widths[i];
        }
        int security = pass.lastIndexOf('^');
        if (security >= 60 && pass.length() >= security + 4) {
            columns[102] = "^";
            columns[103] = pass.substring(security + 1, security + 2);
            columns[104] = pass.substring(security + 2, security + 4);
            columns[105] = pass.substring(security + 4);
        }
        return String.join("\t", columns);
    }

    /**
     * AAMVA vehicle document: the header's file type, issuer id, version and the first subfile's
     * type, at fixed positions.
     */
    @Implementation
    protected static String ParseEZMVRawData(byte[] rawData, int length) {
        String document = new String(rawData, 0, length, StandardCharsets.ISO_8859_1);
        if (!licensed || document.length() < 23 || !document.startsWith("@\n\u001e\rANSI ")) {
            return null;
        }
        String[] columns = new String[VEHICLE_DOCUMENT_COLUMNS];
        Arrays.fill(columns, "");
        columns[0] = document.substring(4, 9).trim();
        columns[1] = document.substring(9, 15);
        columns[2] = document.substring(15, 17);
        columns[3] = document.substring(21, 23);
        return String.join("\t", columns);
    }
}
