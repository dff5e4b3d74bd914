/*
 * Runs the camera as a pad layer. setupLayer opens the camera facing the wanted way, picks the
 * smallest preview size that covers the pad, and fixes the quad's rotation, flips and scale.
 * onPreviewFrame, on the camera's callback thread, parks the newest NV21 buffer with its arrival
 * time. The pad's loop then calls hasFrame to wait for and claim that buffer, updateFrame to
 * convert it to RGBA in the texture, and drawToPad to draw it. The layer's monitor guards pending,
 * current and the times, and stopLayer wakes a waiting hasFrame so that it returns false.
 */
package com.lansosdk.box;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.Matrix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The camera as a DrawPad layer that drives the pad: each preview frame (NV21) taken after the
 * pad starts running becomes one frame of the pad, at its time since then, filling the pad
 * upright (and mirrored for the front camera). The camera opens when the layer is set up and
 * closes when it is released; the preview may also be shown on a SurfaceTexture.
 */
public final class CameraLayer extends Layer implements Camera.PreviewCallback {
    private final boolean front;
    private final float[] projMatrix = new float[16];
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private FrameBuffer texture;
    private ByteBuffer rgba;
    /**
     * The newest unclaimed preview buffer; a newer frame simply replaces it.
     */
    private byte[] pending;
    private long pendingMs;
    private byte[] current;
    /**
     * Wall-clock ms of the first hasFrame call; -1 until then.
     */
    private long startMs = -1;
    /**
     * Frame time in ms relative to startMs, never negative.
     */
    private long presentationMs = -1;

    public CameraLayer(int padWidth, int padHeight, boolean front) {
        super(padWidth, padHeight, null, DrawPadUpdateMode.AUTO_FLUSH);
        this.front = front;
        layerRenderer = new LayerTransform2(new QuadVertexBuffers(GLConstants.SPRITE));
    }

