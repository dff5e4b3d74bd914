package com.lansosdk.box;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class BufferUtil {
    static final float[] IDENTITY_MATRIX = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    static int createProgram(String vertexSource, String fragmentSource) {
        int vs = loadShader(android.opengl.GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(android.opengl.GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = android.opengl.GLES20.glCreateProgram();
        android.opengl.GLES20.glAttachShader(program, vs);
        android.opengl.GLES20.glAttachShader(program, fs);
        android.opengl.GLES20.glLinkProgram(program);
        android.opengl.GLES20.glDeleteShader(vs);
        android.opengl.GLES20.glDeleteShader(fs);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = android.opengl.GLES20.glCreateShader(type);
        android.opengl.GLES20.glShaderSource(shader, source);
        android.opengl.GLES20.glCompileShader(shader);
        return shader;
    }
    /**
     * Uploads RGBA pixels of w x h into the texture reuseTexId, or into a new one when it is -1;
     * returns the texture id.
     */
    static int loadTexture(java.nio.ByteBuffer rgba, int w, int h, int reuseTexId) {
        int target = android.opengl.GLES20.GL_TEXTURE_2D;
        if (reuseTexId == -1) {
            int[] ids = new int[1];
            GlUtil.genTextures(1, ids, 0);
            GlUtil.bindTexture(target, ids[0]);
            GlUtil.texParameterf(target, android.opengl.GLES20.GL_TEXTURE_MIN_FILTER, android.opengl.GLES20.GL_LINEAR);
            GlUtil.texParameterf(target, android.opengl.GLES20.GL_TEXTURE_MAG_FILTER, android.opengl.GLES20.GL_LINEAR);
            GlUtil.texParameteri(target, android.opengl.GLES20.GL_TEXTURE_WRAP_S, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.texParameteri(target, android.opengl.GLES20.GL_TEXTURE_WRAP_T, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
            GlUtil.texImage2D(android.opengl.GLES20.GL_RGBA, w, h, android.opengl.GLES20.GL_RGBA,
                    android.opengl.GLES20.GL_UNSIGNED_BYTE, rgba);
            return ids[0];
        }
        GlUtil.bindTexture(target, reuseTexId);
        GlUtil.texSubImage2D(w, h, android.opengl.GLES20.GL_UNSIGNED_BYTE, rgba);
        return reuseTexId;
    }

    static void deleteTexture(int textureId) {
        GlUtil.deleteTextures(1, new int[] {textureId});
    }

    /** Uploads the bitmap as RGBA into oldTexId, or a new texture when it is -1; recycle frees the bitmap. */
    static int loadBitmapTexture(android.graphics.Bitmap bitmap, int oldTexId, boolean recycle) {
        ByteBuffer rgba = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(rgba);
        rgba.position(0);
        int id = loadTexture(rgba, bitmap.getWidth(), bitmap.getHeight(), oldTexId);
        if (recycle) {
            bitmap.recycle();
        }
        return id;
    }
}
