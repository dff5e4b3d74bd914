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
}
