package com.belvomex.utils;

import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * String.format with a fixed locale, so numbers in log lines read the same everywhere.
     */
    public static String format(String format, Object... args) {
        // For example, "%.1f" of 1.5 gives "1.5" even where the default locale writes "1,5".
        return String.format(Locale.US, format, args);
    }
}
