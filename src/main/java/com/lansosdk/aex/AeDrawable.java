package com.lansosdk.aex;

import android.animation.ValueAnimator;

import com.lansosdk.aex.model.layer.AexLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A loaded template: its composition, one drawable and one replaceable slot (LSOAexImage) per
 * image layer, in the JSON's layer order, and an animator over the composition's duration whose
 * progress AexAnimatorUpdateListener hands to rootLayer.
 */
public class AeDrawable {
    RootLayer rootLayer;
    final ProgressAnimator animator = new ProgressAnimator();
    private AexComposition composition;
    private final ArrayList<com.lansosdk.aex.drawable.AeDrawable> drawables = new ArrayList<>();
    private final List<LSOAexImage> images = new ArrayList<>();

    public AeDrawable() {
        animator.setFloatValues(0f, 1f);
        animator.addUpdateListener(new AexAnimatorUpdateListener(this));
    }

    public void setComposition(AexComposition comp) {
        composition = comp;
        for (AexLayer layer : comp.getLayers()) {
            AexImage image = layer.type == AexLayer.TYPE_IMAGE ? comp.getImages().get(layer.refId) : null;
            if (image != null) {
                com.lansosdk.aex.drawable.AeDrawable d = new com.lansosdk.aex.drawable.AeDrawable(layer, image, comp);
                images.add(new LSOAexImage(images.size(), image.getWidth(), image.getHeight(), image.getId(),
                        d.startTimeUs / 1000, d.durationUs / 1000, d));
                drawables.add(d);
            }
        }
        rootLayer = new RootLayer();
        animator.setDuration(getDurationMs());
    }

    public List<LSOAexImage> getImageList() {
        return images;
    }

    public ArrayList<com.lansosdk.aex.drawable.AeDrawable> getDrawableList() {
        return drawables;
    }

    public long getDurationMs() {
        return (long) composition.getDurationMs();
    }

    public float getFrameRate() {
        return composition.getFrameRate();
    }

    public int getWidth() {
        return composition.getWidth();
    }

    public int getHeight() {
        return composition.getHeight();
    }

    public int getTotalFrames() {
        return (int) composition.getDurationFrames();
    }

    public void release() {
        for (com.lansosdk.aex.drawable.AeDrawable d : drawables) {
            d.release();
        }
    }

    /** The composition's place in its playback, 0 to 1. */
    static final class RootLayer {
        float progress;

        void setProgress(float progress) {
            this.progress = progress;
        }
    }

    static final class ProgressAnimator extends ValueAnimator {
        float getProgress() {
            return (Float) getAnimatedValue();
        }
    }
}
