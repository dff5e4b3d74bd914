package com.lansosdk.box;

import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;

/** The built-in filter programs, the quad draw, and image header sizes. */
final class LayerShader {
    private static int program(LanSongFilter filter) {
        return BufferUtil.createProgram(filter.getVertexShader(), FrameBufferUtil.HEADER + filter.getFragmentShader());
    }

    static int gxo8() {
        return program(new ToneCurveFilter());
    }

    static int vxo1() {
        return program(new SharpenFilter());
    }

    static int vxo2() {
        return program(new GrayscaleFilter());
    }

    /** The mask blend. */
    static int vf1() {
        return program(new LanSongMaskBlendFilter());
    }

    static int vf2() {
        return program(new OverlayFilter());
    }

    /** Draws the bound quad of count vertices as a triangle strip. */
    static void drawArrays(int count) {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, count);
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    static int getImageWidth(String path) {
        return bounds(path).outWidth;
    }

    static int getImageHeight(String path) {
        return bounds(path).outHeight;
    }
}
