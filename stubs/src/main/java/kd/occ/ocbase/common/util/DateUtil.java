// Stand-in for the base module's date helpers.
package kd.occ.ocbase.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kd.bos.servicehelper.TimeServiceHelper;

public class DateUtil {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    public static Date getNowDate() {
        return TimeServiceHelper.now();
    }

    /**
     * The day of {@code d} as yyyy-MM-dd; null gives null.
     */
    public static String formatDate(Date d) {
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    /**
     * Parses {@code text} with {@code pattern}; null when it does not parse.
     */
    public static Date formatDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Parses a date that went through text: Date.toString(), yyyy-MM-dd HH:mm:ss, yyyy-MM-dd or epoch
     * milliseconds. Null when blank or not a date.
     */
    public static Date getDateFormat(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim();
        if (s.matches("\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s);
        } catch (ParseException e) {
            // try the next format
        }
        for (String pattern : PATTERNS) {
            Date d = formatDate(s, pattern);
            if (d != null) {
                return d;
            }
        }
        return null;
    }
}
