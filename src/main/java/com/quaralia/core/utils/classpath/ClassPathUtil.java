/*
 * Finds the folder holding the platform configuration file and, from it, the web application root.
 * Both are returned as absolute paths with forward slashes and a trailing slash.
 */
package com.quaralia.core.utils.classpath;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * classpath路径工具
 */
public class ClassPathUtil
{
    /**
     * classes目录（存放配置文件的目录），以"/"结尾
     */
    public static String getClassesPath() {
        URL url = Thread.currentThread().getContextClassLoader().getResource("epointframe.properties");
        File dir;
        try {
            // Only a file: URL can be turned into a folder this way; a resource inside a jar falls
            // through to the code-source location.
            if (url != null && "file".equals(url.getProtocol())) {
                dir = new File(url.toURI()).getParentFile();
            }
            else {
                dir = new File(ClassPathUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                // When the class was loaded from a jar, the location is the jar file itself, so
                // its folder is used instead.
                if (dir.isFile()) {
                    dir = dir.getParentFile();
                }
            }
        }
        catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // Backslashes become forward slashes so that the later search for "/WEB-INF/" also works
        // on Windows paths.
        return dir.getAbsolutePath().replace('\\', '/') + "/";
    }

    /**
     * 部署的web应用目录（WEB-INF的上级目录），以"/"结尾；
     * 不在WEB-INF/classes下运行时为classes目录的上级目录
     */
    public static String getDeployWarPath() {
        String classes = getClassesPath();
        int idx = classes.lastIndexOf("/WEB-INF/");
        if (idx != -1) {
            // For "/app/WEB-INF/classes/", idx points at "/WEB-INF/" and idx + 1 keeps the slash,
            // giving "/app/".
            return classes.substring(0, idx + 1);
        }
        File parent = new File(classes).getParentFile();
        return parent.getAbsolutePath().replace('\\', '/') + "/";
    }
}
