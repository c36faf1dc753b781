package net.raltevo.mobile.production.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.item.ItemUnitOfMeasure;

/**
 * A byproduct item of a production order, optionally tied to one of its packages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionOrderByproduct extends DomainObject {
    public Item item;
    public ItemUnitOfMeasure uom;
    public ProductionOrder productionOrder;
    public ProductionOrderPackage productionOrderPackage;
    public String batchNoGenerationType;
}