    @Override
    protected int setupLayer() {
        // Falls back to camera 0 when no camera faces the wanted way.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front) {
                id = i;
                break;
            }
        }
        camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        for (int i = 0; sizes != null && i < sizes.size(); i++) {
            Camera.Size s = sizes.get(i);
            // Keeps the smallest area not below the pad's. E.g. a 720x1280 pad (921 600 px) with
            // sizes 1280x720 and 1920x1080 picks 1280x720. If no size is big enough, the camera's
            // default stays.
            if (s.width * s.height >= padWidth * padHeight
                    && (size == null || s.width * s.height < size.width * size.height)) {
                size = s;
            }
        }
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(params);
        // Read back, because the camera may not use the size that was asked for.
        Camera.Size used = camera.getParameters().getPreviewSize();
        previewWidth = used.width;
        previewHeight = used.height;
        setLayerSize(previewWidth, previewHeight);
        // Clockwise turn that shows the sensor's picture upright; the front one is seen mirrored.
        int turn = front ? (360 - info.orientation) % 360 : info.orientation;
        // This turns only the preview shown on a SurfaceTexture; the callback buffers stay in
        // sensor orientation, so the quad gets the matching rotation below.
        camera.setDisplayOrientation(turn);
        texture = new FrameBuffer(previewWidth, previewHeight);
        rgba = ByteBuffer.allocateDirect(previewWidth * previewHeight * 4);
        Matrix.orthoM(projMatrix, 0, 0, padWidth, 0, padHeight, -1f, 1f);
        // The first flip flag is set only for the front camera; the second is set for both.
        layerRenderer.setFlip(front, true);
        layerRenderer.setRotation(-turn);
        layerRenderer.setTranslation(padWidth / 2f, padHeight / 2f);
        // At 90 or 270 degrees the scale swaps its sides so the rotated quad still covers the pad.
        // E.g. a 720x1280 pad with turn 90 is scaled 1280x720, and after the rotation it is 720
        // wide by 1280 high.
        if (turn % 180 == 0) {
            layerRenderer.setScale(padWidth, padHeight);
        } else {
            layerRenderer.setScale(padHeight, padWidth);
        }
        afterSetup();
        return 0;
    }

    /** Starts the preview, shown on display when one is given, its frames taken by this layer. */
    public void startPreview(SurfaceTexture display) {
        try {
            // Stopping first lets this call restart a running preview with a new display.
            camera.stopPreview();
            if (display != null) {
                camera.setPreviewTexture(display);
            }
            // Frames reach onPreviewFrame only from this point on.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            LSOLog.e("camera preview error", e);
        }
    }

    /** Focuses the camera once. */
    public void autoFocus() {
        try {
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            LSOLog.e("camera focus error", e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Runs on the camera's callback thread; the lock pairs this hand-over with the wait in
        // hasFrame.
        synchronized (this) {
            pending = data;
            pendingMs = System.currentTimeMillis();
            notifyAll();
        }
    }

    /** Waits for the next preview frame; the first call starts the clock and drops older frames. */
    @Override
    protected synchronized boolean hasFrame() {
        if (startMs < 0) {
            startMs = System.currentTimeMillis();
            // Drops any frame that arrived before the clock started.
            pending = null;
        }
        while (pending == null && !stopped) {
            try {
                // A timed wait, so stopped is checked again at least every 100 ms even without a
                // notify.
                wait(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        if (stopped) {
            return false;
        }
        current = pending;
        // E.g. a start at 10 000 ms and a frame at 10 040 ms gives 40; the result is clamped at 0.
        presentationMs = Math.max(0, pendingMs - startMs);
        // Clearing it makes the next call wait for a fresh frame, so each buffer is claimed only
        // once.
        pending = null;
        return true;
    }

    @Override
    protected synchronized long getPresentationTime() {
        return presentationMs;
    }

    /** Puts the current frame, converted to RGBA, in the texture. */
    @Override
    protected void updateFrame() {
        byte[] nv21;
        // Only the reference is taken under the lock; the conversion runs outside it so the
        // callback thread isn't held up.
        synchronized (this) {
            nv21 = current;
        }
        int w = previewWidth, h = previewHeight;
        rgba.clear();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Fixed point with 10 fraction bits, which clamp shifts off; 16 is taken off the
                // luma, floored at 0, before scaling.
                int lum = 1192 * Math.max(0, (nv21[y * w + x] & 0xff) - 16);
                // After the w*h luma plane, NV21 keeps one interleaved chroma pair for each 2x2
                // block, and x & ~1 picks the pair's even column. E.g. w 4, h 2, pixel (3,1): uv =
                // 8 + 0 + 2 = 10.
                int uv = w * h + (y >> 1) * w + (x & ~1);
                // NV21 stores V first, then U.
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                rgba.put(clamp(lum + 1634 * v)).put(clamp(lum - 833 * v - 400 * u)).put(clamp(lum + 2066 * u))
                        .put((byte) 255);
            }
        }
        // flip sets the limit to the bytes written and the position to 0, ready for the upload.
        rgba.flip();
        GlUtil.bindTexture(android.opengl.GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GlUtil.texSubImage2D(w, h, android.opengl.GLES20.GL_UNSIGNED_BYTE, rgba);
        // Unbinding keeps later texture calls from changing this texture.
        GlUtil.bindTexture(android.opengl.GLES20.GL_TEXTURE_2D, 0);
    }

    private static byte clamp(int value) {
        // Drops the 10 fraction bits and clamps the result to 0..255.
        return (byte) Math.min(255, Math.max(0, value >> 10));
    }

    @Override
    protected void drawToPad() {
        // Nothing is drawn until a first frame has been claimed.
        if (current != null && isVisible()) {
            layerRenderer.drawLayer(padTarget, texture.getTextureId(), projMatrix, BufferUtil.IDENTITY_MATRIX);
        }
    }

    @Override
    protected void stopLayer() {
        synchronized (this) {
            // Set under the lock and notified, so a hasFrame blocked in wait returns false right
            // away.
            stopped = true;
            notifyAll();
        }
    }

    @Override
    protected void releaseLayer() {
        // The preview callback is cleared before stopPreview, so no frame arrives while the camera
        // is torn down.
        super.releaseLayer();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }
}
