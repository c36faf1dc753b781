/*
 * Package record read from JSON, linking a production lot, order, logistic unit, item and work
 * center with batch, serial number, expiration, quantity, weight, numbering and production dates.
 */
package net.raltevo.mobile.wms.pack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.item.ItemUnitOfMeasure;
import net.raltevo.mobile.production.lot.ProductionLot;
import net.raltevo.mobile.production.order.ProductionOrder;
import net.raltevo.mobile.production.workcenter.WorkCenter;
import net.raltevo.mobile.wms.lu.LogisticUnit;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Package extends DomainObject {

    public ProductionLot productionLot;
    public ProductionOrder productionOrder;
    public LogisticUnit logisticUnit;
    public Item item;
    public WorkCenter workCenter;
    public String batchNo;
    public String serialNumber;
    public Date expirationDate;
    public BigDecimal quantity;
    public BigDecimal weightNet;
    public ItemUnitOfMeasure uom;
    public Date dateCreated;
    public String productionOrderNo;
    public Integer seriesNo;
    public String boxNo;
    public String shipmentNo;
    public Date dateProduced;
    public Date fifoBucket;
    /**
     * Starts as false, so if the JSON leaves out blocked the field stays false instead of null; an
     * explicit JSON null still sets it to null.
     */
    public Boolean blocked = false;
}
