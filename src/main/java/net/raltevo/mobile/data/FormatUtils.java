/*
 * Turns any value into a display string. Dates are formatted with a pattern, decimals are rounded
 * to five places, anything else uses toString, and null becomes a replacement that defaults to
 * "-".
 */
package net.raltevo.mobile.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class FormatUtils {


    public static String toFineString (Object value) {
        return toFineString(value, null);
    }

    public static String toFineString (Object value, String dateFormat) {
        return toFineString(value, dateFormat, "-");
    }

    public static String toFineString (Object value, String dateFormat, String nullReplacement) {
        if (value != null) {
            if (value instanceof Date) {
                dateFormat = dateFormat != null ? dateFormat : "yyyy-MM-dd HH:mm:ss";
                return DateUtils.format((Date) value, dateFormat);
            } else if (value instanceof BigDecimal || value instanceof Double) {
                // Goes through double, then rounds half-up to five places and drops trailing
                // zeros: 1.234567 becomes 1.23457 and 2.50 becomes 2.5.
                BigDecimal decimal = BigDecimal.valueOf(((Number) value).doubleValue());
                decimal = decimal.setScale(5, RoundingMode.HALF_UP).stripTrailingZeros();
                // Any value that rounds to zero, such as 0.000001, prints as "0".
                if (decimal.doubleValue() == 0) return "0";
                return decimal.toPlainString();
            }
            return value.toString();
        }
        return nullReplacement;
    }

    /**
     * Requires a non-empty name; only the first character is lowered.
     */
    public static String decapitalize (String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }



}
