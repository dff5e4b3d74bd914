package com.lansosdk.LanSongAe.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceUtils {
    /** Copies a raw resource into a new file of the cache folder and returns its path. */
    public static String copyRawToFile(Context context, int rawId) throws Exception {
        File file = File.createTempFile("raw" + rawId + "_", null, context.getCacheDir());
        try (InputStream in = context.getResources().openRawResource(rawId);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return file.getAbsolutePath();
    }
}
