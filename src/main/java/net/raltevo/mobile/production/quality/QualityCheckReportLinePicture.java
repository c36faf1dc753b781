/*
 * A data holder for one picture on a quality check report line, with its creator, creation date
 * and image; Jackson ignores unknown JSON fields when reading it.
 */
package net.raltevo.mobile.production.quality;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import net.raltevo.mobile.data.ImageUpload;
import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QualityCheckReportLinePicture extends DomainObject {
    public Employee createdBy;
    public Date dateCreated;
    public ImageUpload picture;
    public QualityCheckReportLine qualityCheckReportLine;

}
