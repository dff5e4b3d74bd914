package com.lansosdk.box;

import android.opengl.GLES20;

/** The viewport of the current target, from its origin. */
final class GlViewport {
    static void set(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }
}
