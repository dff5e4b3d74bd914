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
import com.lansosdk.aex.render.frame.FrameInfo;
import com.lansosdk.box.AudioFileSource;
import com.lansosdk.box.EglCore;
import com.lansosdk.box.ImageFileSource;
import com.lansosdk.box.OnLanSongSDKThumbnailBitmapListener;

/**
 * One image layer of a template with the picture or video that fills its slot: the layer's time
 * in the composition, its transform at each of its frames, and the source LSOAexImage.updatePath
 * sets. A render thread decodes a newly set source (decode, awaitDecode) before drawing it.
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
    /** The composition frame (0 = its first) where the slot's window begins. */
    private final int startFrame;
    private final int compWidth;
    private final int compHeight;
    private Bitmap slotBitmap;
    /** The file of the slot's source, null while it is empty. */
    public String path;
    private MediaMetadataRetriever frames;
    private Thread decoding;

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
        startFrame = Math.round(firstFrame - comp.getStartFrame());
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
        path = source.path;
        slotBitmap = fitToSlot(source.getBitmap());
    }

    public void setVideoSource(AudioFileSource source, LSOAexOption option) {
        clearSource();
        this.option = option;
        videoSource = source;
        path = source.filePath;
    }

    public void clearSource() {
        if (imageSource != null) {
            imageSource.release();
        }
        imageSource = null;
        videoSource = null;
        slotBitmap = null;
        path = null;
        closeFrames();
    }

    /** True while the slot holds a picture or a video. */
    public boolean isReady() {
        return imageSource != null || videoSource != null;
    }

    /** True when a video was set and is not yet opened for reading frames. */
    public synchronized boolean needsDecode() {
        return videoSource != null && frames == null && decoding == null;
    }

    /** Opens the slot's video for reading frames on a worker thread, then runs done. */
    public synchronized void decode(EglCore core, final Runnable done) {
        final AudioFileSource video = videoSource;
        decoding = new Thread(new Runnable() {
            @Override
            public void run() {
                if (video != null) {
                    MediaMetadataRetriever r = new MediaMetadataRetriever();
                    try {
                        r.setDataSource(video.filePath);
                        synchronized (AeDrawable.this) {
                            frames = r;
                        }
                    } catch (RuntimeException e) {
                        try {
                            r.release();
                        } catch (Exception ignored) {
                        }
                    }
                }
                done.run();
            }
        });
        decoding.start();
    }

    /** Waits for the decode asked last, if any. */
    public void awaitDecode() {
        Thread t;
        synchronized (this) {
            t = decoding;
        }
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                decoding = null;
            }
        }
    }

    public String getImagePath() {
        return imageSource != null ? imageSource.path : null;
    }

    public int getVideoWidth() {
        return videoSource != null ? videoSource.vWidth : 0;
    }

    public int getVideoHeight() {
        return videoSource != null ? videoSource.vHeight : 0;
    }

    public int getVideoRotation() {
        return videoSource != null ? (int) videoSource.vRotateAngle : 0;
    }

    /** Fills yuv with the video's frame at us as I420 of the video's size; false if there is none. */
    public boolean readVideoFrame(byte[] yuv, long us) {
        Bitmap frame;
        synchronized (this) {
            frame = frames != null ? frames.getFrameAtTime(Math.max(0, us), MediaMetadataRetriever.OPTION_CLOSEST) : null;
        }
        int w = getVideoWidth(), h = getVideoHeight();
        if (frame == null || w <= 0 || h <= 0) {
            return false;
        }
        int[] argb = new int[w * h];
        Bitmap.createScaledBitmap(frame, w, h, true).getPixels(argb, 0, w, 0, 0, w, h);
        int u = w * h, v = u + u / 4;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = (y / 2) * (w / 2) + x / 2;
                    yuv[u + i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v + i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return true;
    }

    /**
     * The transform at the composition's frame index (0 = its first frame) in the form the layer
     * draws it: centre in composition pixels; null outside the slot's window.
     */
    public FrameInfo getFrameInfo(int frame) {
        int index = frame - startFrame;
        if (index < 0 || index >= frameCount) {
            return null;
        }
        TransformFrame t = getTransform(index);
        FrameInfo f = new FrameInfo();
        f.scaleX = f.scaleY = t.scale;
        f.centerX = t.positionX * compWidth;
        f.centerY = t.positionY * compHeight;
        f.rotation = t.rotation;
        f.opacity = t.opacity;
        f.visible = t.opacity > 0;
        return f;
    }

    private synchronized void closeFrames() {
        if (frames != null) {
            try {
                frames.release();
            } catch (Exception ignored) {
            }
            frames = null;
        }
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
