package com.lansosdk.box;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a video on a worker thread into RGBA frames of w x h, at its frame rate, kept in one file
 * of the cache folder, and reads them back by index. Frame times run on across loops: each time
 * the end is reached the next frames count from the end of the last pass.
 */
public class VideoFrameCache {
    private final String video;
    private final File file;
    private final int width, height;
    private final List<Long> times = new ArrayList<>();
    private RandomAccessFile data;
    private Thread worker;
    private volatile boolean done, stop;
    private int next, loops;
    private long passUs;

    public VideoFrameCache(String video, String cacheFolder, int width, int height) {
        this.video = video;
        this.width = width;
        this.height = height;
        new File(cacheFolder).mkdirs();
        file = new File(cacheFolder, new File(video).getName() + "_" + width + "x" + height + ".rgba");
    }

    public void startCaching() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                cache();
            }
        }, "VideoFrameCache");
        worker.start();
    }

    private void cache() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AudioFileSource info = new AudioFileSource(video);
            info.prepare();
            long step = (long) (1000000 / (info.vFrameRate > 0 ? info.vFrameRate : 25));
            long durationUs = (long) (info.vDuration * 1000000);
            retriever.setDataSource(video);
            synchronized (this) {
                data = new RandomAccessFile(file, "rw");
            }
            ByteBuffer rgba = ByteBuffer.allocate(width * height * 4);
            for (long t = 0; t < durationUs && !stop; t += step) {
                Bitmap frame = retriever.getFrameAtTime(t, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) {
                    continue;
                }
                Bitmap sized = Bitmap.createScaledBitmap(frame, width, height, true);
                rgba.clear();
                sized.copyPixelsToBuffer(rgba);
                synchronized (this) {
                    data.seek((long) times.size() * rgba.capacity());
                    data.write(rgba.array());
                    times.add(t);
                    passUs = t + step;
                    notifyAll();
                }
            }
        } catch (Exception e) {
            LSOLog.e("VideoFrameCache: can't decode " + video, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }
    }

    /** Waits until frame index is cached or the video has no more; true when it has none. */
    public synchronized boolean isEndOfFrames(int index) {
        while (!done && index >= times.size()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return true;
            }
        }
        if (index >= times.size()) {
            next = 0;
            loops++;
            return true;
        }
        next = index;
        return false;
    }

    /** The time of the frame that the last isEndOfFrames asked about (the first one after an end). */
    public synchronized long getFrameTimeUs() {
        return times.isEmpty() ? 0 : loops * passUs + times.get(next);
    }

    public synchronized void readFrame(int index, byte[] rgba) {
        try {
            data.seek((long) index * rgba.length);
            data.readFully(rgba);
        } catch (Exception e) {
            LSOLog.e("VideoFrameCache: can't read frame " + index, e);
        }
    }

    public void release() {
        stop = true;
        try {
            if (worker != null) {
                worker.join();
            }
            synchronized (this) {
                if (data != null) {
                    data.close();
                }
            }
        } catch (Exception ignored) {
        }
        file.delete();
    }
}
