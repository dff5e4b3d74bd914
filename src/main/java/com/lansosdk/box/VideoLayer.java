/*
 * Draws a VideoSliceSource's frames as a layer. processFrame lazily creates the renderer and
 * buffer on its first call, reads the frame for the layer's time minus its start offset, uploads
 * it, and hands its texture to the base class. Audio comes from the source file only when it has
 * audio.
 */
package com.lansosdk.box;

/**
 * The composition's background video: each frame is the slice source's stored I420 frame at the
 * layer's time, turned upright and crop-filled into the canvas. Its sound is the video file's.
 */
final class VideoLayer extends BaseLayer {
    private final VideoSliceSource source;
    private YuvRenderer frameRenderer;
    private byte[] frame;

    VideoLayer(VideoSliceSource source) {
        super(3);
        this.source = source;
        setAsset(source.path, source.getWidth(), source.getHeight(), source.getDurationUs());
    }

    VideoSliceSource getVideoSource() {
        return source;
    }

    @Override
    protected int initialize() {
        super.initialize();
        applyScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        return 0;
    }

    @Override
    protected String getSourcePath() {
        return source.videoInfo.hasAudio() ? source.videoInfo.filePath : null;
    }

    @Override
    protected void drawFrame() {
    }

    @Override
    protected void processFrame() {
        int w = source.getWidth(), h = source.getHeight();
        if (frameRenderer == null) {
            frameRenderer = new YuvRenderer(w, h, source.getRotation());
            frame = new byte[w * h * 3 / 2];
        }
        // When readFrame returns false, setFrameResult is skipped for this frame.
        if (source.readFrame(frame, timeUs - getStartOffset())) {
            // 360 minus the rotation turns the frame back; for example, 90 gives 270, and 0 gives
            // 360, which YuvRenderer normalizes to 0.
            frameRenderer.update(frame, 360 - source.getRotation(), true);
            frameRenderer.draw();
            setFrameResult(frameRenderer.getTexture());
        }
        super.processFrame();
    }

    @Override
    protected void releaseResources() {
        if (frameRenderer != null) {
            frameRenderer.release();
            frameRenderer = null;
        }
    }
}
