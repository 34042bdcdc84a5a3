/*
 * Serializes any object to a JSON string with fastjson.
 */
package com.quaralia.core.utils.json;

import com.alibaba.fastjson.JSON;

/**
 * JSON工具
 */
public class JsonUtil
{
    public static String objectToJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
