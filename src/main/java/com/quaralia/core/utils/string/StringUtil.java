/*
 * Blank checks on strings; trim treats every character up to U+0020 as whitespace.
 */
package com.quaralia.core.utils.string;

/**
 * 字符串工具类
 */
public class StringUtil
{
    /**
     * null、空串或只含空白字符时为true
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
