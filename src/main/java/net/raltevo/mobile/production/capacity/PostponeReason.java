/*
 * Postpone reason mapped from JSON by Jackson, with getters that prefer the translated code or
 * description and fall back to the plain value.
 */
package net.raltevo.mobile.production.capacity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PostponeReason extends DomainObject {
    
    public String code;
    public String codeTranslation;
    public String description;
    public String descriptionTranslation;
    public Boolean active;
    public Boolean stop;

    @Override
    public String toString() {
        // Uses the untranslated description; getDescriptionTranslation gives the translated one.
        return description;
    }
    
    public String getCodeTranslation() {
        // Returns codeTranslation only when ValidatorUtils.isTrue accepts it, otherwise code.
        return ValidatorUtils.isTrue(codeTranslation) ? codeTranslation : code;
    }
    
    public String getDescriptionTranslation() {
        return ValidatorUtils.isTrue(descriptionTranslation) ? descriptionTranslation : description;
    }
    
}
