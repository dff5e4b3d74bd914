package com.lansosdk.box;

/**
 * A layer of a DrawPad. The pad, on its GL thread, calls setupLayer once, then for each frame
 * hasFrame/getPresentationTime/waitForFrame/updateFrame to bring the layer's picture up to the
 * frame's time, drawToFrameBuffer and drawToPad to draw it, and releaseLayer at the end.
 * Positions and sizes are pad pixels with the origin at the pad's top left.
 */
public abstract class Layer {
    protected int padWidth;
    protected int padHeight;
    protected int layerWidth;
    protected int layerHeight;
    /** The base size that setScale multiplies. */
    protected float scaleWidth;
    protected float scaleHeight;
    protected LayerTransform2 layerRenderer;
    /** The pad's program that draws a layer's texture into the pad. */
    protected TextureProgram padTarget;
    protected DrawPadUpdateMode updateMode;
    protected String layerTag;
    protected boolean stopped = false;
    /** The pad's clock in us for a layer that paces its own frames (MVCacheLayer). */
    protected long currentTimeUs;

    private final Object source;
    private int outputTexture = -1;
    private boolean visible = true;
    private boolean setup = false;

    protected Layer(int padWidth, int padHeight, Object source, DrawPadUpdateMode mode) {
        this.padWidth = padWidth;
        this.padHeight = padHeight;
        this.source = source;
        this.updateMode = mode;
    }

    protected void drawLayer(Layer src, long presentationTimeUs) {
    }

    protected int setupLayer() {
        return 0;
    }

    protected final void afterSetup() {
        setup = true;
    }

    protected final void setLayerSize(int width, int height) {
        layerWidth = width;
        layerHeight = height;
    }

    protected void drawToFrameBuffer() {
    }

    protected final void setOutputTexture(int textureId) {
        outputTexture = textureId;
    }

    /** The texture that drawToPad draws into the pad. */
    protected final int getOutputTexture() {
        return outputTexture;
    }

    protected void drawToPad() {
    }

    protected void releaseLayer() {
        setup = false;
        releaseTexture();
    }

    /** Frees the layer's own texture; releaseLayer calls it on the GL thread. */
    protected void releaseTexture() {
    }

    protected final void deleteTexture(int textureId) {
        if (textureId != -1) {
            GlUtil.deleteTextures(1, new int[]{textureId});
        }
    }

    /** Called when a looping layer starts over from its first frame. */
    protected void onLoopRestart() {
    }

    /** Sets the pad's clock of the layer (LayerMessageHandler, message 7804). */
    final void handleFrameTime(Layer layer, long timeUs) {
        layer.currentTimeUs = timeUs;
    }

    protected boolean waitForSetup() {
        return setup;
    }

    protected void updateTexture() {
    }

    protected void updateFrame() {
    }

    protected boolean isFrameUpdated() {
        return true;
    }

    protected boolean waitForFrame() {
        return true;
    }

    /** Decodes the layer's next frame; false when it has none left. */
    protected boolean hasFrame() {
        return false;
    }

    /** The time of the layer's current frame in ms, or -1 before the first one. */
    protected long getPresentationTime() {
        return -1;
    }

    protected boolean isFinished() {
        return false;
    }

    protected void stopLayer() {
        synchronized (this) {
            stopped = true;
        }
    }

    protected boolean isStopped() {
        return stopped;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisibility(int visibility) {
        visible = visibility == android.view.View.VISIBLE;
    }

    public void setScale(float scale) {
    }

    /** Colour and visible-area settings that a layer with its own renderer applies; 0 to 1. */
    public void setAlphaPercent(float percent) {
    }

    public void setRedPercent(float percent) {
    }

    public void setGreenPercent(float percent) {
    }

    public void setBluePercent(float percent) {
    }

    public void setRGBAPercent(float percent) {
    }

    public void setVisibleRect(float left, float top, float right, float bottom) {
    }

    public void setVisibleRectBorder(float spreadWidth, float alpha, float red, float green, float blue) {
    }

    public void setVisibleCircle(float radius, android.graphics.PointF center) {
    }

    public void setVisibleCircleBorder(float width, float alpha, float red, float green, float blue) {
    }

    public void setScale(float x, float y) {
    }

    /** The size in pad pixels. */
    public void setScaledValue(float width, float height) {
    }

    /**
     * Puts the layer's top-left corner at (x, y) in pad pixels, top-left origin, keeping its
     * current size (set the size first).
     */
    public void setPosition(float x, float y) {
        if (layerRenderer != null) {
            layerRenderer.setTranslation(x + layerRenderer.getScaleX() / 2f,
                    padHeight - y - layerRenderer.getScaleY() / 2f);
        }
    }
}
