package com.lansosdk.box;

/** Where a frame was written: its file, its time, and the list index of its file's first frame. */
public class Slice {
    public final String path;
    public final long pts;
    public final int baseIndex;

    public Slice(String path, long pts, int baseIndex) {
        this.path = path;
        this.pts = pts;
        this.baseIndex = baseIndex;
    }
}
