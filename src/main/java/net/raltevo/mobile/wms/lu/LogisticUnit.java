/*
 * Logistic unit record read from JSON: SSCC, external document number, cubage, weights and pallet
 * flags.
 */
package net.raltevo.mobile.wms.lu;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogisticUnit extends DomainObject {

    public Long sscc;
    public String externalDocumentNo;
    public Boolean fixed;
    public BigDecimal cubage;
    public BigDecimal weightNet;
    public BigDecimal weightGross;
    public BigDecimal weightPackaging;
    public Boolean fullPallet;

    @Override
    public String toString() {
        // String.valueOf turns a null sscc into the text "null" and does not throw.
        return String.valueOf(sscc);
    }
}
