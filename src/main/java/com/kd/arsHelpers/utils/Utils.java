package com.kd.arsHelpers.utils;

import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Keyword;
import com.bmc.arsys.api.Value;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions used by the AR helpers: those of the ARXML utilities (decodeDataType and others)
 * plus time, diary, keyword and sort order conversions.
 */
public class Utils extends com.kd.arsXml.utils.Utils {
    /** Sort order of the API's SortInfo: ascending. */
    public static final int SORT_ASCENDING = 1;
    /** Sort order of the API's SortInfo: descending. */
    public static final int SORT_DESCENDING = 2;

    /** Format of the diary entry timestamps. */
    public static final String DIARY_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

    /** An AR keyword written as $NAME$ or $\NAME$. */
    private static final Pattern KEYWORD_PATTERN = Pattern.compile("^\\$\\\\?([A-Z_]+)\\$$");

    /**
     * Formats a number of seconds. Called with "HH:mm:ss" for a time-of-day value (seconds since
     * midnight), so it is formatted in GMT, which gives the same clock time in any JVM time zone.
     */
    public static String decodeTime(String time, String dateFormat) {
        // Seconds times 1000 gives milliseconds. Text that is not a number throws
        // NumberFormatException. For example, "3600" with "HH:mm:ss" gives 01:00:00.
        Date dateTime = new Date(Long.parseLong(time) * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        // Without GMT, a JVM two hours ahead of GMT would show 3600 as 03:00:00.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(dateTime);
    }

    /**
     * Formats epoch seconds with the given pattern for a client whose time zone offset (in minutes,
     * as ArsHelper/HelperContext hold it) is given. It is the inverse of ArsHelper's parsing of a
     * date-and-time value: there the text is parsed in the JVM's zone and offset*60 seconds are
     * subtracted, so here offset*60 seconds are added back before formatting in the JVM's zone.
     */
    public static String decodeTime(String time, String dateFormat, int timezoneOffset) {
        // The cast to long comes before the multiplication. For example, time "1000" with offset
        // -300 gives 1000 - 18000 = -17000 seconds.
        long seconds = Long.parseLong(time) + (long)timezoneOffset * 60;
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(new Date(seconds * 1000));
    }

    /**
     * Formats a diary as text, one "{date time} -- {user}" line followed by the text for each item.
     */
    public static String decodeDiary(DiaryListValue diary) {
        try {
            return decodeDiary(diary, DIARY_DATE_FORMAT);
        } catch (RuntimeException e) {
            // Unchecked exceptions are rethrown as they are, and only checked ones are wrapped.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to decode the diary value.", e);
        }
    }

    /**
     * Returns the keyword when the value's text is an AR keyword such as $TIMESTAMP$ (also written
     * $\TIMESTAMP$), or null when it is not a keyword the API knows.
     */
    public static Keyword parseKeyword(Value value) {
        // Null, or a Value with no text, is never a keyword.
        if (value == null || value.toString() == null) {
            return null;
        }
        // The text is trimmed, so " $USER$ " matches. Names must be upper case letters or
        // underscores, so "$user$" does not match.
        Matcher matcher = KEYWORD_PATTERN.matcher(value.toString().trim());
        if (!matcher.matches()) {
            return null;
        }
        try {
            // A name that fits the pattern but is no Keyword constant throws, and that is read as
            // not a keyword.
            return Keyword.valueOf(matcher.group(1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Turns the API's sort order (1 ascending, 2 descending) into "ASCENDING" or "DESCENDING".
     */
    public static String decodeSortOrder(int sortOrder) {
        // Any value other than 2, including 0, reads as ascending.
        return (sortOrder == SORT_DESCENDING) ? "DESCENDING" : "ASCENDING";
    }

    /**
     * Turns a sort order name ("asc", "ascending", "desc" or "descending", any case) into the API's
     * sort order: 1 ascending, 2 descending.
     */
    public static Integer encodeSortOrder(String sortOrder) {
        // Null becomes "" and so reaches the exception below.
        String order = (sortOrder == null) ? "" : sortOrder.trim().toLowerCase();
        if ("asc".equals(order) || "ascending".equals(order)) {
            return SORT_ASCENDING;
        } else if ("desc".equals(order) || "descending".equals(order)) {
            return SORT_DESCENDING;
        }
        // The message shows the caller's text before it was trimmed and lower-cased.
        throw new IllegalArgumentException("Unknown sort order: " + sortOrder);
    }
}
