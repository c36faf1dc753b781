/*
 * Carries the SSCC output mode of an output setting, bound from JSON with unknown properties
 * ignored; the nested enum names the six allowed modes.
 */
package net.raltevo.mobile.production.output;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OutputConfig extends DomainObject {


    public enum EnumOutputSSCCType {
        NONE, LU_SSCC_GENERATED_FOR_OPERATION, LU_SSCC_GENERATED_FOR_PALLET, LU_SSCC_ENTERED, LU_FIXED, PICK_SSCC
    }

    public EnumOutputSSCCType outputSSCCType;

}
