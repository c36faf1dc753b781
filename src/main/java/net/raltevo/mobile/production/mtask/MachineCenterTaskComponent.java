package net.raltevo.mobile.production.mtask;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.component.ComponentGroupSettings;
import net.raltevo.mobile.production.item.ItemUnitOfMeasure;

/**
 * Component for machine center task.
 *
 * @see MachineCenterTaskComponentQuery
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MachineCenterTaskComponent extends DomainObject {

    /**
     * Fields without the Base suffix are in the component's uom; Base fields are in the item's
     * unit. No conversion happens in this class.
     */
    public BigDecimal plannedConsumption;       // in field unit of measure
    public BigDecimal plannedConsumptionBase;   // in item unit of measure
    public BigDecimal actualConsumptionBase;    // in item unit of measure
    public BigDecimal actualConsumption;        // in field unit of measure
    public BigDecimal remainingConsumptionQty;   // in field unit of measure
    public BigDecimal remainingConsumptionQtyBase;    // in item unit of measure
    public ItemUnitOfMeasure uom;           // unit of measure of component (component child items could have different unit of measures)
    public BigDecimal quantity;             // original quantity (quantity for order) for order component
    public BigDecimal quantityBase;         // original base quantity (quantity for order) for order component
    public BigDecimal quantityPerWeight;    // quantity per remaining weight of a product

    public BigDecimal allocatedQuantity;    // currently allocated quantity
    public String batchNo;
    public String comments;

    public MachineCenterTask machineCenterTask; // reference
    public ComponentGroupSettings componentGroupSettings;

    public MachineCenterTaskComponent() {
    }

    /**
     * Requires uom and uom.item to be set; returns only the item code.
     */
    @Override
    public String toString() {
        return uom.item.code;
    }
}
