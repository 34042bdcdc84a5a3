/*
 * Reads single keys from properties files on the classpath, with epointframe.properties as the
 * default file. Every call reopens and parses the file; nothing is cached between calls.
 */
package com.quaralia.core.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 配置读取：从classpath读取 &lt;file&gt;.properties
 */
public class ConfigUtil
{
    /**
     * 平台自身的配置文件
     */
    public static final String FRAME_CONFIG = "epointframe";

    /**
     * 读取平台自身配置（epointframe.properties）
     */
    public static String getConfigValue(String key) {
        return getConfigValue(FRAME_CONFIG, key);
    }

    /**
     * 读取 fileName.properties 中的配置，文件或键不存在时返回null
     */
    public static String getConfigValue(String fileName, String key) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The context class loader can be null on threads that never set one, so the loader of
        // this class is used instead.
        if (loader == null) {
            loader = ConfigUtil.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(fileName + ".properties")) {
            if (in == null) {
                return null;
            }
            Properties props = new Properties();
            // Read as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream) assumes,
            // so non-Latin values come through without escapes.
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            String value = props.getProperty(key);
            // Trims the value, so a key set to only spaces reads as an empty string, not null.
            return value == null ? null : value.trim();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
