package net.raltevo.mobile.production.lot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.item.ItemUnitOfMeasure;
import net.raltevo.mobile.production.order.ProductionOrder;
import net.raltevo.mobile.production.order.ProductionOrderPackage;

/**
 * Represents the entity class for a planned Production lot component
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionLotComponent extends DomainObject {

  /**
   * The production order for this lot component.
   ******************************************************************************************************************/
  public ProductionOrder productionOrder;

  /**
   * The production order package for this component.
   ******************************************************************************************************************/
  public ProductionOrderPackage productionOrderPackage;

  /**
   * The lot for this lot component.
   ******************************************************************************************************************/
  public ProductionLot productionLot;

  /**
   * The item represented by this lot component.
   ******************************************************************************************************************/
  public Item item;

  /**
   * The itemUOM represented by this lot component.
   ******************************************************************************************************************/
  public ItemUnitOfMeasure itemUOM;

  /**
   * The lines position number.
   ******************************************************************************************************************/
  public Integer linePositionNo;

  /**
   * The lines sub position number.
   ******************************************************************************************************************/
  public Integer lineSubPositionNo;

  /**
   * The planned consumption quantity.
   ******************************************************************************************************************/
  public BigDecimal plannedConsumption;

  /**
   * The planned consumption quantity base.
   ******************************************************************************************************************/
  public BigDecimal plannedConsumptionBase;

  /**
   * The actual consumption quantity.
   ******************************************************************************************************************/
  public BigDecimal actualConsumption;

  /**
   * The actual consumption quantity base.
   ******************************************************************************************************************/
  public BigDecimal actualConsumptionBase;

  /**
   * The planned pick quantity.
   ******************************************************************************************************************/
  public BigDecimal plannedPickQuantity;

  /**
   * The qty per unit / qty per 1 end product UOM.
   ******************************************************************************************************************/
  public BigDecimal qtyPerUnit;

  /**
   * The qty per base UOM.
   ******************************************************************************************************************/
  public BigDecimal qtyPerUOM;

  /**
   * The remaining quantity to be consumed.
   ******************************************************************************************************************/
  public BigDecimal remainingConsumptionQty = BigDecimal.ZERO;

  /**
   * The remaining quantity to be consumed, in BASE UOM.
   ******************************************************************************************************************/
  public BigDecimal remainingConsumptionQtyBase = BigDecimal.ZERO;

  /**
   * The allocated quantity.
   ******************************************************************************************************************/
  public BigDecimal allocatedQuantity;

  /**
   * The scrap percent.
   ******************************************************************************************************************/
  public BigDecimal scrapPerCent;

  /**
   * Batch number of this component. It stays null when the response carries no batchNo key.
   */
  public String batchNo;

  /**
   * The replenished quantity.
   ******************************************************************************************************************/
  public BigDecimal replenishedQuantity;

  /**
   * Defaults to false, so a component read from JSON without this key is not a replacement. An
   * explicit JSON null still overwrites the default with null, so unboxing this field needs a null
   * check.
   */
  public Boolean componentForReplacement = false;

  /**
   * Free-text comment of this component. It stays null when the response carries no comment key.
   */
  public String comment;


  /**
   * Override - returns the item code, code2 and description.
   ******************************************************************************************************************/
  @Override
  public String toString() {

    // Guarded by ValidatorUtils.isTrue(item); when that check fails the result is an empty string.
    // Example: code "A1", code2 "B2" and description "Bolt" give "A1 [B2 Bolt] " with a trailing
    // space. A null code2 or description prints as null inside the brackets.
    return (ValidatorUtils.isTrue(item)
        ? item.code + " [" + item.code2 + " " + item.description + "] "
        : "");
  }
}
