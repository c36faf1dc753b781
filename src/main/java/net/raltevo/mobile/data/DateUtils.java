package net.raltevo.mobile.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Formats with a SimpleDateFormat pattern in the default time zone. A null date gives null.
     */
    public static String format(Date date, String pattern) {
        if (date == null) return null;
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Returns null when the text is null or does not match the pattern.
     */
    public static Date parse(String text, String pattern) {
        if (!ValidatorUtils.isTrue(text)) return null;
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Midnight of the same day, in the default time zone.
     */
    public static Date clearTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * dueDates is a comma-separated list of "yyyy-MM-dd" dates (a longer ISO date-time counts by
     * its date part). Returns the earliest one, or null when none can be read.
     */
    public static Date getEarliestDate(String dueDates) {
        if (!ValidatorUtils.isTrue(dueDates)) return null;
        Date earliest = null;
        for (String part : dueDates.split(",")) {
            String text = part.trim();
            Date date = parse(text.length() > 10 ? text.substring(0, 10) : text, "yyyy-MM-dd");
            if (date != null && (earliest == null || date.before(earliest))) {
                earliest = date;
            }
        }
        return earliest;
    }
}
