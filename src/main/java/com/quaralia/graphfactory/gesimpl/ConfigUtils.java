/*
 * Reads configuration values, first through ConfigUtil and, when that gives a blank value,
 * straight from a .properties file on disk. The file path is relative to the working directory and
 * depends on the operating system, so one lookup can serve both a deployed web app and a local
 * Windows run.
 */
package com.quaralia.graphfactory.gesimpl;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

 public class ConfigUtils
{
     private static Logger log = Logger.getLogger(ConfigUtils.class);
     /**
      * 
      *  @Description:优先获取通用配置，没有则获取指定配置
      */
     public static String getConfigValue(String propName) {
         // A blank result falls back to the file epointframe.properties.
         String valueName = ConfigUtil.getConfigValue(propName);
         if (StringUtil.isBlank(valueName)) {
             return getPropertyPath("epointframe", propName);
         }
         return valueName;
     }
     /**
      * 
      *  @Description:  获取指定配置文件中的值
      */
     public static String getConfigValue(String fileName, String propName) {
         String valueName = ConfigUtil.getConfigValue(fileName, propName);
         if (StringUtil.isBlank(valueName)) {
             return getPropertyPath(fileName, propName);
         }
         return valueName;
     }
     /**
      * 
      *  @Description: 主要用于本地与生产中不同文件操作的路径的不同解决
      */
     public static String getPropertyPath(String fileName, String propName) {
         String prop = "";
         try {
             //默认是新框架运行模式
             String filePath = "../../../WEB-INF/classes/" + fileName + ".properties";
             //当为本地环境时，要重新设置路径
             //适配测试环境
             if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("win")) {
                 // 本地测试环境路径
                 filePath = "../../../../resources/" + fileName + ".properties";
                 // On Windows, ../../../../resources/<name>.properties is tried first, and the
                 // WEB-INF/classes path is used only when that file is missing.
                 if (!new File(filePath).exists()) {
                     //新框架本地运行则执行该路径
                     filePath = "../../../WEB-INF/classes/" + fileName + ".properties";
                 }
             }
             //本地运行文件路径不一样
             File file = new File(filePath);
             if (file.exists()) {
                 Properties props = new Properties();
                 // Reads the file as UTF-8 so non-ASCII values load intact; try-with-resources
                 // closes the stream.
                 try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                     props.load(reader);
                 }
                 // Gives null, not an empty string, when the file exists but lacks the key. A
                 // missing file or an IOException leaves the empty string.
                 prop = props.getProperty(propName);
             }
             else {
                 log.warn("无法获取到配置文件，检测为本地测试环境");
             }
         }
         catch (IOException e) {
             e.printStackTrace();
         }
         return prop;
     }
}
