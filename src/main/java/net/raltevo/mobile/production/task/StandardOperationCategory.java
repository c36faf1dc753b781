/*
 * Holds a standard operation category's code and description as read from JSON; its code is also
 * its display text.
 */
package net.raltevo.mobile.production.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StandardOperationCategory extends DomainObject {

    public String code;
    public String description;

    @Override
    public String toString() {
        return code;
    }

}
