/*
 * Deletes a file or a whole directory tree through one shared instance, removing children before
 * their parent.
 */
package com.up72.library.utils;

import java.io.File;

/**
 * 文件操作
 */
public class FileUtils {
    private static final FileUtils instance = new FileUtils();

    public static FileUtils getInstance() {
        return instance;
    }

    /**
     * 删除文件或目录
     */
    public boolean deleteCache(String path) {
        return path != null && delete(new File(path));
    }

    private boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The result is for this file only: failures on children are not reported, but a directory
        // that still holds a child fails here.
        return file.delete();
    }
}
