package com.lansosdk.box;

import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** File helpers of the box classes; temporary files go to java.io.tmpdir (the app's cache on Android). */
public class FileUtils2 {
    private static int counter;

    public static boolean fileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** A new, unused path in the temporary folder. */
    public static synchronized String createTempPath() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "lansongBox");
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + "_" + (counter++) + ".tmp").getAbsolutePath();
    }

    /** A new path for an mp4 in the temporary folder. */
    public static String newMp4Path() {
        return createTempPath() + ".mp4";
    }

    /** Saves the bitmap as a PNG in the temporary folder; returns its path, or null on failure. */
    public static String saveBitmap(Bitmap bitmap) {
        String path = createTempPath() + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? path : null;
        } catch (IOException e) {
            LSOLog.e("save bitmap error", e);
            return null;
        }
    }

    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
