/*
 * Unit of measure with a code and a description, read from JSON with unknown fields ignored.
 * toString gives the code.
 */
package net.raltevo.mobile.production.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UnitOfMeasure extends DomainObject {

    public String code;
    public String description;

    public String toString() {
        return code;
    }
}
