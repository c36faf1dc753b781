package net.raltevo.mobile.production.quality;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON fields are ignored; only the nonconformance action is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QualitySetup {

    public EnumActionAfterNonConformance actionAfterNonConformance;
}
