/*
 * Item record read from JSON, with unknown properties ignored. toString gives only the code.
 */
package net.raltevo.mobile.production.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Item extends DomainObject {

    public String code;
    public String code2;
    public String description;
    public UnitOfMeasure unitOfMeasure;
    public ItemTrackingGroup itemTrackingGroup;

    public String toString() {
        return code;
    }

    /**
     * For code "A1", code2 "B2" and description "Bolt" this gives "A1 [B2 Bolt]". If code2 is
     * null, it gives "A1 [Bolt]".
     */
    public String getDetailedString() {
        return code + " ["
                + (ValidatorUtils.isNotNull(code2) ? code2 + " " : "")
                + description + "]";
    }
}
