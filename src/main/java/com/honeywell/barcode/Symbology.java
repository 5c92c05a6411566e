/*
 * Names the decoder's primary symbology ids. getString compares an id against each constant in
 * turn and returns its display name. An id with no constant here, 0 included, yields the empty
 * string.
 */
package com.honeywell.barcode;

/**
 * The decoder's symbology ids (the first of a result's ids) and their names. A result whose
 * symbology has no id here carries 0 and an id of {@link SymbologyIdEx} instead.
 */
public class Symbology {
    /**
     * Most values are single bits, but CODABLOCK_F is 16 + 1 and CODABLOCK_A is 32 + 1. That is
     * why getString matches with ==: a bitwise test for CODE128 would also match CODABLOCK_F.
     */
    public static final long UPCA = 4L;
    public static final long AUSTRALIA_POST = 8L;
    public static final long CODE128 = 16L;
    public static final long CODABLOCK_F = 17L;
    public static final long CODE39 = 32L;
    public static final long CODABLOCK_A = 33L;
    public static final long CODABAR = 64L;
    public static final long PLANET = 128L;
    public static final long DATAMATRIX = 256L;
    public static final long MAXICODE = 2048L;
    public static final long PDF417 = 4096L;
    public static final long POSTNET = 8192L;
    public static final long QRCODE = 16384L;
    public static final long JAPAN_POST = 131072L;
    public static final long CODE93 = 262144L;
    public static final long AZTEC = 524288L;
    public static final long STANDARD_2OF5 = 4194304L;
    public static final long MSI = 8388608L;
    public static final long CODE11 = 268435456L;

    /**
     * Example: 16384L returns "QR CODE", 17L returns "CODABLOCK F", and 0L falls through every
     * test.
     */
    public static String getString(long symbologyId) {
        if (symbologyId == UPCA) return "UPCA";
        if (symbologyId == AUSTRALIA_POST) return "AUSTRALIA POST";
        if (symbologyId == CODE128) return "CODE128";
        if (symbologyId == CODABLOCK_F) return "CODABLOCK F";
        if (symbologyId == CODE39) return "CODE39";
        if (symbologyId == CODABLOCK_A) return "CODABLOCK A";
        if (symbologyId == CODABAR) return "CODABAR";
        if (symbologyId == PLANET) return "PLANET";
        if (symbologyId == DATAMATRIX) return "DATAMATRIX";
        if (symbologyId == MAXICODE) return "MAXICODE";
        if (symbologyId == PDF417) return "PDF417";
        if (symbologyId == POSTNET) return "POSTNET";
        if (symbologyId == QRCODE) return "QR CODE";
        if (symbologyId == JAPAN_POST) return "JAPAN POST";
        if (symbologyId == CODE93) return "CODE93";
        if (symbologyId == AZTEC) return "AZTEC";
        if (symbologyId == STANDARD_2OF5) return "STANDARD 2 OF 5";
        if (symbologyId == MSI) return "MSI";
        if (symbologyId == CODE11) return "CODE11";
        // Returns an empty string, never null, for any unlisted id, so callers can concatenate or
        // compare the result without a null check.
        return "";
    }
}
