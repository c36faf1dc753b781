/*
 * Lists the three states of a quality check report.
 */
package net.raltevo.mobile.production.quality;

enum EnumQualityCheckReportStatus {
    NEW, CHECKED, APPROVED;
}
