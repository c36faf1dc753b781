package net.raltevo.mobile.production.quality;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QualityTree extends DomainObject {

    public String code;
    public String description;

    /**
     * The string form is the code alone, and it is null when code is unset.
     */
    @Override
    public String toString() {
        return code;
    }
}
