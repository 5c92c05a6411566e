package com.honeywell.parser;

/**
 * The native boarding-pass and motor-vehicle document parsers of the decoder library. Each parse
 * returns the document's fields as tab-separated columns, or null; each version call answers
 * "LICENSE_FAILED" while the parsers are not licensed.
 */
public class ParserWrapper {
    static {
        // Runs once, when the class is first initialised; the native methods below cannot link
        // until this library is loaded.
        System.loadLibrary("jniload");
    }

    public static native String GetEZBCBPVersion();

    public static native String ParseEZBCBPRawData(byte[] rawData, int length);

    public static native String GetEZMVVersion();

    public static native String ParseEZMVRawData(byte[] rawData, int length);
}
