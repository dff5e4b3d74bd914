package com.lansosdk.aex.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.AexImage;
import com.lansosdk.aex.LSOAexOption;
import com.lansosdk.aex.model.keyframe.TransformFrame;
import com.lansosdk.aex.model.layer.AexLayer;
import com.lansosdk.box.AudioFileSource;
import com.lansosdk.box.ImageFileSource;
import com.lansosdk.box.OnLanSongSDKThumbnailBitmapListener;

/**
 * One image layer of a template with the picture or video that fills its slot: the layer's time
 * in the composition, its transform at each of its frames, and the source LSOAexImage.updatePath
 * sets.
 */
public class AeDrawable {
    /** The image asset's id, e.g. "image_0". */
    public final String name;
    /** The slot's size, from the image asset. */
    public final int width;
    public final int height;
    public final long startTimeUs;
    public final long durationUs;
    public final int frameCount;
    public ImageFileSource imageSource;
    public AudioFileSource videoSource;
    public LSOAexOption option;
    private final AexLayer layer;
    private final float firstFrame;
    private final int compWidth;
    private final int compHeight;
    private Bitmap slotBitmap;

    public AeDrawable(AexLayer layer, AexImage image, AexComposition comp) {
        this.layer = layer;
        name = image.getId();
        width = image.getWidth();
        height = image.getHeight();
        compWidth = comp.getWidth();
        compHeight = comp.getHeight();
        firstFrame = Math.max(layer.inFrame, comp.getStartFrame());
        float end = Math.min(layer.outFrame, comp.getEndFrame());
        frameCount = (int) (end - firstFrame);
        startTimeUs = comp.frameToMicros(firstFrame - comp.getStartFrame());
        durationUs = comp.frameToMicros(end - firstFrame);
    }

    /**
     * The transform at the layer's frame index (0 = its first frame in the composition).
     */
    public TransformFrame getTransform(int index) {
        float t = firstFrame + index - layer.startFrame;
        float[] p = layer.position.getValue(t);
        TransformFrame f = new TransformFrame();
        f.positionX = p[0] / compWidth;
        f.positionY = p[1] / compHeight;
        f.rotation = layer.rotation.getValue(t)[0];
        f.scale = layer.scale.getValue(t)[0] / 100f;
        f.opacity = layer.opacity.getValue(t)[0] / 100f;
        return f;
    }

    public void setImageSource(ImageFileSource source, LSOAexOption option) {
        clearSource();
        this.option = option;
        imageSource = source;
        slotBitmap = fitToSlot(source.getBitmap());
    }

    public void setVideoSource(AudioFileSource source, LSOAexOption option) {
        clearSource();
        this.option = option;
        videoSource = source;
    }

    public void clearSource() {
        if (imageSource != null) {
            imageSource.release();
        }
        imageSource = null;
        videoSource = null;
        slotBitmap = null;
    }

    public void release() {
        clearSource();
    }

    /**
     * The slot's picture, or the video's first frame, fitted to the slot; made on a worker thread
     * and handed to the listener on the calling thread's looper.
     */
    public void getThumbnailBitmapAsync(final OnLanSongSDKThumbnailBitmapListener listener) {
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = slotBitmap != null ? slotBitmap : videoThumbnail();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bmp != null) {
                            listener.onThumbnailBitmap(bmp);
                        }
                        listener.onCompleted(bmp != null);
                    }
                });
            }
        }).start();
    }

    private Bitmap videoThumbnail() {
        AudioFileSource video = videoSource;
        if (video == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.filePath);
            Bitmap frame = retriever.getFrameAtTime(0);
            return frame != null ? fitToSlot(frame) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private Bitmap fitToSlot(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float k = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
        float w = src.getWidth() * k, h = src.getHeight() * k;
        new Canvas(out).drawBitmap(src, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
        return out;
    }
}
