/*
 * Reject reason read from JSON, with its code, description, active and component-consumption
 * flags, and its reject group. Undeclared properties are ignored, and toString returns the code.
 */
package net.raltevo.mobile.production.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OperationReject extends DomainObject {
    public String code;
    public String description;
    public Boolean active;
    public Boolean useInComponentConsumption;
    public OperationRejectGroup operationRejectGroup;

    @Override
    public String toString() {
        return code;
    }
}
