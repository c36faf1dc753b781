/*
 * Holds a quality check report as bound from JSON with unknown properties ignored; toString shows
 * the document number, which QualityCheckReportLine.getTree uses as the first part of its chain.
 */
package net.raltevo.mobile.production.quality;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QualityCheckReport extends DomainObject {
    public String documentNo;
    public String qualityTreeCode;
    public QualityTree qualityTree;
    public String description;
    public Employee employee;

    public EnumQualityCheckReportStatus status;

    @Override
    public String toString() {
        return documentNo;
    }
}
