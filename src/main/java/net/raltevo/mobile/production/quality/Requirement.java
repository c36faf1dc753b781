/*
 * Jackson-mapped quality requirement with a description, value type, default and target values,
 * row number and driver; unknown JSON properties are skipped.
 */
package net.raltevo.mobile.production.quality;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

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
     * Its text form is the description, so views that print the object show that text.
     */
    @Override
    public String toString() {
        return description;
    }
}
