/*
 * Public-field record, filled from JSON, for an allocation of an item tied to a production lot,
 * order, lot component or machine center task component, with priority, planned and allocated
 * quantities, unit of measure, batch and expiration data.
 */
package net.raltevo.mobile.stock.allocation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.item.ItemUnitOfMeasure;
import net.raltevo.mobile.production.lot.ProductionLot;
import net.raltevo.mobile.production.lot.ProductionLotComponent;
import net.raltevo.mobile.production.mtask.MachineCenterTaskComponent;
import net.raltevo.mobile.production.order.ProductionOrder;

/**
 * Jackson skips JSON properties that this class does not declare instead of failing
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemAllocation extends DomainObject {

    public ProductionLot productionLot;
    public MachineCenterTaskComponent machineCenterTaskComponent;
    public Integer priority;
    public Item item;
    public ItemUnitOfMeasure uom;
    public ProductionOrder productionOrder;
    public BigDecimal plannedQuantity;
    public BigDecimal allocatedQuantity;
    public ProductionLotComponent productionLotComponent;
    public Date expirationDate;
    public String batchNo;
    public Boolean fullPackage;
    public Date expirationPeriod;
    public BigDecimal expirationPeriodRequirement;
    public Boolean active;
}
