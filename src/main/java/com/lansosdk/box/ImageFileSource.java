package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A picture file decoded to a bitmap. The constructor throws when the file is no picture.
 */
public class ImageFileSource {
    private Bitmap bitmap;
    public final String path;

    public ImageFileSource(String path) throws Exception {
        this.path = path;
        bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new Exception("ImageFileSource: cannot decode " + path);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public void release() {
        bitmap = null;
    }
}
