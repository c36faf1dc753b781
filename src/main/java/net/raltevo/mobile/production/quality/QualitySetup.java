/*
 * Jackson-mapped quality settings; the action picks how nonconforming reports are submitted.
 */
package net.raltevo.mobile.production.quality;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QualitySetup {

    public EnumActionAfterNonConformance actionAfterNonConformance;
}
