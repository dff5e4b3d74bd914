package com.lansosdk.box;

import android.opengl.GLES20;

/**
 * The frame pass around the layers' drawing: begin clears the target to the background and sets
 * the blend mode (3: premultiplied alpha, otherwise straight alpha); end finishes the pass.
 */
final class LayerShader {
    private static volatile boolean ready = false;

    static void setup() {
        ready = true;
    }

    static boolean begin(float red, float green, float blue, float alpha, int mode) {
        if (!ready) {
            return false;
        }
        GLES20.glClearColor(red, green, blue, alpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(mode == 3 ? GLES20.GL_ONE : GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        return true;
    }

    static void end() {
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glFlush();
    }

    static void release() {
        ready = false;
    }
}
