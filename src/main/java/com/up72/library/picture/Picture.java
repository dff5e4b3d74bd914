/*
 * Opens the system content picker for an image, optionally asking for a crop, and turns the
 * returned result into a local file path. of keeps the caller's context for launching, and that
 * context must be an Activity. It also stores the application context statically, so the static
 * getImagePath can read content URIs later. A file URI is returned as its path; any other URI is
 * copied into the cache directory under a timestamped name.
 */
package com.up72.library.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 从相册选一张图片（可裁剪），结果在 onActivityResult 中用 getImagePath 取得本地路径
 */
public class Picture {
    /**
     * Passed to startActivityForResult and checked again in getImagePath, so results for other
     * requests are ignored.
     */
    public static final int REQUEST_CODE = 16154;
    private static Context appContext;
    private final Context context;
    private boolean crop;

    private Picture(Context context) {
        this.context = context;
        appContext = context.getApplicationContext();
    }

    public static Picture of(Context context) {
        return new Picture(context);
    }

    public Picture crop() {
        crop = true;
        return this;
    }

    /**
     * @param aspect 裁剪宽高比 aspect:1，0 为不限
     */
    public void start(int aspect) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        if (crop) {
            intent.putExtra("crop", "true");
            if (aspect > 0) {
                // aspectX is the given aspect and aspectY is fixed at 1, so aspect 2 asks for a
                // 2:1 crop.
                intent.putExtra("aspectX", aspect).putExtra("aspectY", 1);
            }
        }
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * 选中图片的本地路径；content 地址先复制到缓存目录
     */
    public static String getImagePath(int requestCode, int resultCode, Intent data) {
        // A cancelled, foreign or empty result, or a call made before any Picture was created,
        // yields null.
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null || appContext == null) {
            return null;
        }
        Uri uri = data.getData();
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Context context = appContext;
        // The copy always gets a .jpg name, whatever the source format.
        File file = new File(context.getCacheDir(), "picture_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream; a zero-length read also ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any failure while opening or copying returns null.
            return null;
        }
    }
}
