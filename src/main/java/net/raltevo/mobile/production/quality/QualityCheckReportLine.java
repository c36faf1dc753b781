/*
 * Holds one line of a quality check report, bound from JSON with unknown properties ignored, with
 * its requirement, values, employee, date and picture, and builds two display labels from them.
 */
package net.raltevo.mobile.production.quality;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import net.raltevo.mobile.data.ImageUpload;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QualityCheckReportLine extends DomainObject {
    public QualityCheckReport qualityCheckReport;
    public Requirement requirement;
    public Long rowNo;
    public String description;
    public RequirementType type;
    public String value;
    public String defaultValue;
    public Boolean readOnly;
    public String targetValue;
    public Employee employee;
    public Date date;
    public ImageUpload picture;

    /**
     * Joins report, need and driver through their toString, as in "R-1 -> Need -> Driver"; a null
     * report prints "null", while a null requirement or driver throws.
     */
    public String getTree(){
        return qualityCheckReport + " -> " + requirement.driver.need + " -> " + requirement.driver;
    }

    /**
     * Appends the target value in brackets, or "-" when ValidatorUtils.isTrue rejects it: "Width"
     * with "12" gives "Width (12)", otherwise "Width (-)".
     */
    public String getDetailedDescription(){
        return description + " (" + (ValidatorUtils.isTrue(targetValue) ? targetValue : "-") + ")";
    }

    @Override
    public String toString() {
        return description;
    }
}
