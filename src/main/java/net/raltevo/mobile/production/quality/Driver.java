/*
 * Describes a driver tied to one Need, bound from JSON with unknown properties ignored; its
 * description is its display text.
 */
package net.raltevo.mobile.production.quality;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Driver extends DomainObject {

    public String description;
    public Need need;

    @Override
    public String toString() {
        return description;
    }
}
