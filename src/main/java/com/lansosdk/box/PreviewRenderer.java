/*
 * Draws a source texture into an offscreen framebuffer the size of the view, transformed by a
 * LayerTransform2 and shaded by a TintBorderProgram. setViewport must run first: it sets the
 * projection, initializes the program and creates the framebuffer, and until then renderFrame
 * returns -1. The other setters move, scale, rotate and flip the quad, and set the program's
 * bounds and color values.
 */
package com.lansosdk.box;

import android.opengl.Matrix;

public final class PreviewRenderer {
    /**
     * Orthographic projection that maps view pixels, with the origin at the bottom left, to clip
     * space.
     */
    private float mvpMatrix[] = new float[16];
    private int viewWidth;
    private int viewHeight;
    private LayerTransform2 fc = null;
    private TintBorderProgram overlay = null;
    private FrameBuffer output = null;
    private boolean overlayEnabled = false;
    private int outputWidth;
    private int outputHeight;


    /**
     * w and h become the quad's scale if none has been set by the time setViewport runs.
     */
    public PreviewRenderer(int w,int h){
        outputWidth =w;
        outputHeight=h;
        fc = new LayerTransform2(new QuadVertexBuffers(GLConstants.SPRITE));
        overlay = new TintBorderProgram();
    }

    /**
     * Draws into output, rebinds the default framebuffer 0 and returns output's texture id.
     */
    protected int renderFrame(int sourcetextureId) {
        if (output != null) {
            output.bind();
            fc.drawTexture(overlay, mvpMatrix, sourcetextureId);
            GlUtil.bindFramebuffer(0);
            return output.getTextureId();
        }
        return -1;
    }

    protected void release() {
        if (output != null) output.release();
        overlay.release();
    }

    /**
     * 设置旋转角度.
     */
    public void setRotation(float angle) {
        // Wraps the angle into [0, 360): 370 becomes 10 and -30 becomes 330.
        while (angle >= 360.0f)
            angle -= 360.0f;
        while (angle < 0.0f)
            angle += 360;

        fc.setRotation(angle);
    }

    public void setOverlaySize(float width, float height) {

        fc.setScale(width, height);
        if (overlay != null && overlayEnabled) {
            // width cancels out, so pixelStep is always 8/1280 = 0.00625. That gives right 0.99375,
            // span 0.9875, top 0.00625 and bottom 0.99375. A width of 0 gives NaN.
            float pixelStep = ((8 * width) / 1280);
            pixelStep = pixelStep / width;
            float right = (1 - pixelStep);
            float span = right - pixelStep;
            float top = (1 - span) / 2;
            float bottom = top + span;

            overlay.setBounds(pixelStep, right, top, bottom);
        }
    }

    public void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        float w = width;
        float h = height;
        // Spans 0..width by 0..height, so translations are given in view pixels.
        Matrix.orthoM(mvpMatrix, 0, 0, w, 0, h, -1, 1);
        overlay.init();
        // Centers the quad in the view.
        fc.setTranslation(w / 2.0f, h / 2.0f);

        // A scale of 0 means none has been set yet.
        if (fc.getScaleX() == 0) fc.setScale(outputWidth, outputHeight);
        // Each call creates a new framebuffer at the new view size.
        output = new FrameBuffer(width, height);
    }

    /**
     * Shown with the red doubled and bounds inset by 8/1280 of the width. Hidden by collapsing the bounds
     * to zero size.
     */
    public void setOverlayVisible(boolean visible) {
        overlayEnabled = visible;
        if (visible) {
            float w = fc.getScaleX();
            // As in setOverlaySize, scaleX cancels out and pixelStep is 0.00625.
            float pixelStep = ((8 * w) / 1280f);
            pixelStep = pixelStep / w;
            float right = (1 - pixelStep);
            float span = right - pixelStep;
            float top = (1 - span) / 2;
            float bottom = top + span;

            overlay.setRed(2);
            overlay.setBounds(pixelStep, right, top, bottom);
        } else {
            overlay.setBounds(0, 0, 0, 0);
        }

    }

    protected void setFlip(boolean xf, boolean yf) {
        fc.setFlip(xf,yf);
    }

    public void setOverlayAlpha(float value) {
        if (overlay != null) {
            overlay.setAlpha(value);
        }
    }

    public void setTouchPoint(float x, float y) {
        // 视图坐标系的y轴向下, 转换为GL坐标系.
        float vY =viewHeight;
        // With viewHeight 1920, a touch at y = 100 moves the quad to y = 1820.
        vY = vY - y;
        fc.setTranslation(x, vY);
    }

    public void setOverlayRed(float value) {
        if (overlay != null) {
            overlay.setRed(value);
        }
    }

    public void setOverlayGreen(float value) {
        if (overlay != null) {
            overlay.setGreen(value);
        }
    }

    public void setOverlayBlue(float value) {
        if (overlay != null) {
            overlay.setBlue(value);
        }
    }
}
