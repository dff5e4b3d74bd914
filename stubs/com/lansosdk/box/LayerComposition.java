/*
 * Stand-in for the SDK's layer composition engine, which holds a composition's layers, runs their
 * time and draws them, and which the project doesn't hold. This plain replacement is made with a
 * composition size and duration. It gives each layer it hosts the composition's size (as its display
 * size too) and end time, and is each layer's PlaybackListener and LayerListener. It steps its time
 * a frame (1/25 s) at a time through the range it plays, the whole composition until a layer asks
 * for another, running each layer's update, transform and draw hooks on an offscreen GL surface.
 */
package com.lansosdk.box;

import android.opengl.EGLSurface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LayerComposition implements PlaybackListener, LayerListener {
    private static final long FRAME_US = 40000;

    private final int width;
    private final int height;
    private final long durationUs;
    private final List<LSOLayer> layers = new CopyOnWriteArrayList<>();
    private final EglCore eglCore = new EglCore(1);
    private final EGLSurface surface;
    private long currentTimeUs;
    private long rangeEndUs;

    public LayerComposition(int width, int height, long durationUs) {
        this.width = width;
        this.height = height;
        this.durationUs = durationUs;
        rangeEndUs = durationUs;
        surface = eglCore.createOffscreenSurface(width, height);
    }

    /** Hosts the layer in the composition and readies it to draw; returns it. */
    public <T extends LSOLayer> T addLayer(T layer) {
        layer.setSize(width, height);
        layer.setDisplaySize(width, height);
        layer.setEndTimeUs(durationUs);
        layer.setPlaybackListener(this);
        layer.setLayerListener(this);
        eglCore.makeCurrent(surface);
        layer.prepareRender();
        layers.add(layer);
        return layer;
    }

    /** The range becomes what it plays: the time goes to its start, and stepping ends after its end. */
    @Override
    public void playRange(long startUs, long endUs) {
        currentTimeUs = startUs;
        rangeEndUs = Math.min(endUs, durationUs);
    }

    /** A changed layer is read again: the frame at the current time is drawn anew. */
    @Override
    public void onLayerChanged() {
        drawFrame();
    }

    /** Draws the frame at the current time and moves a frame on; false once past the range's end. */
    public boolean step() {
        if (currentTimeUs > rangeEndUs) {
            return false;
        }
        drawFrame();
        currentTimeUs += FRAME_US;
        return true;
    }

    private void drawFrame() {
        eglCore.makeCurrent(surface);
        for (LSOLayer layer : layers) {
            if (layer.updateTime(currentTimeUs) && layer.checkDisplayAtCurrentTime()) {
                layer.applyTransform();
                layer.drawTexture();
            }
        }
    }

    public void release() {
        for (LSOLayer layer : layers) {
            layer.release();
        }
        layers.clear();
        eglCore.releaseSurface(surface);
        eglCore.release();
    }
}
