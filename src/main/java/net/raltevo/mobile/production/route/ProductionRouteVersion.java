/*
 * Holds one production route version read from backend JSON: its validity window, attached
 * document, task-creation type, timing, throughput and lot limits. JSON properties the class
 * doesn't declare are ignored, and toString yields only the code.
 */
package net.raltevo.mobile.production.route;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import net.raltevo.mobile.data.FileUpload;
import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionRouteVersion extends DomainObject {
    public String code;
    public String description;
    public Date validFrom;
    public Date validTo;
    public FileUpload document;
    public EnumProductionRouteVersionType productionRouteVersionType;
    public Integer runTime;
    public BigDecimal throughput;
    public BigDecimal fromQuantity;
    /**
     * Defaults to false, so a payload without this property still leaves a non-null flag.
     */
    public Boolean trialVersion = false;
    public BigDecimal maxLotSize;
    public Boolean active;

    @Override
    public String toString() {
        return code;
    }


    public enum EnumProductionRouteVersionType {
        DEFAULT,
        CREATE_TASKS,
        DO_NOT_CREATE_TASKS
    }

}
