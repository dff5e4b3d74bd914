/*
 * Wraps a GL_TEXTURE_2D TextureDrawer that is built on the first draw, so draw must run with a
 * current GL context. Each draw first sets the viewport to the size given by setSize.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/** Draws a 2D texture into the current surface over a viewport of the set size. */
final class RenderTarget implements TextureProgram {
    private TextureDrawer drawer;
    private int width, height;

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, int coordsPerVertex,
                     int vertexStride, float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride) {
        if (drawer == null) {
            drawer = new TextureDrawer(GLES20.GL_TEXTURE_2D);
        }
        // width and height stay 0 until setSize is called, which gives an empty viewport.
        GLES20.glViewport(0, 0, width, height);
        drawer.draw(mvpMatrix, vertexBuffer, vertexCount, coordsPerVertex, vertexStride, texMatrix, texBuffer,
                textureId, texStride);
    }
}
