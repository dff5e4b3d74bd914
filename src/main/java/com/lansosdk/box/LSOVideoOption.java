package com.lansosdk.box;

/** A video file and the part of it to use: the cut range in us (an end of 0 is the file's end). */
public class LSOVideoOption {
    public final String path;
    long cutStartUs, cutEndUs;

    public LSOVideoOption(String path) {
        this.path = path;
    }

    public void setCutDurationUs(long startUs, long endUs) {
        cutStartUs = startUs;
        cutEndUs = endUs;
    }
}
