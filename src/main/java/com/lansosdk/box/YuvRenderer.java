package com.lansosdk.box;

import com.lansosdk.LanSongAe.yuv.YuvConverter;

import java.nio.ByteBuffer;

/**
 * Shows an I420 frame of width x height as an RGBA texture: update turns it clockwise by the
 * angle and converts it, draw uploads it. The size it reports is the frame turned by rotation.
 */
final class YuvRenderer {
    private final int width, height;
    private final int outWidth, outHeight;
    private final byte[] turned, rgba;
    private int texture = -1;

    YuvRenderer(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        boolean swap = rotation % 180 != 0;
        outWidth = swap ? height : width;
        outHeight = swap ? width : height;
        turned = new byte[width * height * 3 / 2];
        rgba = new byte[width * height * 4];
    }

    /** changed false keeps the frame converted last. */
    void update(byte[] yuv, int angle, boolean changed) {
        if (!changed) {
            return;
        }
        angle = ((angle % 360) + 360) % 360;
        byte[] src = yuv;
        if (angle == 90) YuvConverter.rotate90(yuv, src = turned, width, height);
        else if (angle == 180) YuvConverter.rotate180(yuv, src = turned, width, height);
        else if (angle == 270) YuvConverter.rotate270(yuv, src = turned, width, height);
        int w = angle % 180 != 0 ? height : width, h = angle % 180 != 0 ? width : height;
        YuvConverter.toArgb(src, w, rgba, w * 4, w, h);
    }

    void draw() {
        texture = BufferUtil.loadTexture(ByteBuffer.wrap(rgba), outWidth, outHeight, texture);
    }

    int getTexture() {
        return texture;
    }

    int getWidth() {
        return outWidth;
    }

    int getHeight() {
        return outHeight;
    }

    void release() {
        if (texture != -1) {
            BufferUtil.deleteTexture(texture);
            texture = -1;
        }
    }
}
