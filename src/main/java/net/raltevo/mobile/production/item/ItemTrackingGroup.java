/*
 * Item tracking group read from JSON, with unknown fields ignored: a code, Boolean flags for
 * batch, expiry, serial, production-date and quality tracking, and expiry periods in days and
 * months.
 */
package net.raltevo.mobile.production.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemTrackingGroup extends DomainObject {

    public String code;
    public Boolean configurable;
    public Boolean trackBatchNo;
    public Boolean trackExpirationDate;
    public Boolean trackSerialNo;
    public Boolean trackSerialNoInStock;
    public Boolean productionDateRequired;
    public Boolean trackQualityReport;
    public Integer expirationPeriodInDays;
    public Integer expirationPeriodInMonths;
}
