package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/** Reads the bound target's w x h RGBA pixels back, bottom row first as GL gives them. */
final class PixelReader {
    private final int width, height;
    private final ByteBuffer buffer;

    PixelReader(int width, int height) {
        this.width = width;
        this.height = height;
        buffer = ByteBuffer.allocateDirect(width * height * 4);
    }

    /** Bytes a row. */
    int getStride() {
        return width * 4;
    }

    ByteBuffer read() {
        buffer.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        return GlUtil.getError() == GLES20.GL_NO_ERROR ? buffer : null;
    }

    boolean readPixels(byte[] out) {
        ByteBuffer pixels = read();
        if (pixels == null) {
            return false;
        }
        pixels.rewind();
        pixels.get(out, 0, Math.min(out.length, pixels.capacity()));
        return true;
    }
}
