/*
 * Carries a work center's settings as read from JSON: identifiers, machine link, throughput and
 * capacity limits, many boxed flags, and display choices given by nested enums. Unknown JSON
 * properties are ignored. Every field is a reference type with no initial value, so any value
 * missing from the JSON stays null. showTaskList is the only logic here, and it is derived from
 * the task-list setting.
 */
package net.raltevo.mobile.production.workcenter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.task.OperationRejectGroup;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkCenter extends DomainObject {

    public String code;
    public String description;
    public Integer ioId;
    public String ioMachineId;
    public Integer automaticallyCreateStopEventAfterSeconds;
    public BigDecimal throughputRate;
    public Boolean wcPlanInThroughputMode;
    /**
     * Boxed flags like this one are null when the JSON omits them, so callers that unbox them must
     * check first.
     */
    public Boolean active;
    public Boolean singlePackage;
    public Boolean productionPackingRequired;
    public Boolean requireConcurrentCapacitiesForProductionOrder;
    public BigDecimal capacityLoadLimit;
    public BigDecimal capacityMaxLoadLimit;
    public Boolean allowMultipleActiveProductionOrders;
    public Boolean allowJoinTaskInProgress;
    public Boolean doNotShowMachineCenterTaskTasksList;
    public WorkCenter.EnumMachineCenterTaskListStatus machineCenterTaskList;
    public Boolean calculateComponents;
    public WorkCenter.EnumOutputType outputType;
    public WorkCenter.EnumDefaultOperationRegistrationUnit defaultOperationRegistrationUnit;
    public Boolean automaticallyPostRemainingQuantity;
    public WorkCenter.EnumOperationQuantityDisplay operationQuantityDisplay;
    public WorkCenter.EnumExecutionTimeDisplayType executionTimeDisplayType;
    public WorkCenter.EnumTaskProgressDisplayType taskProgressDisplayType;
    public WorkCenter.EnumOutputDialogDisplay outputDialogDisplay;
    public OperationRejectGroup operationRejectGroup;

    /**
     * Returns true for every setting other than HIDE, including when machineCenterTaskList is
     * null, so a work center without this setting shows its list; the result is never null.
     */
    public Boolean showTaskList() {
        return machineCenterTaskList != EnumMachineCenterTaskListStatus.HIDE;
    }

    /**
     * The task-list setting read by showTaskList, where only HIDE turns the list off.
     */
    public static enum EnumMachineCenterTaskListStatus {
        ALL,
        POSTPONED,
        EXECUTABLE,
        HIDE,
        EXECUTING
    }

    public static enum EnumOutputType {
        NONE,
        LU_SSCC_GENERATED_FOR_OPERATION,
        LU_SSCC_GENERATED_FOR_PALLET,
        LU_SSCC_ENTERED,
        LU_FIXED,
        LOT_LU
    }

    public static enum EnumDefaultOperationRegistrationUnit {
        ITEM,
        PACKET,
        PALLET
    }

    public static enum EnumOperationQuantityDisplay {
        OPERATION,
        PRODUCTION_ORDER
    }

    public static enum EnumExecutionTimeDisplayType {
        PLANNED,
        ACTUAL
    }

    public static enum EnumTaskProgressDisplayType {
        NONE,
        TIME,
        PROGRESS_BAR,
        TIME_AND_PROGRESS_BAR
    }

    public static enum EnumOutputDialogDisplay {
        ALWAYS,
        POSTPONE,
        FINISH,
        HIDE
    }

}
