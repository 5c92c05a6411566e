/*
 * Returns the default only when the key is absent; a key present with a null value returns null.
 */
package com.belvomex.utils;

import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        V value = map.get(key);
        return (value != null || map.containsKey(key)) ? value : defaultValue;
    }
}
