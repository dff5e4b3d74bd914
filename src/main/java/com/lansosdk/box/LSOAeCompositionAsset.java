package com.lansosdk.box;

import java.util.List;

/**
 * An AE composition pre-rendered to frames: ConcatRenderTask draws its layers one after another
 * into a frame cache (NV12 of the first layer's size), read back by time.
 */
public class LSOAeCompositionAsset {
    private final ConcatRenderTask task;
    private final int width, height;
    private final byte[] probe;

    public LSOAeCompositionAsset(List<ConcatLayer> layers, int frameCount) {
        task = new ConcatRenderTask(layers, frameCount);
        width = layers.get(0).getInfo().getWidth();
        height = layers.get(0).getInfo().getHeight();
        probe = new byte[width * height * 3 / 2];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void prepare() {
        task.start();
    }

    /** True once the first frame is rendered. */
    public boolean isReady() {
        return seekTo(0);
    }

    /** True when the frame at the time is rendered. */
    public boolean seekTo(long timeUs) {
        return task.readFrame(probe, timeUs);
    }

    public boolean readFrame(byte[] data, long timeUs) {
        return task.readFrame(data, timeUs);
    }

    public void release() {
        task.release();
    }
}
