/*
 * Converts between dates and strings with a caller-given pattern, passing null through both ways.
 */
package kd.bos.ext.fi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    public static String formatString(Date date, String pattern) {
        // A new SimpleDateFormat per call, as that class is not thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String value, String pattern) {
        try {
            return value == null ? null : new SimpleDateFormat(pattern).parse(value);
        } catch (ParseException e) {
            // Unparsable text becomes an unchecked exception carrying the input as message.
            throw new IllegalArgumentException(value, e);
        }
    }
}
