package com.lansosdk.box;

import java.nio.ByteBuffer;

/**
 * A video's frames as a layer: updateFrame(us) brings the frame at that time of the option's cut
 * range into the texture (sought when it jumps back or more than a second on, else read on).
 */
public class VideoFrameLayer extends BitmapLayer {
    private LSOVideoOption option;
    private FastSeekDecoder decoder;
    private byte[] rgba;
    private ByteBuffer pixels;
    private long frameUs = -1;

    public VideoFrameLayer(int srcWidth, int srcHeight, int width, int height, DrawPadUpdateMode mode) {
        super(null, width, height, null, mode);
        sourceWidth = srcWidth;
        sourceHeight = srcHeight;
    }

    public void setVideoOption(LSOVideoOption option) {
        this.option = option;
    }

    public void start() {
        decoder = new FastSeekDecoder(option.path);
        rgba = new byte[decoder.getWidth() * decoder.getHeight() * 4];
        pixels = ByteBuffer.allocateDirect(rgba.length);
    }

    public void updateFrame(long us) {
        long target = option.cutStartUs + us;
        if (!decoder.isReady() || (option.cutEndUs > 0 && target > option.cutEndUs)) {
            return;
        }
        if (frameUs < 0 || target < frameUs || target - frameUs > 1000000) {
            frameUs = decoder.decodeFrame(target, rgba);
        }
        while (frameUs >= 0 && frameUs < target - 20000 && !decoder.isEnd()) {
            frameUs = decoder.decodeFrame(-1, rgba);
        }
        pixels.clear();
        pixels.put(rgba).rewind();
        upload(pixels, decoder.getWidth(), decoder.getHeight());
    }

    public void draw() {
        drawLayer();
    }

    public void finishDraw() {
        endDraw();
    }

    @Override
    public void release() {
        super.release();
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }
}
