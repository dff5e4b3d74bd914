/*
 * Opens a GIF as an asset. A decoder supplies its size and frame rate, ByteArrayUtils supplies its
 * duration, and a started GifFrameReader supplies frames by time. The resource constructor first
 * copies the raw resource to a file, and release() or finalize deletes that copy.
 */
package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.LanSongAe.utils.ResourceUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * gif的资源.
 */
public class LSOGifAsset extends LSOAsset {

    private int width, height;
    private long frameDurationUs;
    private long durationUs;
    private GifFrameReader frameReader;
    private AtomicBoolean released = new AtomicBoolean(false);
    private String resourcePath;

    private AudioFileSource decoder;
    protected String videoPath;


    public LSOGifAsset(Context context, int rawId) throws Exception {
        // resourcePath is set only here, so only the copied file is deleted by release and
        // finalize.
        this.videoPath = this.resourcePath = ResourceUtils.copyRawToFile(context, rawId);
        if (!prepareDecoder(resourcePath)) {
            throw new Exception("this Gif asset is error. resId is :" + rawId);
        }
    }

    public LSOGifAsset(String gifPath) throws Exception {
        this.videoPath = gifPath;
        if (!prepareDecoder(gifPath)) {
            throw new Exception("this Gif asset is error. videoPath is :" + gifPath);
        }
    }

    private boolean prepareDecoder(String path) {
        decoder = new AudioFileSource(path);
        if (decoder.prepare()) {
            width = decoder.getWidth();
            height = decoder.getHeight();
            // Frame duration in microseconds comes from the frame rate, for example 25 fps gives
            // 40,000.
            frameDurationUs = (long) (1000000 / decoder.vFrameRate);
            durationUs = ByteArrayUtils.getGifDurationUs(path);
            frameReader = new GifFrameReader(path, width, height, frameDurationUs);
            frameReader.start();
            return true;
        }
        return false;
    }

    protected final synchronized boolean readFrame(long us, byte[] data) {

        // Wraps the time into the reader's length so playback loops, for example length 2,000,000
        // and us 4,500,000 give 500,000. A time equal to the length is kept as is.
        while (us > frameReader.getDurationUs()) {
            us -= frameReader.getDurationUs();
        }
        return frameReader.readFrame(data, us);
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
        FileUtils2.deleteFile(resourcePath);
    }

    public long getDurationUs() {
        return durationUs;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public synchronized void release() {
        // The flag keeps the release and the file deletion to a single run.
        if (released.get()) {
            return;
        }
        super.release();
        if (frameReader != null) {
            frameReader.release();
            frameReader = null;
        }
        released.set(true);
        FileUtils2.deleteFile(resourcePath);
    }
}
