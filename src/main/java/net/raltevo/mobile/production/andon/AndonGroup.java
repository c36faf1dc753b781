/*
 * Andon group record mapped from JSON by Jackson, which skips any properties this class lacks.
 */
package net.raltevo.mobile.production.andon;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AndonGroup extends DomainObject {

    public String code;
    public String description;

}
