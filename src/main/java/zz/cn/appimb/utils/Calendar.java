/*
 * Formats the current time with a caller-given pattern in the default locale; a fresh
 * SimpleDateFormat per call keeps callers on different threads apart, and a bad pattern throws
 * IllegalArgumentException.
 */
package zz.cn.appimb.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Calendar {

    public static String getCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
