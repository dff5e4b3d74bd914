package com.lansosdk.box;

/** Small size and number helpers shared by the box classes. */
public class ByteArrayUtils {
    /**
     * Milliseconds to seconds, e.g. 1500 gives 1.5.
     */
    public static float toSeconds(long ms) {
        return ms / 1000f;
    }

    /** The size (w, h) shrunk, keeping its aspect, to fit inside maxW x maxH; never enlarged. */
    public static Point scaleSize(int w, int h, int maxW, int maxH) {
        if (w <= maxW && h <= maxH) {
            return new Point(w, h);
        }
        float scale = Math.min(maxW / (float) w, maxH / (float) h);
        return new Point(Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
    }

    /** Rounds up to a multiple of 16, the block size codecs and GL buffers work in. */
    public static int alignDimension(int size) {
        return (size + 15) / 16 * 16;
    }

    public static long abs(long value) {
        return value < 0 ? -value : value;
    }

    /** A new array, or null when memory runs out. */
    public static byte[] allocate(int size) {
        try {
            return new byte[size];
        } catch (OutOfMemoryError e) {
            LSOLog.e("allocate " + size + " bytes failed");
            return null;
        }
    }

    public static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static void copyPixels(int[] src, int srcPos, int[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Reads frame number index of a file of w*h*3/2-byte frames into dst. */
    public static boolean readFromFile(String path, byte[] dst, int index, int w, int h) {
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(path, "r")) {
            file.seek((long) index * (w * h * 3 / 2));
            file.readFully(dst);
            return true;
        } catch (java.io.IOException e) {
            LSOLog.e("read frame " + index + " of " + path + " failed", e);
            return false;
        }
    }

    /** Copies RGBA bytes into an ARGB_8888 bitmap of the same size. */
    public static void copyToBitmap(byte[] rgba, android.graphics.Bitmap bitmap) {
        bitmap.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(rgba));
    }

    /** Fills an I420 frame with black. */
    public static void clearYuv(byte[] yuv, int w, int h) {
        java.util.Arrays.fill(yuv, 0, w * h, (byte) 16);
        java.util.Arrays.fill(yuv, w * h, w * h * 3 / 2, (byte) 128);
    }

    /** Rounds down to a multiple of 4, the unit YUV crops and sizes work in. */
    public static int alignSize(int size) {
        return size / 4 * 4;
    }
}
