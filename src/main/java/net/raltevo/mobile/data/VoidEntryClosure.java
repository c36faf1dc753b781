/*
 * Callback that takes one value and returns nothing, used by MapUtils.each.
 */
package net.raltevo.mobile.data;

public interface VoidEntryClosure<T> {

    void onEntry(T t);
}
