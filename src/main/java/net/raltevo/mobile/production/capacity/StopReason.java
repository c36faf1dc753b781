/*
 * Stop reason with its group, mapped from JSON by Jackson; getters prefer translated text and fall
 * back to the plain code or description.
 */
package net.raltevo.mobile.production.capacity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StopReason extends DomainObject {
    
    public StopReasonGroup stopReasonGroup;
    public String code;
    public String codeTranslation;
    public String description;
    public String descriptionTranslation;
    public Boolean active;

    @Override
    public String toString() {
        // String form is the untranslated code, unlike PostponeReason which uses its description.
        return code;
    }

    public String getCodeTranslation() {
        return ValidatorUtils.isTrue(codeTranslation) ? codeTranslation : code;
    }

    public String getDescriptionTranslation() {
        // Falls back to description when ValidatorUtils.isTrue rejects descriptionTranslation.
        return ValidatorUtils.isTrue(descriptionTranslation) ? descriptionTranslation : description;
    }
    
}
