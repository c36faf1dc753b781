/*
 * Three task display modes; ProductionTaskSetup treats every mode except EMPLOYEE_OPERATIONS as
 * needing a machine center.
 */
package net.raltevo.mobile.production.task;

enum EnumShowProductionTasksBy {
    MACHINE_CENTER_OPERATIONS,
    EMPLOYEE_OPERATIONS,
    JOIN_SAME
}
