/*
 * Component group settings tied to a work center, mapped from JSON by Jackson: how components are
 * consumed plus several pick-related flags.
 */
package net.raltevo.mobile.production.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.workcenter.WorkCenter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentGroupSettings extends DomainObject {
    
    public WorkCenter workCenter;
    /**
     * Null when the JSON has no value; Jackson maps the enum by constant name.
     */
    public EnumConsumptionMethod consumptionMethod;
    /**
     * Boolean wrappers, so each flag can be null as well as true or false.
     */
    public Boolean manuallyPicked;
    public Boolean dayPick;
    public Boolean phantomComponent;
    public Boolean allowPickQuantityOverdraft;
    public Boolean doNotUseInProductionPick;

    /**
     * Consumption method enum constants.
     */
    public enum EnumConsumptionMethod {
        MANUAL,
        AUTOMATIC_PUT_AWAY,
        AUTOMATIC_AFTER_PICK,
        AUTOMATIC_ON_TASK_START,
        AUTOMATIC_ON_TASK_FINISH,
        AUTOMATIC_ON_TASK_FINISH_BY_OUTPUT,
    }
    
}
