package com.lansosdk.box;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Frames kept as files by time in a folder of their own: as given, or with setYuvOutput(true) GL
 * read-backs (RGBA, bottom row first) as NV12, top row first. A time is served by the frame at or
 * before it, once a frame at or after it is written or the cache is finished.
 */
final class FrameFileCache {
    private final int width, height;
    private final TreeMap<Long, String> frames = new TreeMap<>();
    private boolean yuvOutput;
    private byte[] yuv;
    private File folder;
    private volatile boolean finished;

    FrameFileCache(int width, int height, int strideBytes) {
        this.width = strideBytes / 4;
        this.height = height;
    }

    void setYuvOutput(boolean yuv) {
        yuvOutput = yuv;
    }

    void start() {
        folder = new File(FileUtils2.createTempPath());
        folder.mkdirs();
        yuv = new byte[width * height * 3 / 2];
    }

    void putFrame(byte[] data, long ptsUs) {
        if (yuvOutput) {
            VideoEncoder.toNv12(ByteBuffer.wrap(data), yuv, width, height);
        }
        File file = new File(folder, ptsUs + ".frame");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(yuvOutput ? yuv : data);
        } catch (IOException e) {
            LSOLog.e("frame cache write error", e);
            return;
        }
        synchronized (frames) {
            frames.put(ptsUs, file.getPath());
        }
    }

    String getFramePath(long ptsUs) {
        synchronized (frames) {
            Map.Entry<Long, String> frame = frames.floorEntry(ptsUs);
            if (frame == null || (!finished && frames.ceilingKey(ptsUs) == null)) {
                return null;
            }
            return frame.getValue();
        }
    }

    void finish() {
        finished = true;
    }

    void release() {
        synchronized (frames) {
            for (String path : frames.values()) {
                FileUtils2.deleteFile(path);
            }
            frames.clear();
        }
        if (folder != null) {
            folder.delete();
        }
    }
}
