/*
 * Base64 helpers: encode emits the basic alphabet without line breaks, and decodeBuffer also
 * accepts input wrapped into MIME lines.
 */
package com.quaralia.core.utils.code;

import java.util.Base64;

/**
 * Base64编解码
 */
public class Base64Util
{
    public static String encode(byte[] bts) {
        return Base64.getEncoder().encodeToString(bts);
    }

    /**
     * 解码，忽略换行等MIME分隔字符
     */
    public static byte[] decodeBuffer(String str) {
        // Characters outside the Base64 alphabet are skipped rather than rejected.
        return Base64.getMimeDecoder().decode(str);
    }
}
