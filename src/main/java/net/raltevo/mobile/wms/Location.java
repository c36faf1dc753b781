/*
 * Location record read from JSON, with a code, a description and the onlyOneItemAllowed flag.
 */
package net.raltevo.mobile.wms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Location extends DomainObject {

    public String code;
    public String description;
    public Boolean onlyOneItemAllowed;

}
