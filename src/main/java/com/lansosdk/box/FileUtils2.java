package com.lansosdk.box;

import java.io.File;

/** File helpers of the box classes. */
public class FileUtils2 {
    public static boolean fileExist(String path) {
        return path != null && new File(path).isFile();
    }

    /** Deletes the file; a null or missing path is ignored. */
    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
