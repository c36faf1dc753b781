package net.raltevo.mobile.data;

import androidx.annotation.NonNull;

/**
 * Helper class for Strings data type.
 */
public class StringUtils {

    /**
     * Number of leading stack frames kept whatever their package.
     */
    public static Integer MIN_STACKTRACE_ROWS = 3;

    /**
     * Converts seconds to rounded time format (HH:MM:SS).
     */
    @NonNull
    public static String secondsToTime(Long seconds) {
        // The sign is dropped and hours are not wrapped at 24. For example, -3725 gives
        // "01:02:05", 90000 gives "25:00:00", and hours of 100 or more print three digits.
        Long absSeconds = Math.abs(seconds);
        Long hours = absSeconds / 3600;
        Long remainder = absSeconds % 3600;
        Long minutes = remainder / 60;
        Long secs = remainder % 60;

        String hh = (hours < 10 ? "0" : "") + hours;
        String mm = (minutes < 10 ? "0" : "") + minutes;
        String ss = (secs < 10 ? "0" : "") + secs;
        return (hh + ":" + mm + ":" + ss);
    }

    /**
     * Converts minutes to rounded time format (HH:MM).
     */
    @NonNull
    public static String minutesToTime(Long minutes) {
        // The sign is dropped in the same way, so -75 gives "01:15".
        Long absMinutes = Math.abs(minutes);
        Long hours = absMinutes / 60;
        Long mins = absMinutes % 60;

        String hh = (hours < 10 ? "0" : "") + hours;
        String mm = (mins < 10 ? "0" : "") + mins;
        return (hh + ":" + mm);
    }

    /**
     * Adds leading zeros to Number type object.
     */
    public static String leadingZeros(Object data, Integer digitCount) {
        // data must be an integral type for %d. For example, leadingZeros(7, 3) gives "007", and
        // longer values are not truncated.
        return String.format("%0" + digitCount + "d", data);
    }

    /**
     * Checks is string is valid SSCC and returns it as Long type value. Otherwise returns 0.
     */
    public static Long ssccStringToLong(@NonNull String sscc) {
        // The "(00)" prefix is stripped first. Exactly 18 digits are then required, and the
        // largest, 999999999999999999, still fits in a Long.
        if (sscc.startsWith("(00)")) {
            sscc = sscc.substring(4);
        }
        if (sscc.matches("[0-9]+") && sscc.length() == 18) {
            return new Long(sscc);
        } else {
            // Zero signals input that is not a valid SSCC.
            return 0l;
        }
    }

    /**
     * Creates stackTrace string from exception.
     */
    public static String getStackTrace(Exception exception) {
        return getStackTrace((Throwable) exception);
    }

    /**
     * Creates stackTrace string from exception.
     */
    public static String getStackTrace(Throwable throwable) {
        // A null message prints as "null". Frames are kept if they mention net.raltevo or fall within
        // the first MIN_STACKTRACE_ROWS. Causes are appended recursively.
        String stackTrace = throwable.getMessage() + "\n";
        StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        Integer i = 0;
        for (StackTraceElement traceElement : stackTraceElements) {
            String line = traceElement.toString();
            // Show only elements that related to application or first elements
            if (line.contains("net.raltevo") || i < MIN_STACKTRACE_ROWS) {
                stackTrace += line + "\n";
            }
            i++;
        }
        Throwable cause = throwable.getCause();
        if (ValidatorUtils.isTrue(cause)) {
            stackTrace += "Caused by: " + getStackTrace(cause);
        }
        return stackTrace;
    }
}
