/*
 * Parses millisecond timestamps given as strings, and formats or compares them in the device's
 * default time zone.
 */
package com.kq.kanqiu.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间工具，参数都是毫秒数的字符串
 */
public class TimeUtil {

    public static long parseMillis(String millis) {
        // Surrounding whitespace is trimmed first; text that isn't a number throws
        // NumberFormatException.
        return Long.parseLong(millis.trim());
    }

    public static String formatTime(String millis, String pattern) {
        // Locale.CHINA makes weekday and month names come out in Chinese.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(parseMillis(millis)));
    }

    /**
     * 日期，如 "12月15日 星期一"
     */
    public static String formatDate(String millis) {
        return formatTime(millis, "MM月dd日 EEEE");
    }

    /**
     * 本地时区下的天数序号，同一天相等
     */
    public static int getDay(String millis) {
        long time = parseMillis(millis);
        // Adding the zone offset before dividing by one day's milliseconds counts local days. For
        // example, with an offset of 28,800,000, a time of 57,600,000 gives 86,400,000 /
        // 86,400,000 = day 1.
        return (int) ((time + TimeZone.getDefault().getOffset(time)) / (24 * 3600 * 1000L));
    }

    public static boolean isSameDay(String millis1, String millis2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(parseMillis(millis1));
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(parseMillis(millis2));
        // Comparing the year as well as the day of year keeps the same day number in different
        // years from counting as equal.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
