/*
 * Final class with no fields or methods; it holds no state and does no work.
 */
package net.raltevo.mobile.production;

public final class MainActivity$2$$ExternalSyntheticBackport0 {
}
