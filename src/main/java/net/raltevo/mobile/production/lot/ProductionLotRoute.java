package net.raltevo.mobile.production.lot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import net.raltevo.mobile.data.FileUpload;
import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.item.ItemUnitOfMeasure;
import net.raltevo.mobile.production.machinecenter.MachineCenter;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.order.ProductionOrder;
import net.raltevo.mobile.production.order.ProductionOrderPackage;
import net.raltevo.mobile.production.order.ProductionOrderRoute;
import net.raltevo.mobile.production.quality.QualityCheckReport;
import net.raltevo.mobile.production.task.ProductionTask;
import net.raltevo.mobile.production.task.StandardOperation;
import net.raltevo.mobile.production.workcenter.WorkCenter;

/**
 * Domain representing a connection between a production lot and a machine center task.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionLotRoute extends DomainObject {

  /**
   * The production lot.
   ******************************************************************************************************************/
  public ProductionLot productionLot;

  /**
   * The machine center task.
   ******************************************************************************************************************/
  public MachineCenterTask machineCenterTask;

  /**
   * The production order.
   ******************************************************************************************************************/
  public ProductionOrder productionOrder;

  /**
   * The production order package.
   ******************************************************************************************************************/
  public ProductionOrderPackage productionOrderPackage;

  /**
   * The production task.
   ******************************************************************************************************************/
  public ProductionTask productionTask;

  /**
   * The production order route.
   ******************************************************************************************************************/
  public ProductionOrderRoute productionOrderRoute;

  /**
   * The machine center for this production lot route.
   ******************************************************************************************************************/
  public MachineCenter machineCenter;

  /**
   * The item for this lot route.
   ******************************************************************************************************************/
  public Item item;

  /**
   * The variant for this lot route.
   ******************************************************************************************************************/
  public ItemUnitOfMeasure variant;

  /**
   * The work center for this production lot route.
   ******************************************************************************************************************/
  public WorkCenter workCenter;

  /**
   * The operation no for this planned lot route.
   ******************************************************************************************************************/
  public Integer operationNo;

  /**
   * The quantity for this planned lot route.
   ******************************************************************************************************************/
  public BigDecimal quantity;

  /**
   * The setup time in minutes.
   ******************************************************************************************************************/
  public BigDecimal setupTimeInMinutes;

  /**
   * The time buffer in minutes.
   ******************************************************************************************************************/
  public BigDecimal timeBufferInMinutes;

  /**
   * The run time planned capacity need.
   ******************************************************************************************************************/
  public BigDecimal runTime;

  /**
   * Is{@code true}- executable else {@code false}.
   ******************************************************************************************************************/
  public Boolean isExecutable;

  /**
   * The link to an online resource.
   ******************************************************************************************************************/
  public String link;

  /**
   * The scheme upload.
   ******************************************************************************************************************/
  public FileUpload schemeUpload;

  /**
   * The notes.
   ******************************************************************************************************************/
  public String notes;

  /**
   * The standard operation.
   ******************************************************************************************************************/
  public StandardOperation standardOperation;

  /**
   * The quality check report.
   ******************************************************************************************************************/
  public QualityCheckReport qualityCheckReport;

  /**
   * Boxed Boolean that stays null when the response omits it. A plain if on this field unboxes it
   * and throws NullPointerException for null, so compare with Boolean.TRUE or check for null
   * first.
   */
  public Boolean isFinalLotRoute;

  /**
   * Override - returns the lotNo.
   ******************************************************************************************************************/
  @Override
  public String toString() {

    // Throws NullPointerException when productionLot is null, for example on a route deserialized
    // from JSON without that key. It returns null when the lot has no lotNo. Example: a route
    // whose lot has lotNo "L-1" prints as "L-1".
    return this.productionLot.lotNo;
  }

}
