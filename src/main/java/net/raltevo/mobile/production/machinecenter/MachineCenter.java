package net.raltevo.mobile.production.machinecenter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.workcenter.WorkCenter;

/**
 * Represents the entity class for a machine center.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MachineCenter extends DomainObject {

  /**
   * The ioId of this machine center.
   ******************************************************************************************************************/
  public String ioId;

  /**
   * The deviceID of this machine center.
   ******************************************************************************************************************/
  public String deviceId;

  /**
   * The work center associated with this machine center.
   ******************************************************************************************************************/
  public WorkCenter workCenter;

  /**
   * Is {@code true}- if active.
   ******************************************************************************************************************/
  public Boolean active;

  /**
   * Machine Center number.
   ******************************************************************************************************************/
  public String code;

  /**
   * Machine Center description.
   ******************************************************************************************************************/
  public String description;

  /**
   * The concurrent capacities of this machine center.
   ******************************************************************************************************************/
  public Integer concurrentCapacities;

  /**
   * The priority of this machine center.
   ******************************************************************************************************************/
  public Integer priority;

  /**
   * The canHaveMultipleActiveTasks flag for this machine center.
   ******************************************************************************************************************/
  public Boolean canHaveMultipleActiveTasks;

  /**
   * The default printer printing service url.
   ******************************************************************************************************************/
  public String defaultPrintingServiceURL;

  /**
   * Returns the code and description for display.
   ******************************************************************************************************************/
  public String getCode() {

    // getCode does not return the raw code. Code "M1" with description "Press" gives "[M1] Press",
    // and a null part prints as null. Read the code field directly when the bare code is needed.
    return "[" + this.code + "] " + this.description;
  }

  /**
   * Returns the {@code true} if the URL and deviceId are filled.
   ******************************************************************************************************************/
  public Boolean havePrinterSet() {

    // A printer counts as set only when both the service URL and deviceId are non-empty; either
    // one missing gives false. The return type is a boxed Boolean, but this expression never
    // yields null.
    return !ValidatorUtils.isNullOrEmpty(defaultPrintingServiceURL) && !ValidatorUtils.isNullOrEmpty(deviceId);
  }

}
