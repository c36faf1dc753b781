/*
 * Holds a standard operation group as read from JSON, with its code, description and planned
 * buffer size; it is visible only within its package.
 */
package net.raltevo.mobile.production.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
class StandardOperationGroup extends DomainObject {

    public String code;
    public String description;
    public BigDecimal plannedBufferSizeHrs;

    @Override
    public String toString() {
        return code;
    }

}
