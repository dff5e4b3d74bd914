/*
 * Writes frames straight to temporary files on the calling thread and reads them back by pts.
 * appendFrame writes each frame to the current file and records a Slice of path, pts and base
 * index. A new file begins once the current one passes 500 MB. readFrame uses that list to find a
 * frame's file and its position in it. release closes the open file, and scheduleCleanup deletes
 * the files.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FrameSliceWriter {

    private String path;
    private StreamWriter writer;

    /**
     * Counts bytes in the current file only.
     */
    private long bytesWritten;
    private int width;
    private int height;

    private long lastTimestamp = -1;
    ArrayList<Slice> slices = new ArrayList<Slice>();
    private AtomicBoolean pendingCleanup = new AtomicBoolean(false);
    /**
     * Index in slices of the current file's first frame.
     */
    private int sliceBase;
    private boolean firstSlice = true;


    public FrameSliceWriter(int w, int h) {
        width = w;
        height = h;
        path = FileUtils2.createTempPath();
        writer = new StreamWriter(path);
    }

    public void appendFrame(byte[] frame, long pTS) {

        // Null or empty frames are ignored and leave lastTimestamp unchanged.
        if (frame != null && frame.length > 0) {

            // 当前分片超过500M时, 新建一个分片文件.
            if (bytesWritten > 1024 * 1024 * 500) {
                // A new file begins only after the current one exceeds 524,288,000 bytes, so each
                // file ends up to one frame past that.
                writer.close();
                path = FileUtils2.createTempPath();
                writer = new StreamWriter(path);
                bytesWritten = 0;
                sliceBase = slices.size();

            }

            lastTimestamp = pTS;

            writer.write(frame);

            Slice slice = new Slice(path, pTS, sliceBase);

            bytesWritten = bytesWritten + frame.length;


            slices.add(slice);
        }
    }

    /**
     * Returns true when every slice's file exists, and also for an empty list.
     */
    protected boolean allSlicesReady() {
        for (int i = 0; i < slices.size(); i++) {
            if (!FileUtils2.fileExist(slices.get(i).path)) {
                return false;
            }
        }
        return true;
    }


    public void release() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    /**
     * Reads the last frame for pTS at or past lastTimestamp and the first frame for negative pTS.
     * Otherwise it reads the first frame whose pts is not below pTS: with pts 0, 33, 66 and pTS
     * 40, that is index 2. At least one frame must be appended first, or slices.get throws.
     */
    public synchronized boolean readFrame(byte[] targetFrame, long pTS) {

        if (pTS >= lastTimestamp) {

            Slice curSlice = slices.get(slices.size() - 1);
            final int frameIndex = (slices.size() - 1) - curSlice.baseIndex;

            ByteArrayUtils.readFromFile(curSlice.path, targetFrame, frameIndex, width, height);
            return true;
        } else if (pTS < 0) {

            Slice curSlice = slices.get(0);
            // The first slice always has baseIndex 0, so this reads the first file's first frame.
            final int frameIndex = curSlice.baseIndex;

            ByteArrayUtils.readFromFile(curSlice.path, targetFrame, frameIndex, width, height);
            return true;
        } else {

            int frameIndex = 0;
            for (int i = 0; i < slices.size(); i++) {
                if (slices.get(i).pts < pTS) {
                    frameIndex++;
                } else
                    break;
            }

            if (frameIndex < slices.size()) {
                Slice curSlice = slices.get(frameIndex);
                int framePosition = frameIndex - curSlice.baseIndex;
                ByteArrayUtils.readFromFile(curSlice.path, targetFrame, framePosition, width, height);

                firstSlice = false;
                return true;
            } else {
                LSOLog.e("save ff28  slice is error  2045");
                return false;
            }
        }
    }

    /**
     * Deletes the slice files on the shared executor, once: pendingCleanup is set by the first call.
     */
    public void scheduleCleanup() {
        if (pendingCleanup.compareAndSet(false, true)) {
            TaskExecutor.getInstance().execute(new SliceCleanupTask(this));
        }
    }

}
