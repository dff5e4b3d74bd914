/*
 * Stand-in for the SDK's one-step editing engine (VideoOneDoRunnable), which decodes, draws and
 * encodes a whole video in one pass and would outgrow all its callers. This plain replacement holds
 * only what VideoOneDoHandler, VideoOneDoStepRunnable and the tick, seek and time listeners use: the
 * current time, a layer and a frame renderer, and start, stop and error events delivered through
 * VideoOneDoHandler on the creating thread's looper to ListenerFeedback's listeners.
 */
package com.lansosdk.box;

import android.os.Looper;
import android.os.Message;

public class VideoOneDoRunnable extends ListenerFeedback {
    /** Draws the next frame. */
    public interface FrameRenderer {
        void renderNext();
    }

    FrameRenderer layerRender;
    FrameRenderer frameRender;
    long currentTime;
    private int renderedFrames;
    private volatile boolean running;
    private final VideoOneDoHandler handler;

    public VideoOneDoRunnable(long durationUs, FrameRenderer layerRender, FrameRenderer frameRender) {
        totalDuration = durationUs;
        this.layerRender = layerRender;
        this.frameRender = frameRender;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new VideoOneDoHandler(this, this, looper);
    }

    public void start() {
        handler.sendEmptyMessage(302);
    }

    public void sendError(int code) {
        Message m = handler.obtainMessage(312);
        m.arg1 = code;
        handler.sendMessage(m);
    }

    public boolean isRunning() {
        return running;
    }

    public int getRenderedFrames() {
        return renderedFrames;
    }

    /** The stand-in holds no layers of its own; the renderers draw what they hold. */
    void updateLayers() {
    }

    /** Reports the position; at the end of the duration the job stops. */
    void checkProgress() {
        postProgress(currentTime);
        if (running && currentTime >= totalDuration) {
            handler.sendEmptyMessage(304);
        }
    }

    void onLayerRendered() {
        renderedFrames++;
    }

    void onFrameRendered() {
        renderedFrames++;
    }

    void notifyOnError(int code) {
        running = false;
        notifyError(code);
    }

    void notifyOnPlayStart() {
        running = true;
    }

    void notifyOnPlayStop() {
        running = false;
        dispatchCompleted(this);
    }
}
