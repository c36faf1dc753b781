/*
 * Generic callback that maps an input of type T to a V result.
 */
package net.raltevo.mobile.data;

public interface Closure<T, V> {
    V onCall(T input);
}
