/*
 * Replaces a null Number with zero or one, boxed in the class the caller names, and passes
 * non-null numbers through.
 */
package net.raltevo.mobile.data;

import java.math.BigDecimal;

public class ObjectUtils {

    /**
     * Returns 0 of specified class instead of null.
     */
    public static <T extends Number> T zeroIfNull(Number number, Class targetClass) {
        if (number == null) {
            if (targetClass == Integer.class) {
                return (T) Integer.valueOf(0);
            } else if (targetClass == Long.class) {
                return (T) Long.valueOf(0);
            } else if (targetClass == Double.class) {
                return (T) Double.valueOf(0);
            } else if (targetClass == BigDecimal.class) {
                return (T) BigDecimal.valueOf(0);
            }
            // Any other targetClass, null included, falls back to an Integer zero.
            return (T) Integer.valueOf(0);
        }
        // A non-null number is returned as it is, not converted, so an Integer passed with
        // Long.class stays an Integer.
        return (T) number;
    }

    /**
     * Returns 1 of specified class instead of null.
     */
    public static <T extends Number> T oneIfNull(Number number, Class targetClass) {
        if (number == null) {
            if (targetClass == Integer.class) {
                return (T) Integer.valueOf(1);
            } else if (targetClass == Long.class) {
                return (T) Long.valueOf(1);
            } else if (targetClass == Double.class) {
                return (T) Double.valueOf(1);
            } else if (targetClass == BigDecimal.class) {
                return (T) BigDecimal.valueOf(1);
            }
            // As in zeroIfNull, classes not listed above get an Integer one.
            return (T) Integer.valueOf(1);
        }
        return (T) number;
    }
}
