/*
 * Production task settings read from JSON: rules for ordering, finishing, overdraft and
 * postponement, the task display mode, and whether quantity registration is allowed.
 */
package net.raltevo.mobile.production.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionTaskSetup extends DomainObject {
    public Boolean allowSingleRouteFinish;
    public Boolean closeTaskIfAllQuantityPosted;
    public Boolean strictTaskOrdering;
    public Boolean requireMachineCenter;
    public Boolean allowProductionTaskOutputOverdraft;
    public Boolean requirePostponeReason;
    public EnumShowProductionTasksBy showProductionTasksBy;
    public Boolean allowRegisterQuantity;


    /**
     * Derived only from showProductionTasksBy: true for every mode except EMPLOYEE_OPERATIONS, and
     * also true when the mode is null.
     */
    public Boolean isMachineCenterRequired() {
        return showProductionTasksBy != EnumShowProductionTasksBy.EMPLOYEE_OPERATIONS;
    }



    public enum EnumOutputDialogDisplay {
        ALWAYS,
        POSTPONE,
        FINISH,
        HIDE
    }
}
