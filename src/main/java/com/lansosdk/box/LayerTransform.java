/*
 * Holds a LayerTransform2 sprite and a TintBorderProgram that the setters change between frames.
 * render creates the framebuffer and initialises the program on its first call, so it needs a
 * current GL context, then draws and rebinds the default framebuffer.
 */
package com.lansosdk.box;

import android.opengl.Matrix;

/**
 * Draws a texture moved, turned, scaled and faded (an AE layer's transform at one frame) into a
 * framebuffer of the texture's size; positions are pixels from the bottom-left.
 */
public class LayerTransform {
    private final int width, height;
    private final LayerTransform2 transform = new LayerTransform2(new QuadVertexBuffers(GLConstants.SPRITE));
    private final TintBorderProgram program = new TintBorderProgram();
    private final float[] projection = new float[16];
    private FrameBuffer output;

    public LayerTransform(int width, int height) {
        this.width = width;
        this.height = height;
        // Projection in pixels, with the origin at the bottom-left.
        Matrix.orthoM(projection, 0, 0, width, 0, height, -1, 1);
        // Centred at full size, so with no setter called render copies the texture unchanged.
        transform.setTranslation(width / 2f, height / 2f);
        transform.setScale(width, height);
    }

    public void setPosition(float x, float y) {
        transform.setTranslation(x, y);
    }

    public void setRotation(float degrees) {
        transform.setRotation(degrees);
    }

    public void setScale(float scale) {
        transform.setScale(width * scale, height * scale);
    }

    /**
     * All four channels scale together, so the result stays premultiplied as it fades.
     */
    public void setOpacity(float opacity) {
        program.setRed(opacity);
        program.setGreen(opacity);
        program.setBlue(opacity);
        program.setAlpha(opacity);
    }

    public int render(int texture) {
        if (output == null) {
            output = new FrameBuffer(width, height);
            program.init();
        }
        output.bind();
        transform.drawTexture(program, projection, texture);
        // Rebinding framebuffer 0 sends the caller's next draws to the default target instead of
        // this output.
        GlUtil.bindFramebuffer(0);
        return output.getTextureId();
    }

    public void release() {
        if (output != null) {
            output.release();
            // Cleared so a later render would create a new framebuffer.
            output = null;
        }
        program.release();
    }
}
