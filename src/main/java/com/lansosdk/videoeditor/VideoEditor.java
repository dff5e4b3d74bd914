package com.lansosdk.videoeditor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class VideoEditor {
    /**
     * @return the video's first frame scaled to width x height, or null when the file has no
     * readable video.
     */
    public static Bitmap createVideoThumbnail(String path, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(0);
            return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
