/*
 * Holds a machine center task as read from backend JSON by Jackson, with unknown JSON fields
 * skipped rather than failing the read. Every field is public and mutable with no checks, and
 * several refer to other domain objects, including one more MachineCenterTask. toString gives only
 * the code, so lists and adapters that print the object show the task code.
 */
package net.raltevo.mobile.production.mtask;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.capacity.PostponeReason;
import net.raltevo.mobile.production.machinecenter.MachineCenter;
import net.raltevo.mobile.production.task.StandardOperation;
import net.raltevo.mobile.production.workcenter.WorkCenter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MachineCenterTask extends DomainObject {
  public enum EnumMachineCenterTaskStatus {
    NEW, SCHEDULED, SETUP, EXECUTING, POSTPONED, FINISHED
  }
  public enum EnumConsumptionByReported {
    QUANTITY, WEIGHT
  }

  public Employee createdBy;
  public Date createdDate;
  public MachineCenter machineCenter;
  public String code;
  public String dueDates;
  public Boolean allocated;
  public Date scheduledDate;
  public Date plannedStartDate;
  public Date plannedFinishDate;
  public Date actualStartDate;
  public Date actualFinishDate;
  public WorkCenter workCenter;

  public StandardOperation standardOperation;
  public Date schemePrintingDate;
  public Employee employee;
  public String notes;
  /**
   * Jackson keeps this NEW default when the JSON has no status field, but an explicit null in the
   * JSON overwrites it.
   */
  public EnumMachineCenterTaskStatus status = EnumMachineCenterTaskStatus.NEW;
  public EnumMachineCenterTaskType machineCenterTaskType;
  public BigDecimal runTimeMins;
  public String employees;
  public String description;
  public String scheme;
  public String link;
  public String schemeCount;
  public String schemeEmployee;
  public PostponeReason postponeReason;
  public BigDecimal unitRunTimeInSecs;
  public Integer actualSetUpTimeInSecs;
  public Boolean finalTask;
  public EnumConsumptionByReported consumptionByReported;
  public Boolean pickCreated;

  public Long executionDurationInSeconds;
  public Long rowOrderNo;
  public MachineCenterTask machineCenterTask;
  public Long concurrentCapacities;
  public Boolean isExecutable;

  @Override
  public String toString() {
    // Returns null when no code is set; only the code is printed, so the nested machineCenterTask
    // is never walked.
    return code;
  }
}
