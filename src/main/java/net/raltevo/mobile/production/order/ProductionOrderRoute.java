/*
 * Holds one production order route as mapped from JSON, with unknown properties ignored. It
 * carries the parent order, its standard operation and category, quantities, setup and buffer
 * times in minutes, a scheme upload, a link, notes and a run time.
 */
package net.raltevo.mobile.production.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import net.raltevo.mobile.data.FileUpload;
import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.task.StandardOperation;
import net.raltevo.mobile.production.task.StandardOperationCategory;

/**
 * One operation step of a production order, optionally tied to a package.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionOrderRoute extends DomainObject {

    /************************* Attributes*************************/

    public Integer operationNo;
    public ProductionOrder productionOrder;
    public StandardOperation standardOperation;
    public StandardOperationCategory standardOperationCategory;
    public BigDecimal quantity;
    public BigDecimal maxTaskQuantity;
    public BigDecimal setupTimeInMinutes;
    public BigDecimal timeBufferInMinutes;
    public FileUpload schemeUpload;
    public ProductionOrderPackage productionOrderPackage;
    public String link;
    public String notes;
    /**
     * Stored as an Integer here, while ProductionOrderPackage keeps its run time as a Long.
     */
    public Integer runTime;

}
