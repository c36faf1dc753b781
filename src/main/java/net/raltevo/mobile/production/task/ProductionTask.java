/*
 * Models a production task read from backend JSON together with the order, lot, route, machine
 * center and quality records it links to, and derives display values from them. The quantity
 * getters pick their source through getOperationQuantityDisplay, which reads the work center
 * setting of the machine center task, and then scale by the package's item unit factor. The
 * description getters format those results with the package unit. Scheme, link, notes and standard
 * operation values all come from productionOrderRoute and are null when it fails isTrue.
 */
package net.raltevo.mobile.production.task;

import static net.raltevo.mobile.data.FormatUtils.toFineString;
import static net.raltevo.mobile.data.ValidatorUtils.isNotNull;
import static net.raltevo.mobile.data.ValidatorUtils.isTrue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import net.raltevo.mobile.data.FileUpload;
import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.lot.ProductionLot;
import net.raltevo.mobile.production.lot.ProductionLotComponent;
import net.raltevo.mobile.production.lot.ProductionLotRoute;
import net.raltevo.mobile.production.machinecenter.MachineCenter;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.order.ProductionOrder;
import net.raltevo.mobile.production.order.ProductionOrderPackage;
import net.raltevo.mobile.production.order.ProductionOrderRoute;
import net.raltevo.mobile.production.quality.QualityCheckReport;
import net.raltevo.mobile.production.workcenter.WorkCenter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionTask extends DomainObject {
    public ProductionOrderPackage productionOrderPackage;
    public ProductionOrderRoute productionOrderRoute;
    public ProductionLot productionLot;
    public ProductionLotRoute productionLotRoute;
    public MachineCenter machineCenter;
    public MachineCenterTask machineCenterTask;
    public QualityCheckReport qualityCheckReport;
    public ProductionOrder productionOrder;

    public String documentNo;
    public Date plannedStartDate;
    public Date plannedFinishDate;
    public Date actualStartDate;
    public Date actualFinishDate;

    public Integer plannedSequenceNo;
    public Integer startUpTimeInSecs;
    public Integer plannedRunTimeInSecs;

    public ProductionLotComponent criticalComponent;

    public Date createdDate;
    public EnumStatus status;

    public MachineCenter plannedMachineCenter;
    public Boolean executable;

    public BigDecimal remainingQty;
    public BigDecimal producedQty;

    public Boolean finalTask;

    /**
     * Prefers the lot route's item and falls back to the order package's item, else returns null.
     * productionLotRoute must be non-null, because its item is read before any check.
     */
    public Item getItem() {
        if (isTrue(this.productionLotRoute.item))
            return this.productionLotRoute.item;
        else if (isTrue(this.productionOrderPackage))
            return this.productionOrderPackage.item;
        return null;
    }

    /**
     * Builds a two-line label from getItem. For code A1, code2 B2 and description Bolt the result
     * is A1 - B2, a newline, then Bolt; without code2 it is A1, a newline, then Bolt; with no item
     * it is empty.
     */
    public String getItemCodes() {
        Item item = getItem();
        if (isTrue(item)) {
            String itemCode = item.code;
            String itemCode2 = item.code2;
            String itemDesc = item.description;

            itemCode2 = isTrue(itemCode2) ? " - " + itemCode2 : "";
            itemDesc = itemCode2 + "\n" + itemDesc;
            itemDesc = itemCode + itemDesc;

            return itemDesc;
        } else
            return "";
    }

    public String getNotes() {
        return isTrue(this.productionOrderRoute) ? this.productionOrderRoute.notes : null;
    }

    /**
     * Uses the work center's display setting from machineCenterTask, defaulting to OPERATION when
     * the work center or its setting is null; machineCenterTask must be set.
     */
    private WorkCenter.EnumOperationQuantityDisplay getOperationQuantityDisplay() {

        WorkCenter.EnumOperationQuantityDisplay quantityDisplay = isNotNull(this.machineCenterTask.workCenter)
                ? machineCenterTask.workCenter.operationQuantityDisplay
                : null;

        return isNotNull(quantityDisplay) ? quantityDisplay : WorkCenter.EnumOperationQuantityDisplay.OPERATION;
    }

    public BigDecimal getQuantity() {
        // PRODUCTION_ORDER reports the whole package quantity; every other setting, including the
        // OPERATION default, reports the lot size.
        switch (getOperationQuantityDisplay()) {
            case PRODUCTION_ORDER:
                return productionOrderPackage.quantity;
            default:
                return productionLot.size;
        }
    }

    public BigDecimal getBaseUomQuantity() {
        // Converts to base units: a quantity of 10 with quantityPerBaseUnitOfMeasure 2.5 gives
        // 25.0.
        return getQuantity().multiply(productionOrderPackage.itemUOM.quantityPerBaseUnitOfMeasure);
    }

    /**
     * Uses the same source choice as getQuantity, but for what is left: the package's remainingQty
     * under PRODUCTION_ORDER, otherwise this task's remainingQty, each multiplied by the unit
     * factor.
     */
    public BigDecimal getRemainingBaseUomQuantity() {
        switch (getOperationQuantityDisplay()) {
            case PRODUCTION_ORDER:
                return productionOrderPackage.remainingQty.multiply(productionOrderPackage.itemUOM.quantityPerBaseUnitOfMeasure);
            default:
                return remainingQty.multiply(productionOrderPackage.itemUOM.quantityPerBaseUnitOfMeasure);
        }
    }

    /**
     * Formats the base-unit quantity with toFineString and puts the package unit after it in
     * parentheses; getRemainingQuantityDescription does the same for the remaining amount.
     */
    public String getQuantityDescription() {
        return toFineString(getBaseUomQuantity()) + " (" + productionOrderPackage.unitOfMeasure + ")";
    }

    public String getRemainingQuantityDescription() {
        return toFineString(getRemainingBaseUomQuantity()) + " (" + productionOrderPackage.unitOfMeasure + ")";
    }

    public String getProducedQuantityDescription() {
        return FormatUtils.toFineString(producedQty)
                + " (" + productionOrderPackage.unitOfMeasure + ")";
    }

    /**
     * Formats remainingQty as stored, without the base-unit factor, and labels it with the string
     * form of itemUOM.
     */
    public String getRemainingQtyString() {
        return FormatUtils.toFineString(remainingQty) + " (" + productionOrderPackage.itemUOM + ")";
    }

    /**
     * The route's own schemeUpload wins. Otherwise the package document is used only when the
     * route has no link. The result is null when neither applies or when productionOrderRoute
     * fails isTrue.
     */
    public FileUpload getScheme() {
        FileUpload scheme = null;
        if (isTrue(this.productionOrderRoute)) {
            if (isTrue(productionOrderRoute.schemeUpload)) //ispuni shemu iz shemeUploada
                scheme = productionOrderRoute.schemeUpload;
            else //nema linka, nema uploada - ispuni shemu iz naloga
                if (!isTrue(productionOrderRoute.link) && isTrue(productionOrderPackage.document))
                    scheme = productionOrderPackage.document;
        }
        return scheme;
    }

    public String getLink() {
        return isTrue(this.productionOrderRoute) && isNotNull(this.productionOrderRoute.link)
                ? this.productionOrderRoute.link
                : null;
    }

    /**
     * True only for a positive remainingQty; zero or a negative value gives false, and the field
     * must not be null.
     */
    public Boolean hasRemaining() {
        return this.remainingQty.doubleValue() > 0;
    }

    public StandardOperation getStandardOperation() {
        return isTrue(this.productionOrderRoute)
                ? this.productionOrderRoute.standardOperation
                : null;
    }

    public StandardOperationCategory getStandardOperationCategory() {
        return isTrue(this.productionOrderRoute)
                ? this.productionOrderRoute.standardOperationCategory
                : null;
    }


    /**
     * Joins the operation's full description and the category code with " - ". The category is
     * added only when both exist, and a missing operation gives null.
     */
    public String getStandardOperationFullDescription() {
        StandardOperation standardOperation = getStandardOperation();
        StandardOperationCategory standardOperationCategory = getStandardOperationCategory();

        String description = isTrue(standardOperation) ? standardOperation.getFullDescription() : null;
        description = isTrue(description) && isTrue(standardOperationCategory)
                ? description + " - " + standardOperationCategory.code
                : description;

        return description;
    }


    @Override
    public String toString() {
        return documentNo;
    }

    public enum EnumStatus {
        NEW,
        SETUP,
        EXECUTING,
        POSTPONED,
        FINISHED
    }
}
