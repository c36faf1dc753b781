package net.raltevo.mobile.production.consumption;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.wms.pack.Package;

/**
 * Quantity of one package consumed by a machine center task component.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionConsumption extends DomainObject {

    public BigDecimal consumedQuantity;     // in component unit of measure
    public Package pack;                    // consumed package
}
