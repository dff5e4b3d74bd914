package com.lansosdk.box;

/**
 * Small value helpers shared by the box classes.
 */
public class ByteArrayUtils {
    /**
     * Milliseconds to seconds, e.g. 1500 gives 1.5.
     */
    public static float toSeconds(long ms) {
        return ms / 1000f;
    }
}
