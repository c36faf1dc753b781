/*
 * Language record bound from JSON with a code and description; unknown JSON fields are ignored.
 */
package net.raltevo.mobile.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Language extends DomainObject {

    public String code;
    public String description;

}
