/*
 * A FrameLayout whose full-size TextureView child supplies the preview SurfaceTexture, while a
 * DrawPad with one CameraLayer encodes on a separate thread. setupDrawPad blocks the caller on a
 * latch until that thread has set up the pad and added the layer. The thread then waits on this
 * object's monitor until startRecord or stopDrawPad changes the shared recording and stopping
 * flags. stopDrawPad joins the thread and resets every field, so setupDrawPad can be called again
 * for a new recording.
 */
package com.lansosdk.videoeditor;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.box.CameraLayer;
import com.lansosdk.box.DrawPad;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.onDrawPadErrorListener;
import com.lansosdk.box.onDrawPadProgressListener;
import com.lansosdk.box.onDrawPadThreadProgressListener;

import java.util.concurrent.CountDownLatch;

/**
 * Shows the camera's preview and records it, with the microphone when asked, into an mp4 through
 * a DrawPad on its own thread: setRealEncodeEnable and the listeners first; once viewAvailable
 * has fired, setupDrawPad, startPreview, startRecord, and stopDrawPad (or segmentStop) to close
 * the file. A touch focuses the camera.
 */
public class DrawPadCameraView extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * Called after a touch-up has asked the camera layer to autofocus, with the touch point in
     * view pixels.
     */
    public interface doFousEventListener {
        void onFocus(int x, int y);
    }

    public interface onViewAvailable {
        void viewAvailable(DrawPadCameraView view);
    }

    /**
     * Copied into the DrawPad by setupDrawPad; all zero and path null until setRealEncodeEnable is
     * called.
     */
    private int padWidth, padHeight, bitRate, frameRate;
    private String path;
    private onDrawPadProgressListener progressListener;
    private onDrawPadThreadProgressListener threadProgressListener;
    private onDrawPadErrorListener errorListener;
    private boolean frontCamera = true;
    private doFousEventListener focusListener;
    private boolean recordMic;
    private onViewAvailable viewAvailableListener;
    /**
     * Set when the TextureView's texture becomes available and cleared when it is destroyed;
     * startPreview hands the current value to the camera layer.
     */
    private SurfaceTexture previewTexture;
    /**
     * Remembers that a preview was asked for, so a texture that arrives later still starts it.
     */
    private boolean previewing;
    /**
     * Non-null only after setupDrawPad succeeded and until stopDrawPad; isRunning and the early
     * return in setupDrawPad rely on this.
     */
    private DrawPad drawPad;
    private CameraLayer cameraLayer;
    private Thread padThread;
    /**
     * Read and written only under this object's monitor; the pad thread sleeps on them in
     * waitForRecord.
     */
    private boolean recording, stopping;

    public DrawPadCameraView(Context context) {
        this(context, null);
    }

    public DrawPadCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This view is the texture's listener, so the preview surface arrives through
        // onSurfaceTextureAvailable.
        TextureView preview = new TextureView(context);
        preview.setSurfaceTextureListener(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The size, bit rate, frame rate and file of the recording. */
    public void setRealEncodeEnable(int width, int height, int bitRate, int frameRate, String path) {
        padWidth = width;
        padHeight = height;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.path = path;
    }

    public void setOnDrawPadProgressListener(onDrawPadProgressListener listener) {
        progressListener = listener;
    }

    public void setOnDrawPadThreadProgressListener(onDrawPadThreadProgressListener listener) {
        threadProgressListener = listener;
    }

    public void setOnDrawPadErrorListener(onDrawPadErrorListener listener) {
        errorListener = listener;
    }

    /** The front or back camera; the picture is drawn as it is, so the filter is not applied. */
    public void setCameraParam(boolean front, LanSongFilter filter) {
        frontCamera = front;
    }

    public void setCameraFocusListener(doFousEventListener listener) {
        focusListener = listener;
    }

    public void setRecordMic(boolean record) {
        recordMic = record;
    }

    /** Fires once the view is in a window: at once (posted) if it is already. */
    public void setOnViewAvailable(onViewAvailable listener) {
        viewAvailableListener = listener;
        // onAttachedToWindow will not fire again for a view already attached, so the callback is
        // posted here instead.
        if (isAttachedToWindow()) {
            postViewAvailable();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postViewAvailable();
    }

    private void postViewAvailable() {
        // Posting runs the callback after the current message; the listener is read at that
        // moment, so a later replacement wins.
        post(new Runnable() {
            @Override
            public void run() {
                if (viewAvailableListener != null) {
                    viewAvailableListener.viewAvailable(DrawPadCameraView.this);
                }
            }
        });
    }

    /**
     * Starts the pad's thread, which opens the encoder, the microphone when asked and the camera;
     * false, with the error reported, when one of them fails.
     */
    public boolean setupDrawPad() {
        // A repeated call while a pad exists returns true without building a second pad or thread.
        if (drawPad != null) {
            return true;
        }
        final DrawPad pad = new DrawPad(padWidth, padHeight, bitRate, frameRate, path);
        pad.setOnDrawPadProgressListener(progressListener);
        pad.setOnDrawPadThreadProgressListener(threadProgressListener);
        pad.setOnDrawPadErrorListener(errorListener);
        pad.setRecordMic(recordMic);
        // The layer is sized from the pad's getWidth and getHeight rather than the raw requested
        // size.
        final CameraLayer layer = new CameraLayer(pad.getWidth(), pad.getHeight(), frontCamera);
        // A one-slot array lets the thread store the result; the latch's countDown before await
        // makes that write visible to the caller.
        final boolean[] ready = new boolean[1];
        final CountDownLatch setup = new CountDownLatch(1);
        padThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If adding the layer fails, the pad is released here, because the run-and-release
                // path below is skipped.
                ready[0] = pad.setup();
                if (ready[0] && !pad.addLayer(layer)) {
                    ready[0] = false;
                    pad.release();
                }
                // The latch opens before the wait for startRecord, so setupDrawPad returns as soon
                // as setup is done.
                setup.countDown();
                if (ready[0]) {
                    // pad.run is entered only once recording was requested without a stop; release
                    // follows in both cases, which closes the file.
                    if (waitForRecord()) {
                        pad.run();
                    }
                    pad.release();
                }
            }
        }, "DrawPadCamera");
        padThread.start();
        try {
            setup.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // stopDrawPad joins the finished thread and clears the fields; drawPad is still null, so
        // the pad's own stop is not called.
        if (!ready[0]) {
            stopDrawPad();
            return false;
        }
        // Published only on success, so a failed setup leaves the view with no pad.
        drawPad = pad;
        cameraLayer = layer;
        return true;
    }

    public CameraLayer getCameraLayer() {
        return cameraLayer;
    }

    public void startPreview() {
        // With no camera layer yet, only the flag is set, and the preview starts once a texture
        // arrives after setupDrawPad.
        previewing = true;
        if (cameraLayer != null) {
            cameraLayer.startPreview(previewTexture);
        }
    }

    /** Starts encoding with the next camera frame. */
    public void startRecord() {
        synchronized (this) {
            // notifyAll wakes the pad thread in waitForRecord; if called before setupDrawPad, the
            // flag is already set, so the thread runs straight after setup.
            recording = true;
            notifyAll();
        }
    }

    /**
     * The loop absorbs spurious wakeups. If stopDrawPad comes before startRecord, stopping is
     * true, the result is false and the pad is released without running.
     */
    private synchronized boolean waitForRecord() {
        while (!recording && !stopping) {
            try {
                wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        return recording && !stopping;
    }

    /** Stops the camera and the recording and waits until the file is closed. */
    public void stopDrawPad() {
        synchronized (this) {
            // stopping is raised first so a thread still parked in waitForRecord exits;
            // drawPad.stopDrawPad then ends a running pad.run.
            stopping = true;
            notifyAll();
        }
        if (drawPad != null) {
            drawPad.stopDrawPad();
        }
        if (padThread != null) {
            try {
                // Blocks the caller until the thread has released the pad.
                padThread.join();
            } catch (InterruptedException e) {
                LSOLog.e("DrawPadCameraView stop interrupted", e);
            }
        }
        drawPad = null;
        cameraLayer = null;
        padThread = null;
        previewing = false;
        // Cleared only after the thread is gone, so the next setupDrawPad starts with both flags
        // false.
        synchronized (this) {
            recording = false;
            stopping = false;
        }
    }

    /** Ends the recording like stopDrawPad and gives the file it was written to. */
    public String segmentStop() {
        stopDrawPad();
        // The same path stays set, so the next recording writes there too unless
        // setRealEncodeEnable changes it.
        return path;
    }

    public boolean isRunning() {
        return drawPad != null;
    }

    public int getDrawPadWidth() {
        return padWidth;
    }

    public int getDrawPadHeight() {
        return padHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, because Android sends the ACTION_UP only to a view that took
        // the ACTION_DOWN.
        if (event.getAction() == MotionEvent.ACTION_UP && cameraLayer != null) {
            cameraLayer.autoFocus();
            if (focusListener != null) {
                focusListener.onFocus((int) event.getX(), (int) event.getY());
            }
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        previewTexture = surface;
        // Starts a preview that was requested before the texture existed, provided the pad is
        // already set up.
        if (previewing && cameraLayer != null) {
            cameraLayer.startPreview(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        previewTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
