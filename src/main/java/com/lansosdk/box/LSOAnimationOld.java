package com.lansosdk.box;

/**
 * An animation drawn over a layer's texture during its window of the composition,
 * [startTimeUs, startTimeUs + durationUs); outside it the texture passes through.
 */
public class LSOAnimationOld {
    protected long startTimeUs;
    protected long durationUs;

    protected boolean isActive(long ptsUs) {
        return ptsUs >= startTimeUs && ptsUs < startTimeUs + durationUs;
    }

    /** The render area the animation draws into. */
    protected void setViewport(int x, int y, int width, int height) {
    }

    /** Draws the animation at ptsUs over the layer's texture and returns the texture to show. */
    public int draw(int texId, Layer overlay, long ptsUs) {
        return texId;
    }

    /** Frees the frames and GL objects; call on the render thread. */
    protected void releaseResources() {
    }
}
