package com.lansosdk.box;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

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


    /** @return the array, or null when memory runs out. */
    public static byte[] allocate(int size) {
        try {
            return new byte[size];
        } catch (OutOfMemoryError e) {
            LSOLog.e("allocate " + size + " bytes failed", e);
            return null;
        }
    }

    /** Fills an I420 frame of the size with black: luma 16, chroma 128. */
    public static void clearYuv(byte[] yuv, int width, int height) {
        Arrays.fill(yuv, 0, width * height, (byte) 16);
        Arrays.fill(yuv, width * height, width * height * 3 / 2, (byte) 128);
    }

    public static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /** AudioDecoder's read positions are already byte offsets into its PCM. */
    public static int toByteOffset(int position) {
        return position;
    }

    /** Rounds a byte offset into 16-bit stereo PCM to the nearest 4-byte frame. */
    public static int alignOffset(int offset) {
        return (offset + 2) & ~3;
    }

    /**
     * Reads buf.length bytes of the file from offset into buf; the part the file doesn't hold is
     * zeroed. Returns the bytes read, or -1 when none could be read.
     */
    public static int readFile(String path, byte[] buf, int offset) {
        int n = 0;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(offset);
            int r;
            while (n < buf.length && (r = file.read(buf, n, buf.length - n)) > 0) {
                n += r;
            }
        } catch (IOException e) {
            LSOLog.e("read " + path + " failed", e);
        }
        Arrays.fill(buf, n, buf.length, (byte) 0);
        return n > 0 ? n : -1;
    }
    /** The asset size scaled, keeping its aspect, to fit inside the view (e.g. 200x100 in 400x400 gives 400x200). */
    public static Point getVideoScaleSize(int w, int h, int viewW, int viewH) {
        float scale = Math.min(viewW / (float) w, viewH / (float) h);
        return new Point(Math.round(w * scale), Math.round(h * scale));
    }

    /** The asset size scaled, keeping its aspect, to cover the view (e.g. 200x100 on 400x400 gives 800x400). */
    public static Point getCropFillSize(int w, int h, int viewW, int viewH) {
        float scale = Math.max(viewW / (float) w, viewH / (float) h);
        return new Point(Math.round(w * scale), Math.round(h * scale));
    }

    /** The GIF's length: the sum of its frames' delays. */
    public static long getGifDurationUs(String path) {
        BoxMediaInfo info = new BoxMediaInfo(path);
        info.prepare();
        return new GifFrameReader(path, 0, 0, (long) (1000000 / info.vFrameRate)).getDurationUs();
    }

    /** Whether the file is an AE (bodymovin) JSON: an object with a layer list. */
    public static boolean isEffectJson(String path) {
        try {
            byte[] data = java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
            return new org.json.JSONObject(new String(data, "UTF-8")).has("layers");
        } catch (Exception e) {
            return false;
        }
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
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek((long) index * (w * h * 3 / 2));
            file.readFully(dst);
            return true;
        } catch (IOException e) {
            LSOLog.e("read frame " + index + " of " + path + " failed", e);
            return false;
        }
    }

    /** Copies RGBA bytes into an ARGB_8888 bitmap of the same size. */
    public static void copyToBitmap(byte[] rgba, android.graphics.Bitmap bitmap) {
        bitmap.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(rgba));
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    /** Rounds down to a multiple of 4, the unit YUV crops and sizes work in. */
    public static int alignSize(int size) {
        return size / 4 * 4;
    }
}
