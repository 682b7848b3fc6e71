package com.talvoria.mi8.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {
    private static final String PATTERN = "yyyy-MM-dd HH:mm";

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getFormatDate(long time) {
        return new SimpleDateFormat(PATTERN, Locale.CHINA).format(new Date(time));
    }

    public static String getStringDate() {
        return getFormatDate(getCurrentTimeMillis());
    }
}
