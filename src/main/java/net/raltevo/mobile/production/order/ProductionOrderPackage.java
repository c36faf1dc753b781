/*
 * Holds a production order package as mapped from JSON, with unknown properties ignored. It
 * carries the packaged item and its unit, the parent order, the package's dates, its planned,
 * remaining and finished quantities, an attached document and a run time.
 */
package net.raltevo.mobile.production.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import net.raltevo.mobile.data.FileUpload;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.item.ItemUnitOfMeasure;
import net.raltevo.mobile.production.item.UnitOfMeasure;

/**
 * Quantities come in pairs: one in the package's own unit and one in the base unit (the ...Base
 * fields).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionOrderPackage extends DomainObject {
    public Item item;
    public ProductionOrder productionOrder;
    public String comment;
    public ItemUnitOfMeasure itemUOM;
    public UnitOfMeasure unitOfMeasure;
    public BigDecimal quantity;
    public BigDecimal executableQuantity;
    public Date expirationDate;
    public Date productionDate;
    public BigDecimal qtyPerUOM;
    public BigDecimal quantityPerSet;
    public BigDecimal qtyBase;
    public BigDecimal remainingQty;
    public BigDecimal remainingQtyBase;
    public BigDecimal finishedQty;
    public BigDecimal finishedQtyBase;
    public FileUpload document;
    public Long runTime;

    @Override
    public String toString() {
        // Falls back to an empty string when ValidatorUtils.isTrue rejects the item, so a package
        // without an item prints as blank instead of null.
        return ValidatorUtils.isTrue(this.item) ? this.item.code : "";
    }
}
