/*
 * Lists the two actions that may follow a non-conformance.
 */
package net.raltevo.mobile.production.quality;

enum EnumActionAfterNonConformance {
    CREATE_PRODUCTION_ORDER, CREATE_TASK;
}
