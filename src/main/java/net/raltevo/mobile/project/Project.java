/*
 * Project record read from JSON; toString returns only its code, so a null code makes toString
 * return null.
 */
package net.raltevo.mobile.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Project extends DomainObject {

    public String code;
    public String description;
    public Boolean active;

    @Override
    public String toString() {
        return code;
    }
}
