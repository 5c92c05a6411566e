package com.honeywell.barcode;

/**
 * The decoder's extended symbology ids (the second of a result's ids), used for the symbologies
 * that have no {@link Symbology} id, and their names.
 */
public class SymbologyIdEx {
    /**
     * These are plain sequence numbers, not bits, and they overlap Symbology values (4 is also
     * UPCA). Read an id only against the table it came from.
     */
    public static final long UPCE = 1L;
    public static final long EAN8 = 2L;
    public static final long EAN13 = 3L;
    public static final long INTERLEAVED_2OF5 = 4L;
    public static final long GS1_DATABAR = 5L;
    public static final long GS1_DATABAR_EXPANDED = 6L;

    /**
     * An unknown id gives the empty string.
     */
    public static String getString(long symbologyIdEx) {
        if (symbologyIdEx == UPCE) return "UPCE";
        if (symbologyIdEx == EAN8) return "EAN8";
        if (symbologyIdEx == EAN13) return "EAN13";
        if (symbologyIdEx == INTERLEAVED_2OF5) return "INTERLEAVED 2 OF 5";
        if (symbologyIdEx == GS1_DATABAR) return "GS1 DATABAR";
        if (symbologyIdEx == GS1_DATABAR_EXPANDED) return "GS1 DATABAR EXPANDED";
        return "";
    }
}
