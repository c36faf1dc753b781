/*
 * Group that reject reasons belong to, read from JSON with a code and description; toString
 * returns the code.
 */
package net.raltevo.mobile.production.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OperationRejectGroup extends DomainObject {
    public String code;
    public String description;

    @Override
    public String toString() {
        return code;
    }
}
