/*
 * GS1 application identifier codes and the character this code uses as FNC1. The custom codes 91
 * to 93 fall in the GS1 range reserved for company-internal data.
 */
package net.raltevo.mobile.data;

public class Gs1Utils {

    // static application identifiers
    public static String GS1_AI_SSCC = "00";
    static String GS1_AI_BATCH_LOT  = "10";
    static String GS1_AI_SERIAL     = "21";
    static String GS1_AI_VAR_COUNT  = "30";
    public static String GS1_AI_ADDITIONAL_ID = "240";

    /**
     * In GS1, FNC1 ends a variable-length field.
     */
    static String GS1_FNC_1 = ";";

    //custom AIs
    public static final String GS1_AI_INTERNAL_ID_PRODUCTION_LOT = "91";
    public static final String GS1_AI_INTERNAL_ID_QUALITY_REPORT_NO = "92";
    public static final String GS1_AI_INTERNAL_ID_MACHINE_CENTER_TASK_NO = "93";

}
