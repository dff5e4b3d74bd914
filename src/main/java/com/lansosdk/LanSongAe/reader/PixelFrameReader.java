package com.lansosdk.LanSongAe.reader;

import com.lansosdk.box.FastSeekDecoder;
import com.lansosdk.box.LayerShader;

/** Reads the next frame of one or two opened decoders as ARGB ints. */
public class PixelFrameReader {
    /**
     * The colour frame comes from handle1; when handle2 is open, its frame's red channel (a grey
     * mask video) becomes the alpha. Returns the colour frame's time in us, or -1.
     */
    public static long readFrame(long handle1, long handle2, int[] argb) {
        FastSeekDecoder color = LayerShader.decoderOf(handle1);
        if (color == null) return -1;
        int n = color.getWidth() * color.getHeight();
        byte[] rgba = new byte[n * 4];
        long pts = color.decodeFrame(-1, rgba);
        FastSeekDecoder mask = LayerShader.decoderOf(handle2);
        byte[] alpha = null;
        if (mask != null && mask.getWidth() * mask.getHeight() == n) {
            alpha = new byte[n * 4];
            mask.decodeFrame(-1, alpha);
        }
        for (int i = 0; i < n && i < argb.length; i++) {
            int a = alpha != null ? alpha[i * 4] & 0xff : 255;
            argb[i] = a << 24 | (rgba[i * 4] & 0xff) << 16 | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        return pts;
    }
}
