/*
 * Until start() runs, colorReader is null and every readFrameAt returns false. readFrameAt grabs
 * the closest frame at the same time from both retrievers, scales each frame to width x height
 * when its size differs, and interleaves them into rgba. release() frees both retrievers under the
 * same lock as readFrameAt, so a read and a release never overlap.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Pairs an MV's colour video with its mask video: the RGBA frame at a time takes its colour from
 * the first and its alpha from the second's red channel (white shows, black hides).
 */
class MaskCompositorV2 {
    private final String colorPath, maskPath;
    private final int width, height;
    /**
     * These are reused ARGB scratch arrays with one int per pixel, so the rgba array passed in
     * must hold at least 4 x width x height bytes.
     */
    private final int[] color, mask;
    private MediaMetadataRetriever colorReader, maskReader;

    MaskCompositorV2(String colorPath, String maskPath, int width, int height, long durationUs) {
        this.colorPath = colorPath;
        this.maskPath = maskPath;
        this.width = width;
        this.height = height;
        color = new int[width * height];
        mask = new int[width * height];
    }

    void start() {
        colorReader = new MediaMetadataRetriever();
        colorReader.setDataSource(colorPath);
        maskReader = new MediaMetadataRetriever();
        maskReader.setDataSource(maskPath);
    }

    private boolean read(MediaMetadataRetriever reader, long us, int[] pixels) {
        Bitmap frame = reader.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST);
        if (frame == null) {
            return false;
        }
        if (frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createScaledBitmap(frame, width, height, true);
        }
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        return true;
    }

    synchronized boolean readFrameAt(long us, byte[] rgba) {
        if (colorReader == null || !read(colorReader, us, color) || !read(maskReader, us, mask)) {
            return false;
        }
        for (int i = 0; i < color.length; i++) {
            // color[i] is packed ARGB, so shifts of 16, 8 and 0 pick red, green and blue, and the
            // byte cast keeps the low eight bits; for example, 0xFF336699 gives 0x33, 0x66 and
            // 0x99.
            rgba[4 * i] = (byte) (color[i] >> 16);
            rgba[4 * i + 1] = (byte) (color[i] >> 8);
            rgba[4 * i + 2] = (byte) color[i];
            // The mask's red byte becomes the output alpha.
            rgba[4 * i + 3] = (byte) (mask[i] >> 16);
        }
        return true;
    }

    synchronized void release() {
        if (colorReader != null) {
            try {
                colorReader.release();
                maskReader.release();
            } catch (java.io.IOException e) {
                LSOLog.e("MV readers release failed", e);
            }
            colorReader = maskReader = null;
        }
    }
}
