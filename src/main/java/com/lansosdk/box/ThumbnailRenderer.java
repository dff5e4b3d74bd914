/*
 * Turns frames that a decoder renders into a Surface into RGBA pixels and bitmaps. The constructor
 * makes a width x height pbuffer on its own offscreen EGL context, along with an external OES
 * texture, a shader program, and a SurfaceTexture with a Surface around it. The decoder writes
 * into surface, and onFrameAvailable raises a flag under this object's monitor. renderFrame waits
 * for that flag, latches the frame, draws it through the texture transform, and reads the pixels
 * back into one reused direct buffer that getBitmap copies out. renderFrame and release issue GL
 * calls, so the context made current in the constructor must still be current on the calling
 * thread.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Takes ThumbnailDecoder's frames: the decoder renders into {@link #surface}, and each
 * renderFrame() draws the newest frame into a width x height pbuffer and reads it back. Built on
 * the decoder's thread, which holds its EGL context. The frame comes turned the way the decoder
 * was told by the track's rotation, through the SurfaceTexture's transform.
 */
class ThumbnailRenderer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Negates y, which flips the quad vertically in the pbuffer; the texture coordinate passes
     * through the SurfaceTexture's transform matrix uTex.
     */
    private static final String VERTEX = "attribute vec4 aPos;\nattribute vec4 aTex;\nuniform mat4 uTex;\n"
            + "varying vec2 vTex;\nvoid main() {\n  gl_Position = vec4(aPos.x, -aPos.y, 0.0, 1.0);\n"
            + "  vTex = (uTex * aTex).xy;\n}\n";
    /**
     * Samples the external OES texture that the SurfaceTexture fills; the extension directive has
     * to be the first line of the shader.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\nvarying vec2 vTex;\nuniform samplerExternalOES sTex;\n"
            + "void main() {\n  gl_FragColor = texture2D(sTex, vTex);\n}\n";
    /**
     * Four triangle-strip vertices covering the viewport, each stored as x, y then u, v;
     * renderFrame reads them with a 16-byte stride.
     */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    /**
     * Package-visible so the decoder can render into it; stays null when no EGL surface could be
     * made.
     */
    Surface surface;
    private final int width;
    private final int height;
    private final OffscreenEglCore egl = new OffscreenEglCore();
    /**
     * False when the pbuffer could not be created; in that case surface, surfaceTexture and
     * program are never set.
     */
    private final boolean available;
    private SurfaceTexture surfaceTexture;
    private int program;
    private final float[] texMatrix = new float[16];
    /**
     * Holds width*height*4 RGBA bytes; every renderFrame overwrites it and getBitmap reads it.
     */
    private final ByteBuffer pixels;
    private final FloatBuffer quad;
    /**
     * Set by onFrameAvailable and cleared by renderFrame, both under this object's monitor.
     */
    private boolean frameAvailable;

    ThumbnailRenderer(ThumbnailDecoder decoder, int width, int height, int rotateDegree) {
        this.width = width;
        this.height = height;
        pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        quad = BufferUtil.createFloatBuffer(QUAD);
        available = egl.createPbufferSurface(width, height);
        if (!available) {
            LSOLog.e("thumbnail renderer: no EGL surface");
            return;
        }
        // The GL calls below need the new context current on this thread.
        egl.makeCurrent();
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        program = BufferUtil.createProgram(VERTEX, FRAGMENT);
        // The SurfaceTexture streams frames into the texture generated above; its listener may
        // fire on another thread, hence the synchronized handoff.
        surfaceTexture = new SurfaceTexture(tex[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    /**
     * notifyAll wakes a renderFrame that is blocked in wait.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {
        frameAvailable = true;
        notifyAll();
    }

    boolean isAvailable() {
        return available;
    }

    /** Waits up to half a second for the frame the decoder just released, then draws and reads it. */
    void renderFrame() {
        // Waits in 50 ms slices until a frame is flagged or 500 ms pass, and an interrupt ends the
        // wait early; the flag is cleared either way, so after a timeout the draw below uses
        // whatever the texture last held.
        synchronized (this) {
            long end = System.currentTimeMillis() + 500;
            while (!frameAvailable && System.currentTimeMillis() < end) {
                try {
                    wait(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            frameAvailable = false;
        }
        // updateTexImage latches the newest queued frame into the texture on the context's thread;
        // it also sets the transform that is read right after.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        // Positions start at float 0 and texture coordinates at float 2 of the same interleaved
        // buffer; the 16-byte stride skips the other pair.
        quad.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Resets the position so glReadPixels fills from byte 0; the read is exactly
        // width*height*4 bytes, the buffer's capacity.
        pixels.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    /** The last frame read, as a new width x height bitmap. */
    Bitmap getBitmap() {
        // ARGB_8888 keeps four bytes per pixel in R, G, B, A memory order, so the read-back bytes
        // copy straight in, starting from position 0.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels.position(0);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    void release() {
        // surface is set only when the constructor got past EGL setup, so this check also guards
        // the texture and program.
        if (surface != null) {
            surface.release();
            surfaceTexture.release();
            GLES20.glDeleteProgram(program);
        }
        egl.release();
    }
}
