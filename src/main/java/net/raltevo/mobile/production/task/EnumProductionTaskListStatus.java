/*
 * Package-private set of three list status constants with no fields or methods.
 */
package net.raltevo.mobile.production.task;

enum EnumProductionTaskListStatus {
    ALL,
    POSTPONED,
    HIDE
}
