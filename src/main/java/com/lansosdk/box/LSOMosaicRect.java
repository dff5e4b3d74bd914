package com.lansosdk.box;

/**
 * A mosaic block on a layer, moved and sized in the view's coordinates; drawn by a MosaicPass
 * over the layer's picture. It starts 100x100 view pixels at (x, y), off until enabled.
 */
public class LSOMosaicRect {
    private final MosaicPass pass;
    private final float scaleX, scaleY;
    private final int assetWidth, assetHeight;
    private float x, y, width = 100, height = 100;

    public LSOMosaicRect(int assetWidth, int assetHeight, int displayWidth, int displayHeight, float x, float y) {
        this.assetWidth = assetWidth;
        this.assetHeight = assetHeight;
        pass = new MosaicPass(assetWidth, assetHeight);
        scaleX = displayWidth > 0 ? assetWidth / (float) displayWidth : 1;
        scaleY = displayHeight > 0 ? assetHeight / (float) displayHeight : 1;
        setRect(x, y, width, height);
    }

    /** The block's top-left corner and size in view pixels. */
    public void setRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        float w = width * scaleX / assetWidth, h = height * scaleY / assetHeight;
        // Texture y grows upwards.
        pass.setMosaicRect(x * scaleX / assetWidth + w / 2, 1 - (y * scaleY / assetHeight + h / 2), w, h);
    }

    public void setEnable(boolean enable) {
        pass.enabled.set(enable);
    }

    public boolean isEnable() {
        return pass.enabled.get();
    }

    protected int drawMosaic(int texture) {
        return pass.applyMosaic(texture);
    }

    protected void release() {
        pass.release();
    }
}
