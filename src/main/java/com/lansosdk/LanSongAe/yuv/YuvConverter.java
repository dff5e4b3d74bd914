package com.lansosdk.LanSongAe.yuv;

/**
 * I420 frame helpers (a w x h luma plane, then the u and v planes of (w/2) x (h/2)), in Java.
 * Strides are in luma bytes.
 */
public class YuvConverter {
    /** I420 to RGBA bytes (BT.601), the byte order an ARGB_8888 Bitmap's buffer holds. */
    public static void toArgb(byte[] yuv, int yStride, byte[] argb, int argbStride, int w, int h) {
        int uBase = yStride * h;
        int vBase = uBase + (yStride / 2) * (h / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (yuv[y * yStride + x] & 0xff) - 16;
                int ci = (y / 2) * (yStride / 2) + x / 2;
                int d = (yuv[uBase + ci] & 0xff) - 128;
                int e = (yuv[vBase + ci] & 0xff) - 128;
                int o = y * argbStride + x * 4;
                argb[o] = clamp((298 * c + 409 * e + 128) >> 8);
                argb[o + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                argb[o + 2] = clamp((298 * c + 516 * d + 128) >> 8);
                argb[o + 3] = (byte) 255;
            }
        }
    }

    private static byte clamp(int v) {
        return (byte) (v < 0 ? 0 : Math.min(v, 255));
    }

    /** Turns an NV12 frame (interleaved u/v) into I420 in place. */
    public static void nv12ToI420(byte[] frame, int w, int h) {
        int ySize = w * h;
        int q = ySize / 4;
        byte[] uv = new byte[q * 2];
        System.arraycopy(frame, ySize, uv, 0, q * 2);
        for (int i = 0; i < q; i++) {
            frame[ySize + i] = uv[2 * i];
            frame[ySize + q + i] = uv[2 * i + 1];
        }
    }

    /** Copies a w x h frame between buffers of the given strides. */
    public static void copyFrame(byte[] src, int srcStride, byte[] dst, int dstStride, int w, int h) {
        copyPlanes(src, srcStride, h, dst, dstStride, h, 0, 0, w, h);
    }

    public static void copyFrameOut(byte[] src, int srcStride, byte[] dst, int dstStride, int w, int h) {
        copyFrame(src, srcStride, dst, dstStride, w, h);
    }

    /** Cuts the cw x ch rectangle at (x, y) of a w x h frame into dst. */
    public static void crop(byte[] src, byte[] dst, int w, int h, int x, int y, int cw, int ch) {
        copyPlanes(src, w, h, dst, cw, ch, x, y, cw, ch);
    }

    private static void copyPlanes(byte[] src, int ss, int sh, byte[] dst, int ds, int dh, int x, int y, int w, int h) {
        for (int r = 0; r < h; r++) {
            System.arraycopy(src, (y + r) * ss + x, dst, r * ds, w);
        }
        for (int p = 0; p < 2; p++) {
            int sBase = ss * sh + p * (ss / 2) * (sh / 2);
            int dBase = ds * dh + p * (ds / 2) * (dh / 2);
            for (int r = 0; r < h / 2; r++) {
                System.arraycopy(src, sBase + (y / 2 + r) * (ss / 2) + x / 2, dst, dBase + r * (ds / 2), w / 2);
            }
        }
    }

    public static void rotate90(byte[] src, byte[] dst, int w, int h) {
        rotate(src, dst, w, h, 90);
    }

    public static void rotate180(byte[] src, byte[] dst, int w, int h) {
        rotate(src, dst, w, h, 180);
    }

    public static void rotate270(byte[] src, byte[] dst, int w, int h) {
        rotate(src, dst, w, h, 270);
    }

    /** Turns each plane clockwise by degrees; 90 and 270 give an h x w frame. */
    private static void rotate(byte[] src, byte[] dst, int w, int h, int degrees) {
        rotatePlane(src, 0, dst, 0, w, h, degrees);
        int q = (w / 2) * (h / 2);
        rotatePlane(src, w * h, dst, w * h, w / 2, h / 2, degrees);
        rotatePlane(src, w * h + q, dst, w * h + q, w / 2, h / 2, degrees);
    }

    private static void rotatePlane(byte[] src, int srcOffset, byte[] dst, int dstOffset, int w, int h, int degrees) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i;
                if (degrees == 90) i = x * h + (h - 1 - y);
                else if (degrees == 180) i = (h - 1 - y) * w + (w - 1 - x);
                else i = (w - 1 - x) * h + y;
                dst[dstOffset + i] = src[srcOffset + y * w + x];
            }
        }
    }
}
