/*
 * Shows a GIF asset as a looping layer. Each applyTransform reads the GIF frame for the
 * layer-relative time into an RGBA byte buffer. It then uploads that buffer to a texture and hands
 * the texture to the base layer. isReady blocks the caller until prepareRender has run, using
 * frameLock as the signal.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * gif的layer
 */
public class LSOGifLayer extends LSOLayer {
    private LSOGifAsset gifAsset;
    private final Object frameLock = new Object();
    private volatile boolean frameReady = false;
    private byte[] frameBuffer = null;
    private int frameTexture = -1;

    public LSOGifLayer(LSOGifAsset asset) {
        super(6);
        this.gifAsset = asset;
        // Four bytes per pixel; multiplication binds before the shift, so 100x50 gives 5,000 << 2
        // = 20,000 bytes.
        frameBuffer = new byte[this.gifAsset.getWidth() * this.gifAsset.getHeight() << 2];
        initAsset(gifAsset.videoPath, gifAsset.getWidth(), gifAsset.getHeight(), gifAsset.getDurationUs());
        setLooping(true);
    }

    @Override
    protected final int prepareRender() {
        super.prepareRender();
        setScaleType(LSOScaleType.ORIGINAL);
        // Wakes a thread blocked in isReady; the flag is set under the same lock, so the signal
        // cannot be missed.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();
        }
        return 0;
    }

    @Override
    protected final void onStateChanged(boolean start) {
    }

    @Override
    protected final boolean isReady() {
        // Blocks until prepareRender() has set the flag, at once if it already has. Interrupts are
        // swallowed, so only that signal ends the wait, and the method then returns true.
        synchronized (frameLock) {
            while (!frameReady) {
                try {
                    frameLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return frameReady;
    }

    @Override
    protected final void applyTransform() {
        // The asset time is relative to the layer start; the asset itself wraps it over the GIF
        // length.
        long frameTimeUs = currentTimeUs - getStartTimeOfComp();
        // A failed read is only logged, and the upload below still runs.
        if (gifAsset.readFrame(frameTimeUs, frameBuffer) == false) {
            LSOLog.e("gif layer get frame error . want pts: " + frameTimeUs);
        }
        // The texture id returned here is kept and passed back on the next frame, starting from
        // -1.
        frameTexture = BufferUtil.loadTexture(ByteBuffer.wrap(frameBuffer), this.assetWidth, this.assetHeight, frameTexture);
        setTextureId(frameTexture);
        super.applyTransform();
    }

    @Override
    public List<Bitmap> getDisplayThumbnailList() {
        LSOLog.e("GifLayer not support thumbnail");
        return new ArrayList<Bitmap>();
    }

    @Override
    public List<Bitmap> getThumbnailListWithCount(int thumbnailCount) {
        LSOLog.e("GifLayer not support thumbnail");
        return new ArrayList<Bitmap>();
    }

    @Override
    protected void release() {
        super.release();
    }
}
