/*
 * Turns a Bitmap into a textured quad on the pad. The constructor records the bitmap's size and
 * sets the renderer's flip. prepare builds the drawer and a pad-sized orthographic projection,
 * then centres and scales the quad, and uploadTexture copies the pixels into a GL texture.
 * drawLayer draws nothing until a texture exists, and release deletes the texture and the drawer.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;

/**
 * A picture as a layer of a w x h target: a texture, sized by its scale type, turned by its
 * rotation, centred. It is drawn upside down, so that a read-back (bottom row first) comes out in a
 * Bitmap's order.
 */
public class BitmapLayer extends Layer {
    private Bitmap bitmap;
    protected int sourceWidth, sourceHeight;
    /**
     * -1 means there is no texture yet: the first upload creates one, and later uploads overwrite
     * this id.
     */
    protected int texture = -1;
    private TextureDrawer drawer;
    private final float[] projection = new float[16];

    public BitmapLayer(Bitmap bitmap, int width, int height, Object source, DrawPadUpdateMode mode) {
        super(width, height, source, mode);
        this.bitmap = bitmap;
        if (bitmap != null) {
            sourceWidth = bitmap.getWidth();
            sourceHeight = bitmap.getHeight();
        }
        layerRenderer = new LayerTransform2(new QuadVertexBuffers(GLConstants.SPRITE));
        // The second flip flag is set only when there is a bitmap.
        layerRenderer.setFlip(false, bitmap != null);
    }

    public void prepare() {
        drawer = new TextureDrawer(GLES20.GL_TEXTURE_2D);
        // Maps pad pixels, with the origin at bottom-left, to clip space, so the translation and
        // scale below are in pad pixels.
        Matrix.orthoM(projection, 0, 0, padWidth, 0, padHeight, -1f, 1f);
        layerRenderer.setTranslation(padWidth / 2f, padHeight / 2f);
        // Starts at the fit-inside size: e.g. a 200x100 bitmap on a 400x400 pad is scaled to
        // 400x200.
        setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
    }

    public void setRotate(float degrees) {
        layerRenderer.setRotation(degrees);
    }

    @Override
    public void setScaledValue(float width, float height) {
        layerRenderer.setScale(width, height);
    }

    public void setScaleType(LSOScaleType type) {
        // Any type not named here falls through to the fit-inside size.
        Point size = type == LSOScaleType.CROP_FILL_COMPOSITION
                ? ByteArrayUtils.getCropFillSize(sourceWidth, sourceHeight, padWidth, padHeight)
                : type == LSOScaleType.FILL_COMPOSITION ? new Point(padWidth, padHeight)
                : type == LSOScaleType.ORIGINAL ? new Point(sourceWidth, sourceHeight)
                : ByteArrayUtils.getVideoScaleSize(sourceWidth, sourceHeight, padWidth, padHeight);
        setScaledValue(size.x, size.y);
    }

    /** RGBA pixels of w x h into the layer's texture. */
    protected final void upload(ByteBuffer rgba, int w, int h) {
        texture = BufferUtil.loadTexture(rgba, w, h, texture);
    }

    public void uploadTexture() {
        // Sized at 4 bytes per pixel, the layout of an ARGB_8888 bitmap.
        ByteBuffer pixels = ByteBuffer.allocateDirect(sourceWidth * sourceHeight * 4);
        bitmap.copyPixelsToBuffer(pixels);
        // copyPixelsToBuffer leaves the position at the end; rewinding lets the upload read from
        // the first pixel.
        pixels.rewind();
        upload(pixels, sourceWidth, sourceHeight);
    }

    public void drawLayer() {
        if (texture != -1) {
            layerRenderer.drawLayer(drawer, texture, projection, BufferUtil.IDENTITY_MATRIX);
        }
    }

    public void endDraw() {
        // Sends the queued GL commands to the driver without waiting for them to finish.
        GLES20.glFlush();
    }

    public void release() {
        if (texture != -1) {
            GlUtil.deleteTextures(1, new int[]{texture});
            // Reset so drawLayer skips the deleted id and a later upload creates a new texture.
            texture = -1;
        }
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
    }
}
