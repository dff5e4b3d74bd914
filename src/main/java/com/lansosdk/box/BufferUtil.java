/*
 * GL helpers: direct float buffers for vertex data, a program built from two shader sources, and
 * RGBA texture upload that creates a texture on first use and overwrites it in place afterwards.
 * The GL calls only take effect on a thread with a current GL context.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class BufferUtil {
    /**
     * A column-major 4x4 identity, passed where no texture or model transform applies.
     */
    static final float[] IDENTITY_MATRIX = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    static FloatBuffer createFloatBuffer(float[] values) {
        // Direct and in native byte order, the form GL reads vertex arrays from; each float takes
        // 4 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after the put so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    static int createProgram(String vertexSource, String fragmentSource) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // Deleting after the link only flags the shaders; GL frees them when the program itself is
        // deleted.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
    /**
     * Uploads RGBA pixels of w x h into the texture reuseTexId, or into a new one when it is -1;
     * returns the texture id.
     */
    static int loadTexture(ByteBuffer rgba, int w, int h, int reuseTexId) {
        int target = GLES20.GL_TEXTURE_2D;
        // First upload: generate and bind a texture, set linear filtering with edge clamping, then
        // allocate its storage with texImage2D.
        if (reuseTexId == -1) {
            int[] ids = new int[1];
            GlUtil.genTextures(1, ids, 0);
            GlUtil.bindTexture(target, ids[0]);
            GlUtil.texParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GlUtil.texParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GlUtil.texParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.texParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.texImage2D(GLES20.GL_RGBA, w, h, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, rgba);
            return ids[0];
        }
        GlUtil.bindTexture(target, reuseTexId);
        // Reuse path: overwrites the existing storage, so w and h must fit within the size the
        // texture was created with.
        GlUtil.texSubImage2D(w, h, GLES20.GL_UNSIGNED_BYTE, rgba);
        return reuseTexId;
    }

    static void deleteTexture(int textureId) {
        GlUtil.deleteTextures(1, new int[] {textureId});
    }

    /** Uploads the bitmap as RGBA into oldTexId, or a new texture when it is -1; recycle frees the bitmap. */
    static int loadBitmapTexture(Bitmap bitmap, int oldTexId, boolean recycle) {
        // A heap buffer of 4 bytes per pixel, matching an ARGB_8888 bitmap.
        ByteBuffer rgba = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(rgba);
        // Set back to 0 after the copy so the upload reads from the first pixel.
        rgba.position(0);
        int id = loadTexture(rgba, bitmap.getWidth(), bitmap.getHeight(), oldTexId);
        // The bitmap is recycled only after its pixels have been copied and uploaded.
        if (recycle) {
            bitmap.recycle();
        }
        return id;
    }
}
