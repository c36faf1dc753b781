/*
 * Holds a production order as mapped from JSON, with unknown properties ignored. It carries the
 * order's item and units, its planned dates and quantities, its status and a quality check report
 * reference.
 */
package net.raltevo.mobile.production.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.item.ItemUnitOfMeasure;
import net.raltevo.mobile.production.item.UnitOfMeasure;
import net.raltevo.mobile.production.quality.QualityCheckReport;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionOrder extends DomainObject {
    public String documentNo;
    public String externalDocumentNo;
    public EnumStatus status;
    public BigDecimal plannedQuantity;
    public Date plannedStartDate;
    public Date plannedFinishDate;
    public BigDecimal quantity;
    public Date dueDate;
    public Item item;
    public ItemUnitOfMeasure itemUOM;
    public UnitOfMeasure unitOfMeasure;
    public QualityCheckReport qualityCheckReport;

    @Override
    public String toString() {
        // Lists and labels that print the order show its document number, which is null when
        // unset.
        return documentNo;
    }

    public enum EnumStatus {
        NEW, ESTIMATED, CONFIRMED, FINISHED, DONE
    }
}
