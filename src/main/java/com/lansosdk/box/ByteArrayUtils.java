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
}
