/*
 * Converts arbitrary values to BigDecimal, falling back to a default (zero unless given) for null
 * or empty input.
 */
package net.raltevo.mobile.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;

public class NumberUtils {

    public static BigDecimal toBigDecimal(@Nullable Object val) {
        return toBigDecimal(val, BigDecimal.ZERO);
    }

    public static BigDecimal toBigDecimal (@Nullable Object val, @NonNull BigDecimal defaultValue) {
        BigDecimal result = defaultValue;
        if (val != null) {
            if (val instanceof Number) {
                // Goes through doubleValue, so 0.1 becomes its exact binary value
                // 0.1000000000000000055..., not 0.1.
                result = new BigDecimal(((Number) val).doubleValue());
            } else {
                result = toBigDecimal(val.toString(), defaultValue);
            }
        }
        return result;
    }

    public static BigDecimal toBigDecimal(@Nullable String val, @NonNull BigDecimal defaultValue) {
        BigDecimal result = defaultValue;
        if (ValidatorUtils.isTrue(val)) {
            // A trailing dot is dropped, so "12." parses as 12, and a lone "." becomes empty and
            // yields the default.
            if (val.endsWith(".")) {
                val = val.substring(0, val.length() - 1);
            }
            if (ValidatorUtils.isTrue(val)) {
                result = new BigDecimal(val);
            }
        }
        return result;
    }
}
