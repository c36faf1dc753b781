/*
 * Job record read from JSON, with unknown fields ignored. It holds the document number, type,
 * status, due date, planned start, planned duration in seconds and in hours, and the project.
 * toString gives the document number.
 */
package net.raltevo.mobile.production.job;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.project.Project;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Job extends DomainObject {

    public String documentNo;
    public String description;
    public JobType jobType;
    public JobStatus status;
    public Date dueDate;
    public Long plannedDurationSec;
    public Date plannedStart;
    public BigDecimal plannedDurationHour;
    public Project project;

    public String toString() {
        return documentNo;
    }
}
