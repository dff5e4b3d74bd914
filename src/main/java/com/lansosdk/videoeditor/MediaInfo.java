package com.lansosdk.videoeditor;

// SKELETON: issue 3 writes the probe.
public class MediaInfo {
    public MediaInfo(String path) {
    }

    public boolean prepare() {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }

    public int getWidth() {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }

    public int getHeight() {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }

    public static String checkFile(String path) {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }
}
