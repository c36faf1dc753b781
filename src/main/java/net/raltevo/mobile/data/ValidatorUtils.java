package net.raltevo.mobile.data;

import android.text.Editable;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * Helper class for validations.
 */
public class ValidatorUtils {

    /**
     * Returns true if object is not null.
     */
    public static Boolean isNotNull(Object object) {
        return !(object == null);
    }

    /**
     * Check is string is NULL or empty.
     */
    public static Boolean isNullOrEmpty(String string) {
        return (string == null || string.equals("")) ? true : false;
    }

    /**
     * Check is variable has data.
     */
    public static Boolean isTrue(Object object) {
        return !isFalse(object);
    }

    /**
     * Check is JSON object has value other than just {} or [].
     */
    public static Boolean isJsonValid(String jsonString) {
        // Only the exact strings "{}" and "[]" are rejected, so "{ }" counts as valid.
        return isTrue(jsonString) && !(Objects.equals(jsonString, "{}")) && !(Objects.equals(jsonString, "[]"));
    }

    /**
     * Checks is given object is empty, null or 0.
     */
    public static Boolean isFalse(@Nullable Object object) {
        // null, false, any number equal to 0 (including -0.0 but not NaN), and an empty
        // collection, string, map or Editable count as false. Whitespace-only strings and all
        // other types count as true.
        return object == null
                || (object instanceof Boolean && !(Boolean)object)
                || (object instanceof Number && ((Number)object).doubleValue() == 0)
                || (object instanceof Collection && ((Collection)object).isEmpty())
                || (object instanceof String && ((String)object).isEmpty())
                || (object instanceof Map && ((Map)object).isEmpty())
                || (object instanceof Editable && ((Editable)object).length() == 0)
                ;
    }

}
