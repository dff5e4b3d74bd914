/*
 * Wraps one GL framebuffer whose colour attachment is a linear-filtered, edge-clamped RGBA texture
 * of a fixed size. bind() makes it the draw target, and getTextureId() hands the result to later
 * passes. freeBuffer drops only the framebuffer so the drawn texture outlives it, while release
 * deletes both. Every call needs the GL context that made it to be current.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

/**
 * A framebuffer with one RGBA colour texture of the given size.
 */
final class FrameBuffer {
    private final int width, height;
    private final int[] frame = new int[1];
    private final int[] texture = new int[1];

    FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        GlUtil.genTextures(1, texture, 0);
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Null pixels only allocate the RGBA storage; the contents are undefined until drawn.
        GlUtil.texImage2D(GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GlUtil.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtil.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtil.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.genFramebuffers(frame, 0);
        GlUtil.bindFramebuffer(frame[0]);
        GlUtil.framebufferTexture(texture[0]);
        // Both bindings go back to 0 so later GL calls don't change this texture or framebuffer.
        GlUtil.bindFramebuffer(0);
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    void bind() {
        GlUtil.bindFramebuffer(frame[0]);
        GLES20.glViewport(0, 0, width, height);
        // Each bind clears to transparent black, so whatever the texture held before is lost.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    int getTextureId() {
        return texture[0];
    }

    /** Frees the framebuffer and keeps the texture, which stays usable. */
    void freeBuffer() {
        GlUtil.glDeleteFramebuffers(1, frame, 0);
        frame[0] = 0;
    }

    void release() {
        GlUtil.deleteTextures(1, texture);
        GlUtil.glDeleteFramebuffers(1, frame, 0);
    }
}
