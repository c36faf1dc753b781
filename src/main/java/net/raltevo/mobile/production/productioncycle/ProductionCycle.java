/*
 * Holds one production cycle as bound from backend JSON with unknown properties ignored: planned,
 * actual and start/end times, work center, status and a remaining-quantity value.
 */
package net.raltevo.mobile.production.productioncycle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.production.workcenter.WorkCenter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionCycle  {

    public Integer cycleNo;
    public Date startTime;
    public Date endTime;
    public Date actualStartDate;
    public Date actualEndDate;
    public Date plannedStartDate;
    public Date plannedEndDate;
    public Date date;
    public BigDecimal remainingQtyIndicator;
    public WorkCenter workCenter;

    public enum EnumProductionCycleStatus {
        NEW, RELEASED, REQUESTCOMPONENTS, COMPONENTSDELIVERED, EXECUTING, FINISHED
    }

    public EnumProductionCycleStatus status;

    Boolean lockAfterStart;


    /**
     * The label is the date formatted as yyyy-MM-dd, a colon and the cycle number, so cycle 3 ends
     * in ":3".
     */
    public String toString() {
        return FormatUtils.toFineString(date, "yyyy-MM-dd") + ":" + cycleNo;
    }
}
