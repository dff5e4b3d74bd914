package com.lansosdk.box;

import android.opengl.Matrix;

// Draws a texture into an off-screen target using an orthographic projection.
public final class GLRenderSetup
{
    private RenderTarget frameBuffer;
    private float[] matrix;
    private final QuadVertexBuffers quadBuffers;
    private DrawTransform transformer;
    
    public GLRenderSetup() {
        this.matrix = new float[16];
        this.quadBuffers = new QuadVertexBuffers(GLConstants.SPRITE);
        this.transformer = new DrawTransform(this.quadBuffers);
    }
    
    /**
     * Draws nothing until setSize() or resize() has created the render target.
     */
    protected final void drawFrame(final int n) {
        if (this.frameBuffer != null) {
            this.transformer.draw(this.frameBuffer, this.matrix, n);
        }
    }
    
    /**
     * The orthographic projection maps 0..n by 0..n2 to clip space, and the quad is centred at
     * (n/2, n2/2) and scaled to n×n2. For 720×1280 the centre is (360, 640). A non-positive size
     * skips the matrix but still creates a new target.
     */
    protected final void setSize(final int n, final int n2) {
        if (n > 0 && n2 > 0) {
            Matrix.orthoM(this.matrix, 0, 0.0f, (float)n, 0.0f, (float)n2, -1.0f, 1.0f);
            this.transformer.setTranslation(n / 2.0f, n2 / 2.0f);
            this.transformer.setScale((float)n, (float)n2);
        }
        (this.frameBuffer = new RenderTarget()).setSize(n, n2);
    }
    
    /**
     * Same as setSize() but into a fresh matrix array. Each call replaces the render target.
     */
    public final void resize(final int n, final int n2) {
        if (n > 0 && n2 > 0) {
            this.matrix = new float[16];
            Matrix.orthoM(this.matrix, 0, 0.0f, (float)n, 0.0f, (float)n2, -1.0f, 1.0f);
            this.transformer.setTranslation(n / 2.0f, n2 / 2.0f);
            this.transformer.setScale((float)n, (float)n2);
        }
        (this.frameBuffer = new RenderTarget()).setSize(n, n2);
    }
}
