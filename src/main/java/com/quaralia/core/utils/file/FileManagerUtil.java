/*
 * Wraps java.io.File and java.nio.file.Files to check, read, write and delete files by path
 * string.
 */
package com.quaralia.core.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 文件管理工具
 */
public class FileManagerUtil
{
    /**
     * 路径是否存在；isDirectory为true时要求是目录
     */
    public static boolean isExist(String path, boolean isDirectory) {
        File file = new File(path);
        // With isDirectory false, any existing file or folder counts.
        return file.exists() && (!isDirectory || file.isDirectory());
    }

    /**
     * 读取文件全部内容，文件不存在或读取失败时返回null
     */
    public static byte[] getContentFromSystem(String path) {
        File file = new File(path);
        // A directory or a missing path returns null without an exception.
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        }
        catch (IOException e) {
            // Read errors are printed and turned into null, so callers cannot tell an unreadable
            // file from a missing one.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 把内容写入 dir 目录下的 fileName 文件（覆盖），目录不存在时创建
     */
    public static void writeContentToFile(String dir, String fileName, byte[] content) {
        File folder = new File(dir);
        // The result is not checked; if the folder cannot be created, the write below fails and is
        // rethrown unchecked.
        FileUtil.createDir(folder.getPath());
        try {
            // Files.write with no options creates the file or truncates an existing one.
            Files.write(new File(folder, fileName).toPath(), content);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeContentToFile(String dir, String fileName, String content) {
        writeContentToFile(dir, fileName, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 删除文件，返回是否已删除
     */
    public static boolean deleteFile(String path) {
        // Returns false when the path is missing or is a folder that still has entries.
        return new File(path).delete();
    }
}
