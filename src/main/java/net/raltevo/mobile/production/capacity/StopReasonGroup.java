/*
 * Stop reason group mapped from JSON by Jackson, with the same translated-or-plain fallback
 * getters as StopReason.
 */
package net.raltevo.mobile.production.capacity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StopReasonGroup extends DomainObject {
    
    public String code;
    public String codeTranslation;
    public String description;
    public String descriptionTranslation;

    @Override
    public String toString() {
        // String form is the untranslated code.
        return code;
    }

    public String getCodeTranslation() {
        // Returns codeTranslation when ValidatorUtils.isTrue accepts it, otherwise code.
        return ValidatorUtils.isTrue(codeTranslation) ? codeTranslation : code;
    }

    public String getDescriptionTranslation() {
        return ValidatorUtils.isTrue(descriptionTranslation) ? descriptionTranslation : description;
    }
    
}
