/*
 * Forwards to GLES20 with fixed arguments: textures target GL_TEXTURE_2D at level 0, binds use
 * GL_FRAMEBUFFER and GL_RENDERBUFFER, and uniform and attribute calls pass one element from offset
 * 0. Every call acts on the context current on the calling thread and checks no errors; getError
 * returns the pending one.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * Thin GLES20 calls under the names the box files use. Textures are GL_TEXTURE_2D, level 0.
 */
final class GlUtil {
    /**
     * Creates exactly one framebuffer, into ids[offset].
     */
    static void genFramebuffers(int[] ids, int offset) {
        GLES20.glGenFramebuffers(1, ids, offset);
    }

    static void genRenderbuffers(int[] ids) {
        GLES20.glGenRenderbuffers(1, ids, 0);
    }

    static void genTextures(int n, int[] ids, int offset) {
        GLES20.glGenTextures(n, ids, offset);
    }

    static void glDeleteFramebuffers(int n, int[] ids, int offset) {
        GLES20.glDeleteFramebuffers(n, ids, offset);
    }

    static void glDeleteRenderbuffers(int n, int[] ids, int offset) {
        GLES20.glDeleteRenderbuffers(n, ids, offset);
    }

    static void deleteTextures(int n, int[] ids) {
        GLES20.glDeleteTextures(n, ids, 0);
    }

    static void glDeleteProgram(int program) {
        GLES20.glDeleteProgram(program);
    }

    static void bindFramebuffer(int id) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id);
    }

    static void bindRenderbuffer(int id) {
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, id);
    }

    static void activeTexture(int unit) {
        GLES20.glActiveTexture(unit);
    }

    static void bindTexture(int target, int id) {
        GLES20.glBindTexture(target, id);
    }

    /**
     * The border is 0; null pixels allocate storage without uploading any.
     */
    static void texImage2D(int internalFormat, int width, int height, int format, int type, Buffer pixels) {
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, pixels);
    }

    /**
     * Replaces the whole bound texture from (0, 0); the format is fixed to RGBA, so pixels must
     * hold width x height RGBA texels of the given type.
     */
    static void texSubImage2D(int width, int height, int type, Buffer pixels) {
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, type, pixels);
    }

    static void texParameteri(int target, int name, int value) {
        GLES20.glTexParameteri(target, name, value);
    }

    static void texParameterf(int target, int name, float value) {
        GLES20.glTexParameterf(target, name, value);
    }

    /**
     * The texture at mip level 0 becomes colour attachment 0 of the bound framebuffer.
     */
    static void framebufferTexture(int texture) {
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
    }

    /**
     * Depth storage at 16 bits per sample for the bound renderbuffer.
     */
    static void renderbufferStorage(int width, int height) {
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
    }

    static void framebufferRenderbuffer(int renderbuffer) {
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, renderbuffer);
    }

    /**
     * Anything other than GL_FRAMEBUFFER_COMPLETE means the bound framebuffer can't be drawn to.
     */
    static int checkFramebufferStatus() {
        return GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
    }

    static int getError() {
        return GLES20.glGetError();
    }

    /**
     * Gives -1 when the program has no active attribute of that name.
     */
    static int getAttribLocation(int program, String name) {
        return GLES20.glGetAttribLocation(program, name);
    }

    /**
     * Gives -1 for a missing uniform; GL ignores uniform calls at location -1.
     */
    static int glGetUniformLocation(int program, String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    static void useProgram(int program) {
        GLES20.glUseProgram(program);
    }

    static void uniform1f(int location, float value) {
        GLES20.glUniform1f(location, value);
    }

    static void uniform2fv(int location, float[] value) {
        GLES20.glUniform2fv(location, 1, value, 0);
    }

    /**
     * One 4x4 matrix from matrix[0..15], column-major and not transposed.
     */
    static void uniformMatrix4fv(int location, float[] matrix) {
        GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
    }

    static void enableVertexAttribArray(int index) {
        GLES20.glEnableVertexAttribArray(index);
    }

    static void disableVertexAttribArray(int index) {
        GLES20.glDisableVertexAttribArray(index);
    }

    /**
     * Points at client memory in data, which must stay unchanged until the draw call reads it.
     */
    static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer data) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, data);
    }

    static void clearColor(float red, float green, float blue, float alpha) {
        GLES20.glClearColor(red, green, blue, alpha);
    }

    static void clear(int mask) {
        GLES20.glClear(mask);
    }

    /** The current context's GPU: vendor and renderer, or null when no context is current. */
    static String getRendererInfo() {
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        if (renderer == null) return null;
        String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
        // Vendor X and renderer Y give "X Y"; a null vendor gives the renderer alone.
        return vendor == null ? renderer : vendor + " " + renderer;
    }
}
