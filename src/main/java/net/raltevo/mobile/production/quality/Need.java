/*
 * Describes a need tied to one QualityTree, bound from JSON with unknown properties ignored; its
 * description is its display text.
 */
package net.raltevo.mobile.production.quality;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Need extends DomainObject {

    public String description;
    public QualityTree qualityTree;

    @Override
    public String toString() {
        return description;
    }
}
