/*
 * Machine center task kinds: one lot route, or several, parallel or sequential.
 */
package net.raltevo.mobile.production.mtask;

enum EnumMachineCenterTaskType {
    SINGLE_LOT_ROUTE,
    MULTI_LOT_ROUTE_PARALLEL,
    MULTI_LOT_ROUTE_SEQUENCE
}
