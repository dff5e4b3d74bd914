/*
 * Stand-in for the SDK's one-step editing engine (VideoOneDoRunnable), which decodes, draws and
 * encodes a whole video in one pass and would outgrow all its callers. This plain replacement steps
 * through its duration a frame (1/25 s) at a time, in real time, on its own thread: each step draws
 * through VideoOneDoStepRunnable (the layer renderer, else the frame renderer) and reports the
 * frame's time through VideoOneDoTickListener for a layer, VideoTimeListener for a bare frame. Start,
 * stop and error events reach ListenerFeedback's listeners through VideoOneDoHandler on the creating
 * thread's looper; checkProgress stops the job at its end, an error before it.
 */
package com.lansosdk.box;

import android.os.Looper;
import android.os.Message;

public class VideoOneDoRunnable extends ListenerFeedback {
    private static final long FRAME_US = 40000;

    /** Draws the next frame. */
    public interface FrameRenderer {
        void renderNext();
    }

    FrameRenderer layerRender;
    FrameRenderer frameRender;
    long currentTime;
    private int renderedFrames;
    private volatile boolean running;
    private volatile boolean failed;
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
        failed = true;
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
        new Thread(new Runnable() {
            @Override
            public void run() {
                step();
            }
        }, "VideoOneDo").start();
    }

    /** Draws each frame, then reports its time, until the end or an error. */
    private void step() {
        Runnable draw = new VideoOneDoStepRunnable(this);
        FrameTimeCallback tick = new VideoOneDoTickListener(this);
        TimeCallback time = new VideoTimeListener(this);
        for (long t = 0; running && !failed; t = Math.min(t + FRAME_US, totalDuration)) {
            draw.run();
            if (layerRender != null) {
                tick.onFrameTime(t);
            } else {
                time.onTime(t);
            }
            if (t >= totalDuration) {
                break;
            }
            BoxUtils.sleepMs((int) (FRAME_US / 1000));
        }
    }

    /** Completes the job, unless an error ended it first. */
    void notifyOnPlayStop() {
        if (running) {
            running = false;
            dispatchCompleted(this);
        }
    }
}
