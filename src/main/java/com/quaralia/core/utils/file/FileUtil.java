/*
 * Ensures a folder exists by creating it and any missing parents.
 */
package com.quaralia.core.utils.file;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil
{
    /**
     * 创建目录（含上级目录），返回目录是否存在
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        // mkdirs returns false when a regular file already occupies the path.
        return dir.isDirectory() || dir.mkdirs();
    }
}
