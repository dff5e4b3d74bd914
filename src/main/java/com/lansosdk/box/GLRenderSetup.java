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
    protected final void drawFrame(final int textureId) {
        if (this.frameBuffer != null) {
            this.transformer.draw(this.frameBuffer, this.matrix, textureId);
        }
    }
    
    /**
     * The orthographic projection maps 0..width by 0..height to clip space, and the quad is
     * centred at (width/2, height/2) and scaled to width×height. For 720×1280 the centre is (360, 640). A non-positive size
     * skips the matrix but still creates a new target.
     */
    protected final void setSize(final int width, final int height) {
        if (width > 0 && height > 0) {
            Matrix.orthoM(this.matrix, 0, 0.0f, width, 0.0f, height, -1.0f, 1.0f);
            this.transformer.setTranslation(width / 2.0f, height / 2.0f);
            this.transformer.setScale(width, height);
        }
        (this.frameBuffer = new RenderTarget()).setSize(width, height);
    }
    
    /**
     * Same as setSize() but into a fresh matrix array. Each call replaces the render target.
     */
    public final void resize(final int width, final int height) {
        if (width > 0 && height > 0) {
            this.matrix = new float[16];
            Matrix.orthoM(this.matrix, 0, 0.0f, width, 0.0f, height, -1.0f, 1.0f);
            this.transformer.setTranslation(width / 2.0f, height / 2.0f);
            this.transformer.setScale(width, height);
        }
        (this.frameBuffer = new RenderTarget()).setSize(width, height);
    }
}
