/*
 * Builds MV frames from a color video and a mask file with a MaskCompositorV2, offering reads by
 * time only. The constructor checks the inputs, reads size, duration and frame rate, extracts
 * audio when present and starts the compositor. readFrameAt and release both lock on this, so a
 * read never overlaps the compositor being released.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

public class LSOMVAsset2 extends LSOAsset {
    private BaseComponent lock = new BaseComponent();
    private long frameDurationUs = 0;
    private AtomicBoolean released = new AtomicBoolean(false);
    private AudioFileSource decoder;
    private MaskCompositorV2 compositor;
    private String colorPath;
    private String maskPath;
    private String audioPath;
    public int width;
    public int height;
    private long durationUs;

    /**
     * 层的构造,用一个视频和一个全透明背景的png小图来实现mvlayer.
     *
     * @param colorPure rgb视频
     * @param mask      mask文件路径
     * @throws Exception 文件无效时抛出.
     */
    public LSOMVAsset2(String colorPure, String mask) throws Exception {
        this.colorPath = colorPure;
        this.maskPath = mask;
        decoder = new AudioFileSource(this.colorPath);
        if (decoder.prepare() && FileUtils2.fileExist(mask)) {
            this.width = decoder.getWidth();
            this.height = decoder.getHeight();
            this.durationUs = decoder.getDurationUs();

            // Microseconds per frame, for example 25 fps gives 40,000.
            this.frameDurationUs = (long) (1000000 / decoder.vFrameRate);

            if (decoder.hasAudio()) {
                AudioPathExtractor extractor = new AudioPathExtractor();
                audioPath = extractor.extractAudio(this.colorPath);
            }
            compositor = new MaskCompositorV2(this.colorPath, this.maskPath, width, height, durationUs);
            compositor.start();
        } else {
            // Thrown when the video does not prepare or the mask file is missing.
            throw new Exception("LSOMVAsset  file error.colorPath is :" + this.colorPath + " maskPath:" + this.maskPath);
        }
    }

    protected final boolean hasAudio() {
        return decoder.hasAudio();
    }

    protected final synchronized boolean readFrameAt(long us, byte[] data) {
        // Times at or past the duration fail without touching the compositor.
        if (us >= durationUs) {
            return false;
        }
        // After release the compositor is null and reads return false.
        return compositor != null ? compositor.readFrameAt(us, data) : false;
    }

    protected final long getDurationUs() {
        return decoder.getDurationUs();
    }

    protected final long getFrameDurationUs() {
        return frameDurationUs;
    }

    protected final String getAudioPath() {
        return this.audioPath;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    @Override
    public synchronized void release() {
        super.release();
        // The compositor is set to null, so a later call, such as from finalize, does not release
        // it twice.
        if (compositor != null) {
            compositor.release();
            compositor = null;
        }
        released.set(true);
        LSOLog.d("LSOMVAsset release...");
    }
}
