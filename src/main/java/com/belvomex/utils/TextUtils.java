/*
 * Treats null and zero-length text alike as empty; text made only of whitespace is not empty.
 */
package com.belvomex.utils;

public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
