package com.lansosdk.aex;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.lansosdk.aex.render.frame.FrameInfo;

import com.lansosdk.aex.model.layer.AexLayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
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

    /** The JSON's folder, where the image assets' folders (u) are; set when drawn into a Canvas. */
    private String folder;
    private final HashMap<String, Bitmap> assetBitmaps = new HashMap<>();
    private Bitmap background;
    private int frame;

    public AeDrawable() {
        animator.setFloatValues(0f, 1f);
        animator.addUpdateListener(new AexAnimatorUpdateListener(this));
    }

    /** A drawable that draws the JSON at jsonPath frame by frame, its images from beside it. */
    public AeDrawable(String jsonPath) {
        this();
        folder = new File(jsonPath).getParent();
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

    /** Drawn first under each frame. */
    public void setBackgroundBitmap(Bitmap bitmap) {
        background = bitmap;
    }

    /** The composition frame that draw shows, 0 = its first. */
    public void setFrame(int frame) {
        this.frame = frame;
    }

    /** Draws the frame: the background, then each image layer shown at it, the JSON's first layer on top. */
    public void draw(Canvas canvas) {
        if (background != null) {
            canvas.drawBitmap(background, 0, 0, null);
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = drawables.size() - 1; i >= 0; i--) {
            com.lansosdk.aex.drawable.AeDrawable d = drawables.get(i);
            FrameInfo f = d.getFrameInfo(frame);
            Bitmap bmp = f != null && f.visible ? assetBitmap(d.name) : null;
            if (bmp == null) {
                continue;
            }
            Matrix m = new Matrix();
            m.postTranslate(-bmp.getWidth() / 2f, -bmp.getHeight() / 2f);
            m.postScale(f.scaleX * d.width / bmp.getWidth(), f.scaleY * d.height / bmp.getHeight());
            m.postRotate(f.rotation);
            m.postTranslate(f.centerX, f.centerY);
            paint.setAlpha(Math.round(f.opacity * 255));
            canvas.drawBitmap(bmp, m, paint);
        }
    }

    private Bitmap assetBitmap(String id) {
        if (!assetBitmaps.containsKey(id)) {
            AexImage image = composition.getImages().get(id);
            assetBitmaps.put(id, BitmapFactory.decodeFile(new File(new File(folder, image.getDirName()), image.getFileName()).getPath()));
        }
        return assetBitmaps.get(id);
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
