package net.raltevo.mobile.production.quality;

/**
 * Package-private, yet it types the public status field of QualityCheckReport.
 */
enum EnumQualityCheckReportStatus {
    NEW, CHECKED, APPROVED;
}
