/*
 * Callback that maps one entry to a result, used throughout ListUtils.
 */
package net.raltevo.mobile.data;

public interface EntryClosure<T, V> {
    V onEntry(T entry);
}
