package com.lansosdk.box;

/**
 * MaskCompositorV2 read by frame index as well: frame i is the colour video's frame at i frame
 * durations; getFrameData is the last frame read that way.
 */
class MaskCompositor extends MaskCompositorV2 {
    private final long durationUs;
    private long frameUs = 1;
    private volatile boolean prepared;
    private byte[] frameData;

    MaskCompositor(String colorPath, String maskPath, int width, int height, long durationUs) {
        super(colorPath, maskPath, width, height, durationUs);
        this.durationUs = durationUs;
        AudioFileSource info = new AudioFileSource(colorPath);
        if (info.prepare() && info.vFrameRate > 0) {
            frameUs = (long) (1000000 / info.vFrameRate);
        }
    }

    @Override
    void start() {
        super.start();
        prepared = true;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean hasFrame(int index) {
        return prepared && index >= 0 && index * frameUs < durationUs;
    }

    boolean readFrame(int index, byte[] rgba) {
        if (!readFrameAt(index * frameUs, rgba)) {
            return false;
        }
        frameData = rgba;
        return true;
    }

    byte[] getFrameData() {
        return frameData;
    }
}
