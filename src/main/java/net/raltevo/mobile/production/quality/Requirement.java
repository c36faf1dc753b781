package net.raltevo.mobile.production.quality;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

/**
 * Unknown JSON fields are ignored, and boxed fields stay null when the payload omits them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Requirement extends DomainObject {

    public String description;

    public Boolean readOnly;

    public RequirementType type;

    public String defaultValue;

    public String targetValue;

    public Long rowNo;

    public Driver driver;

    /**
     * The string form is the description alone.
     */
    @Override
    public String toString() {
        return description;
    }
}
