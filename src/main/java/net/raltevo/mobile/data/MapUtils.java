/*
 * Static helpers that pass each entry of a map's entrySet to a closure, to find, act on, or total
 * entries.
 */
package net.raltevo.mobile.data;

import java.util.Map;

public class MapUtils {

    /**
     * Returns the first entry, in iteration order, that the closure accepts; null if none matches.
     */
    public static <K, V> Map.Entry<K, V> find(Map<K, V> map, EntryClosure<Map.Entry<K, V>, Boolean> closure) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (closure.onEntry(entry)) {
                return entry;
            }
        }
        return null;
    }

    public static <K, V> void each(Map<K, V> map, VoidEntryClosure<Map.Entry<K, V>> closure) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            closure.onEntry(entry);
        }
    }

    public static <K, V> Number sum(Map<K, V> map, EntryClosure<Map.Entry<K, V>, Number> closure) {
        // Starts at 0.0, so the total is a Double; null or zero values are skipped, so values 2
        // and 3.5 give 5.5.
        Number result = 0.0d;
        for (Map.Entry<K, V> entry : map.entrySet()) {
            Number number = closure.onEntry(entry);
            if (ValidatorUtils.isTrue(number)) {
                result = result.doubleValue() + number.doubleValue();
            }
        }
        return result;
    }
}
