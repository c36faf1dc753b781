/*
 * Item-specific unit of measure read from JSON, with unknown properties skipped. It holds the
 * owning item, a bar code, dimensions, weights, a quantity per base unit, a default consumption
 * unit and a base-unit flag. toString gives the code.
 */
package net.raltevo.mobile.production.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemUnitOfMeasure extends DomainObject {

    public Item item;
    public String barCode;
    public BigDecimal height;
    public BigDecimal width;
    public BigDecimal cubage;
    public BigDecimal weight;
    public BigDecimal weightGross;
    public String code;
    public String description;
    public BigDecimal quantityPerBaseUnitOfMeasure;
    public UnitOfMeasure defaultConsumptionUnitOfMeasure;
    public BigDecimal length;
    public Boolean baseUnitOfMeasure;

    public String toString() {
        return code;
    }
}
