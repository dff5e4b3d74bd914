/*
 * run() pulls frames in order from a FastSeekDecoder until the decoder ends or release() is
 * called. It rotates each I420 frame as set and appends it with its timestamp to a
 * FrameSliceWriter. Other threads call readFrame, getDurationUs and drainBitmaps. The append,
 * durationUs, hasFrame and the bitmap list all change together under the object's lock, which
 * those readers share. ended turns true only after the loop exits and the decoder is released.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.LanSongAe.yuv.YuvConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a whole video on its own thread into I420 slice files (FrameSliceWriter), so frames can
 * then be read back by time. A bitmap of the frame at each whole second is kept for drainBitmaps.
 */
public class SoftwareSliceEncoder implements Runnable {
    private final String videoPath;
    protected final int width;
    protected final int height;
    private final int rotation;
    private final long totalUs;
    private final FrameSliceWriter slices;
    private ProgressListener listener;
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private volatile boolean hasFrame;
    private volatile boolean ended;
    private volatile boolean released;
    private long durationUs;

    public SoftwareSliceEncoder(LSOVideoAsset asset, String path) {
        this(path, asset.mediaInfo, 0);
    }

    /** Frames are stored turned clockwise by rotation degrees. */
    SoftwareSliceEncoder(String path, AudioFileSource info, int rotation) {
        videoPath = path;
        this.rotation = rotation;
        // At 90 or 270 degrees the stored frame is turned on its side, so its width and height are
        // swapped: 1920x1080 at 90 is stored as 1080x1920.
        boolean swap = rotation == 90 || rotation == 270;
        width = swap ? info.vHeight : info.vWidth;
        height = swap ? info.vWidth : info.vHeight;
        totalUs = info.getDurationUs();
        slices = new FrameSliceWriter(width, height);
    }

    public void start() throws Exception {
        new Thread(this, "slice-decoder").start();
    }

    public void setProgressListener(ProgressListener l) {
        listener = l;
    }

    @Override
    public void run() {
        FastSeekDecoder decoder = new FastSeekDecoder(videoPath);
        int w = decoder.getWidth(), h = decoder.getHeight();
        // I420 uses w*h luma bytes plus two quarter-size chroma planes, which is 1.5 bytes per
        // pixel; 1280x720 gives 1,382,400 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // With no rotation the decoded buffer is appended as it is; otherwise each rotate call
        // writes into a second buffer of the same size.
        byte[] turned = rotation == 0 ? frame : new byte[frame.length];
        long nextBitmapUs = 0;
        while (decoder.isReady() && !released) {
            long pts = decoder.decodeFrame(-1, frame);
            // isEnd is checked after decoding, so the result of the call that reports the end is
            // not stored.
            if (decoder.isEnd()) break;
            if (rotation == 90) YuvConverter.rotate90(frame, turned, w, h);
            else if (rotation == 180) YuvConverter.rotate180(frame, turned, w, h);
            else if (rotation == 270) YuvConverter.rotate270(frame, turned, w, h);
            synchronized (this) {
                slices.appendFrame(turned, pts);
                durationUs = pts;
                hasFrame = true;
                // With frames 33,333 us apart, the frame at 0 makes a bitmap and nextBitmapUs
                // moves to 1,000,000. The next bitmap then comes from the first frame at or past
                // one second.
                if (pts >= nextBitmapUs) {
                    byte[] rgba = new byte[width * height * 4];
                    YuvConverter.toArgb(turned, width, rgba, width * 4, width, height);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    ByteArrayUtils.copyToBitmap(rgba, bitmap);
                    bitmaps.add(bitmap);
                    nextBitmapUs += 1000000;
                }
            }
            // Progress is pts as a share of the source's duration, capped at 100. With totalUs of
            // 10,000,000, a frame at 2,500,000 reports 25. The listener is called outside the
            // lock.
            if (listener != null && totalUs > 0) {
                listener.onProgress((int) Math.min(100, pts * 100 / totalUs));
            }
        }
        decoder.release();
        ended = true;
    }

    /** Fills data with the stored frame at or just after timestampUs; false while none is stored. */
    public synchronized boolean readFrame(byte[] data, long timestampUs) {
        return hasFrame && slices.readFrame(data, timestampUs);
    }

    public boolean hasFrame() {
        return hasFrame;
    }

    public synchronized long getDurationUs() {
        return durationUs;
    }

    public boolean isEndOfStream() {
        return ended;
    }

    /** The bitmaps made since the last call. */
    public synchronized List<Bitmap> drainBitmaps() {
        // A copy is handed out and the list is cleared, so each bitmap is returned by only one
        // call.
        List<Bitmap> out = new ArrayList<>(bitmaps);
        bitmaps.clear();
        return out;
    }

    public void release() {
        // The flag stops run's loop at its next check.
        released = true;
        slices.release();
    }
}
