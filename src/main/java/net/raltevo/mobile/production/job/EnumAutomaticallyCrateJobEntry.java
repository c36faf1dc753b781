/*
 * Three package-private constants: NONE, AUTOMATIC and MANUAL.
 */
package net.raltevo.mobile.production.job;

@SuppressWarnings("unused")
enum EnumAutomaticallyCrateJobEntry {
    NONE, AUTOMATIC, MANUAL
}
