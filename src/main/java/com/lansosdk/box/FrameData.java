package com.lansosdk.box;

/** One slot of a FrameRingBuffer. */
public class FrameData {
    public final int[] pixels;
    public long timestamp;
    public boolean endOfStream;
    boolean ready;

    FrameData(int[] pixels) {
        this.pixels = pixels;
    }
}
