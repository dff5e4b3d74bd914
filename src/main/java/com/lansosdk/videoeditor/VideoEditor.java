package com.lansosdk.videoeditor;

import android.graphics.Bitmap;

// SKELETON: issue 3 writes the thumbnail.
public class VideoEditor {
    public static Bitmap createVideoThumbnail(String path, int width, int height) {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }
}
