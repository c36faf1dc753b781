/*
 * Records one posted production task operation read from JSON: quantities, weight, rejection
 * details, serial number, cancel flag, item and logistic unit. It also links to its lot route, its
 * task and a parent operation of the same type, and toString renders the item.
 */
package net.raltevo.mobile.production.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.item.ItemUnitOfMeasure;
import net.raltevo.mobile.production.lot.ProductionLotRoute;
import net.raltevo.mobile.wms.lu.LogisticUnit;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionTaskOperation extends DomainObject {
    public ProductionLotRoute productionLotRoute;
    public ProductionTask productionTask;
    public ProductionTaskOperation productionTaskOperation;
    public Date postingDate;

    public BigDecimal quantity;
    public BigDecimal actualQuantity;
    public BigDecimal weight;
    public String comment;

    public OperationReject rejectReason;
    public BigDecimal rejectedQty;
    public BigDecimal actualRejectedQuantity;
    public String serialNumber;
    public Boolean canceled = false;
    public Item item;
    public LogisticUnit logisticUnit;

    ItemUnitOfMeasure uom;

    /**
     * Renders as [code] code2 description, for example [A1] B2 Bolt; the result is empty when item
     * fails isTrue.
     */
    @Override
    public String toString() {
        return ValidatorUtils.isTrue(item) ? "[" + item.code + "]" + " " + item.code2 + " " + item.description : "";
    }
}
