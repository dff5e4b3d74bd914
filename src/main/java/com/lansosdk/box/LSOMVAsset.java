/*
 * Builds MV frames from a color video and a mask file through a MaskCompositor that the
 * constructor starts. The decoder supplies size, duration and frame rate, and any audio track is
 * extracted to its own path. Frames are read by index or by time. Index reads and release share
 * the lock object, and the released flag makes reads fail once the asset is released.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * mv素材.
 */
public class LSOMVAsset extends LSOAsset {
    /**
     * This object is used only as a monitor around compositor access in readFrame,
     * isFrameReady and release.
     */
    private BaseComponent lock = new BaseComponent();
    /**
     * Microseconds per frame, for example 30 fps gives 33,333.
     */
    private long frameDurationUs = 0;
    private AtomicBoolean released = new AtomicBoolean(false);
    private AudioFileSource decoder;
    private MaskCompositor compositor;
    protected String colorPath;
    protected String maskPath;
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
    public LSOMVAsset(String colorPure, String mask) throws Exception {
        this.colorPath = colorPure;
        this.maskPath = mask;
        decoder = new AudioFileSource(this.colorPath);
        // The video must prepare and the mask file must exist; otherwise the constructor throws.
        if (decoder.prepare() && FileUtils2.fileExist(mask)) {
            this.width = decoder.getWidth();
            this.height = decoder.getHeight();
            this.durationUs = decoder.getDurationUs();
            this.frameDurationUs = (long) (1000000 / decoder.vFrameRate);

            if (decoder.hasAudio()) {
                // audioPath stays null when the video has no audio.
                audioPath = new AudioPathExtractor().extractAudio(this.colorPath);
            }
            compositor = new MaskCompositor(this.colorPath, this.maskPath, width, height, durationUs);
            compositor.start();
        } else {
            throw new Exception("LSOMVAsset  file error.colorPath is : " + this.colorPath + " maskPath: " + this.maskPath);
        }
    }

    protected final FrameResult readFrame(int frameIndex, byte[] frameBuffer) {

        // Returns null after release; with no compositor it returns a result that was never
        // filled.
        if (released.get()) {
            return null;
        }
        synchronized (lock) {
            final FrameResult result = new FrameResult();
            if (compositor != null) {
                result.success = compositor.readFrame(frameIndex, frameBuffer);
                // Frame data and index are copied into the result only on a successful read.
                if (result.success) {
                    result.frameData = compositor.getFrameData();
                    result.frameIndex = frameIndex;
                }
            }
            return result;
        }
    }

    protected final boolean hasAudio() {
        return decoder.hasAudio();
    }

    protected final long getDurationUs() {
        return decoder.getDurationUs();
    }

    protected final long getFrameDurationUs() {
        return frameDurationUs;
    }

    protected final boolean isFrameReady(int frameIndex) {
        if (released.get()) {
            return false;
        }
        synchronized (lock) {
            // With no compositor it reports true.
            return compositor != null ? compositor.hasFrame(frameIndex) : true;
        }
    }

    protected final synchronized boolean readFrameAt(long us, byte[] data) {

        // Times at or past the duration fail, for example duration 5,000,000 rejects us 5,000,000.
        // This method locks on this, not on lock.
        if (us >= durationUs || released.get()) {
            return false;
        }
        return compositor != null ? compositor.readFrameAt(us, data) : false;
    }

    protected final void waitForCompositor() {
        int i = 0;
        // Polls at most 100 times at 10 ms, so about one second. It stops early once the
        // compositor is prepared or the asset is released.
        while (!isReleased() && i < 100 && compositor != null && !compositor.isPrepared()) {
            ByteArrayUtils.sleep(10);
            i++;
        }
    }

    protected final String getAudioPath() {
        return this.audioPath;
    }

    protected final String getColorPath() {
        return this.colorPath;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    @Override
    public synchronized void release() {
        // The flag makes release run once; finalize() calls it again. The compositor goes under
        // both monitors the reads hold.
        if (released.get()) {
            return;
        }
        super.release();
        synchronized (lock) {
            if (compositor != null) {
                compositor.release();
                compositor = null;
            }
        }
        released.set(true);
        LSOLog.d("LSOMVAsset release...");
    }
}
