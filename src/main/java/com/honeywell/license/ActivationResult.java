package com.honeywell.license;

/**
 * The outcome of a licence call, from the licence library's result code.
 */
public enum ActivationResult {
    SUCCESS(1),
    /**
     * fromInt also returns this for any code that is not listed.
     */
    FAILED_UNKNOWN(0),
    FAILED_BLANK_ID(-1),
    FAILED_FETCHING_SERIAL_ID(-2),
    FAILED_REFUSED(-3);

    private final int code;

    ActivationResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the result of that code; a code not listed is FAILED_UNKNOWN
     */
    public static ActivationResult fromInt(int code) {
        // For example, code 5 or -4 gives FAILED_UNKNOWN, the same result as code 0.
        for (ActivationResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return FAILED_UNKNOWN;
    }
}
