/*
 * Holds one standard operation as read from JSON, with its code, its description, optional
 * translations of both, a quantity-to-time factor and its group; for display it prefers the
 * translations.
 */
package net.raltevo.mobile.production.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StandardOperation extends DomainObject {

    public String code;
    public String description;
    public String codeTranslation;
    public String descriptionTranslation;
    public BigDecimal quantityToTimeFactor;
    public StandardOperationGroup standardOperationGroup;

    @Override
    public String toString() {
        return code;
    }

    /**
     * Builds "code: description", using each translated value instead whenever
     * ValidatorUtils.isTrue accepts it.
     */
    public String getFullDescription() {
        return (ValidatorUtils.isTrue(codeTranslation) ? codeTranslation : code)
                + ": "
                + (ValidatorUtils.isTrue(descriptionTranslation) ? descriptionTranslation : description);
    }
}
