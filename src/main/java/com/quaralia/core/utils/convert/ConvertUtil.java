/*
 * Converts a stored value to a requested Java type through a string form. Null values and values
 * already of the type pass straight through, and a Date asked for as Long becomes its millisecond
 * value. Everything else is first rendered as text and then parsed.
 */
package com.quaralia.core.utils.convert;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.quaralia.core.utils.date.EpointDateUtil;

/**
 * 数据类型转换
 */
public class ConvertUtil
{
    /**
     * 把value转换为type类型；null仍为null，byte[]按UTF-8视为字符串
     */
    public static Object convertDataType(Class<?> type, Object value) {
        // A null type also returns the value unchanged.
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof Date && (type == Long.class || type == long.class)) {
            return ((Date) value).getTime();
        }
        // A byte[] is read as UTF-8 text and a Date is formatted as yyyy-MM-dd HH:mm:ss, so a Date
        // asked for as String loses its milliseconds.
        String str = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8)
                : value instanceof Date ? EpointDateUtil.convertDate2String((Date) value, EpointDateUtil.DATE_TIME_FORMAT)
                        : value.toString();
        // String and byte[] targets return before trimming, so surrounding spaces are kept.
        if (type == String.class) {
            return str;
        }
        if (type == byte[].class) {
            return str.getBytes(StandardCharsets.UTF_8);
        }
        str = str.trim();
        if (type == Date.class) {
            return str.isEmpty() ? null : EpointDateUtil.convertString2DateAuto(str);
        }
        // For the numeric and Boolean targets, a blank string gives null rather than an error.
        if (str.isEmpty()) {
            return null;
        }
        if (type == Integer.class || type == int.class) {
            // Parsing through BigDecimal accepts decimals and drops the fraction, so " 12.7 "
            // becomes 12. Values outside int range keep only the low 32 bits, and text that is not
            // a number throws NumberFormatException.
            return new BigDecimal(str).intValue();
        }
        if (type == Long.class || type == long.class) {
            return new BigDecimal(str).longValue();
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(str);
        }
        if (type == Float.class || type == float.class) {
            return Float.valueOf(str);
        }
        if (type == Short.class || type == short.class) {
            return Short.valueOf(str);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(str);
        }
        if (type == Boolean.class || type == boolean.class) {
            // Only "1" or "true" in any case give true; "yes" and "0" give false.
            return "1".equals(str) || Boolean.parseBoolean(str);
        }
        throw new IllegalArgumentException("不支持转换为类型:" + type.getName());
    }
}
