package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;

import com.lansosdk.aex.LSOAexImage;

/**
 * The AE composition's events, delivered on the looper of the thread that made it (or the main
 * one), as ListenerFeedback does: progress, export progress, the exported path, errors and the
 * decode buffering go through ListenerFeedback's listeners; the time shown, the image shown and
 * the preview's end through the setters here.
 */
public class LSOAexCompositionFeedback extends ListenerFeedback {
    private final Handler handler;
    private FrameTimeCallback currentTimeListener;
    private OnAexImageChangedListener imageChangedListener;
    private Runnable previewCompletedListener;

    public interface OnAexImageChangedListener {
        void onAexImageChanged(int index, LSOAexImage image);
    }

    public LSOAexCompositionFeedback() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** The time of each frame the preview shows, in us. */
    public void setOnCurrentTimeListener(FrameTimeCallback listener) {
        currentTimeListener = listener;
    }

    /** The template image whose time the preview has reached. */
    public void setOnAexImageChangedListener(OnAexImageChangedListener listener) {
        imageChangedListener = listener;
    }

    /** The preview reached the end without looping. */
    public void setOnPreviewCompletedListener(Runnable listener) {
        previewCompletedListener = listener;
    }

    /** what 20: the images decoded so far (arg1) of arg2, as a buffering percent. */
    protected final void postMessage(int what, int arg1, int arg2) {
        if (what == 20) {
            postPreviewBuffering(true);
            final int percent = arg2 > 0 ? arg1 * 100 / arg2 : 100;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ListenerFeedback.dispatchBuffering(LSOAexCompositionFeedback.this, percent);
                }
            });
        }
    }

    protected final void postImagesPrepared() {
        postPreviewBuffering(false);
    }

    protected final void postError(final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyError(code);
            }
        });
    }

    protected final void postCurrentImage(final int index, final LSOAexImage image) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (imageChangedListener != null) {
                    imageChangedListener.onAexImageChanged(index, image);
                }
            }
        });
    }

    protected final void postCurrentTime(final long us) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentTimeListener != null) {
                    currentTimeListener.onFrameTime(us);
                }
            }
        });
    }

    protected final void postPreviewCompleted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (previewCompletedListener != null) {
                    previewCompletedListener.run();
                }
            }
        });
    }
}
