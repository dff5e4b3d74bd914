package com.lansosdk.box;

/**
 * One video of a concatenation, drawn over the whole target: advanceFrame brings up its next
 * frame at its own frame interval until its duration is done.
 */
public class ConcatLayer extends VideoFrameLayer {
    private final BoxMediaInfo info;
    private long timeUs = 0;

    /** info: a prepared probe of the video. */
    public ConcatLayer(BoxMediaInfo info) {
        super(info.getWidth(), info.getHeight(), info.getWidth(), info.getHeight(), DrawPadUpdateMode.AUTO_FLUSH);
        this.info = info;
        setVideoOption(new LSOVideoOption(info.filePath));
    }

    public BoxMediaInfo getInfo() {
        return info;
    }

    @Override
    public void prepare() {
        super.prepare();
        start();
    }

    @Override
    public boolean isFinished() {
        return timeUs >= info.getDurationUs();
    }

    public void advanceFrame() {
        updateFrame(timeUs);
        timeUs += info.getFrameIntervalUs();
    }

    public void beginDraw() {
        GlViewport.set(padWidth, padHeight);
    }

    public void drawContent() {
        draw();
    }

    /** A concatenation has one place, the whole target, so any index draws there. */
    public void drawAt(int index) {
    }
}
