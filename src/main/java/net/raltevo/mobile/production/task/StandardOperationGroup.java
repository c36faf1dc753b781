package net.raltevo.mobile.production.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import net.raltevo.mobile.production.DomainObject;

/**
 * Package-private, so only types in this package can refer to it. Unknown JSON properties are
 * ignored.
 */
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
