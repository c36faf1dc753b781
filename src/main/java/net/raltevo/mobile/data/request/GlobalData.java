/*
 * Process-wide holder for setup data, reason and andon group lists, the user's language code and
 * the current work-center and machine-center selection. It keeps them in public static fields that
 * any code may read or overwrite. Each field starts null until something assigns it.
 */
package net.raltevo.mobile.data.request;

import java.util.List;

import net.raltevo.mobile.production.andon.AndonGroup;
import net.raltevo.mobile.production.capacity.PostponeReason;
import net.raltevo.mobile.production.capacity.StopReasonGroup;
import net.raltevo.mobile.production.quality.QualitySetup;
import net.raltevo.mobile.production.task.ProductionTaskSetup;
import net.raltevo.mobile.production.workcenter.WorkCenter;

public class GlobalData {
    public static QualitySetup qualitySetup;
    public static ProductionTaskSetup productionTaskSetup;
    public static String userLanguageCode;
    public static WorkCenter currentWorkCenter;
    public static String currentWorkCenterCode;
    public static String currentMachineCenterCode;
    public static List<PostponeReason> postponeReasonList;
    public static List<StopReasonGroup> stopReasonGroupList;
    public static List<AndonGroup> andonGroupList;
    public static String currentQRCodeModificationRegex;
}
