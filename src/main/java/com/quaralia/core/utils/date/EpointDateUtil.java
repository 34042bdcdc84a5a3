/*
 * Formats dates with a given pattern and parses strings by trying a fixed list of patterns in
 * turn. A new SimpleDateFormat is created on each call, so no formatter is shared between threads.
 */
package com.quaralia.core.utils.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class EpointDateUtil
{
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 自动识别时可用的格式，按先长后短排列
     */
    private static final String[] AUTO_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", DATE_TIME_FORMAT, "yyyy-MM-dd HH:mm",
            "yyyyMMdd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", DATE_FORMAT, "yyyyMMddHHmmss", "yyyyMMdd" };

    /**
     * 按 yyyy-MM-dd 格式化
     */
    public static String convertDate2String(Date date) {
        return convertDate2String(date, DATE_FORMAT);
    }

    public static String convertDate2String(Date date, String format) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * 按常见格式自动解析日期字符串，无法解析时返回null
     */
    public static Date convertString2DateAuto(String str) {
        if (str == null) {
            return null;
        }
        String value = str.trim();
        for (String format : AUTO_FORMATS) {
            // Only patterns with the same length as the value are tried. A 19-character value is
            // tried against yyyy-MM-dd HH:mm:ss and then yyyy/MM/dd HH:mm:ss, while an 8-character
            // value is tried only against yyyyMMdd.
            if (value.length() != format.replace("'", "").length()) {
                continue;
            }
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            sdf.setLenient(false);
            try {
                return sdf.parse(value);
            }
            catch (ParseException e) {
                // 尝试下一个格式
            }
        }
        // Also reached when no pattern has the value's length.
        return null;
    }

    /**
     * 毫秒时间戳转日期
     */
    public static Date convertLongToDate(long time) {
        return new Date(time);
    }
}
