/*
 * Buffers a stream of raw frames so they can be read back by timestamp while recording goes on.
 * writeFrame, on the producer side, keeps the first frame as a header and pushes frames into a
 * FrameQueue. run, on a worker thread, drains that queue: the first 10 frames stay in memory and
 * the rest go to temporary files, each recorded as a Slice of path, pts and base index. The
 * readers (readFrame, hasFrameAt, isFinishedAt, getBitmap) see that state under listLock. stop
 * lets the worker drain the queue before it exits, while finish ends it and has the files deleted.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.lansosdk.LanSongAe.yuv.YuvConverter;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FrameBufferWriter implements Runnable {
    private FrameQueue queue;
    /**
     * Counts bytes in the current slice file only; it is reset to 0 when a new file begins.
     */
    private long bytesWritten;
    private int width;
    private int height;
    private int frameSize;
    private int rotation=0;

    private AtomicBoolean active = new AtomicBoolean(false);
    private final Object lock = new Object();
    private volatile boolean finished = false;

    private String currentSlicePath;
    /**
     * Index in slices of the first frame written to the current file. Stored as each Slice's
     * baseIndex, it turns a global index into a position within that file.
     */
    private int sliceIndex;
    private byte[] header;
    private StreamWriter currentSlice;

    private Object listLock = new Object();
    private ArrayList<Frame> cachedFrames = new ArrayList<Frame>();
    private long lastFrameTime;
    /**
     * Number of cachedFrames filled so far; once it reaches 10, every later frame goes to a file.
     */
    private int writeIndex;

    /**
     * pts of the newest frame written to a file, -1 until the first one. readFrame serves no time
     * beyond it, so cached frames become readable only once the 11th frame has reached a file.
     */
    private long lastTimestamp = -1;
    ArrayList<Slice> slices = new ArrayList<Slice>();
    private AtomicBoolean stopRequested = new AtomicBoolean(false);

    private AtomicBoolean finishedWriting = new AtomicBoolean(false);

    private AtomicBoolean endRequested = new AtomicBoolean(false);
    private AtomicBoolean hasHeader = new AtomicBoolean(false);


    public FrameBufferWriter(int w, int h, int rotation) {
        width = w;
        height = h;
        // The frame holds 1.5 bytes per pixel, the layout YuvConverter reads in getBitmap. For
        // example, 1280×720 gives 1,382,400 bytes, used for the queue slots, the header and each
        // cached frame.
        frameSize = w * h * 3 / 2;
        this.rotation=rotation;

        queue = new FrameQueue(frameSize, 10);
        header = ByteArrayUtils.allocate(frameSize);

        for (int i = 0; i < 10; i++) {
            cachedFrames.add(new Frame(i, new byte[frameSize]));
        }
        currentSlicePath = FileUtils2.createTempPath();
        currentSlice = new StreamWriter(currentSlicePath);
    }

    /**
     * Polls in 5 ms steps until writeFrame has stored the header or run has ended, then copies
     * target.length bytes of the header.
     */
    private void copyHeader(byte[] target) {
        while (!hasHeader.get() && active.get()) {
            ByteArrayUtils.sleep(5);
        }
        ByteArrayUtils.copy(header, 0, target, 0, target.length);
    }

    private void scheduleCleanup() {
        TaskExecutor.getInstance().execute(new CleanupTask(this));
    }

    /**
     * Each frame is peeked, copied out under listLock and then released. Because of the lock,
     * readers see cachedFrames, slices and the timestamps change together.
     */
    private void processQueue() throws Exception {
        while (!endRequested.get()) {
            if (queue.canRead()) {
                Frame frame = queue.peekFrame();

                synchronized (listLock) {
                    // 前10帧缓存在内存中, 之后的帧写入分片文件.
                    if (writeIndex < cachedFrames.size()) {
                        Frame f = cachedFrames.get(writeIndex);

                        ByteArrayUtils.copy(frame.data, 0, f.data, 0, frameSize);
                        f.timestamp = frame.timestamp;
                        lastFrameTime = frame.timestamp;
                        writeIndex++;

                    } else {

                        // 当前分片超过500M时, 新建一个分片文件.
                        if (bytesWritten > 1024 * 1024 * 500) {
                            // The limit is 524,288,000 bytes and is checked before each write, so
                            // a file ends one frame past it. At 1,382,400 bytes per frame, that is
                            // 380 frames per file.
                            currentSlice.close();
                            currentSlicePath = FileUtils2.createTempPath();
                            currentSlice = new StreamWriter(currentSlicePath);
                            bytesWritten = 0;
                            // The new file starts at the next global index, e.g. 380 after a first
                            // file of 380 frames, so its first frame sits at position 0.
                            sliceIndex = slices.size();

                        }

                        lastTimestamp = frame.timestamp;

                        currentSlice.write(frame.data);

                        Slice aNewSlice = new Slice(currentSlicePath, frame.timestamp, sliceIndex);

                        bytesWritten = bytesWritten + frame.data.length;

                        slices.add(aNewSlice);
                    }
                }
                queue.releaseFrame();
            } else {
                // An empty queue ends the loop only after stop, so frames already queued are still
                // written.
                if (stopRequested.get())
                    break;
                ByteArrayUtils.sleep(2);
            }
        }
        if (stopRequested.get() && queue != null) {
            queue.clear();
            queue = null;
        }
        // Cleanup is scheduled here when finish arrived before the loop ended. If finish comes
        // after finishedWriting is set, finish schedules cleanup itself.
        if (endRequested.get()) {
            scheduleCleanup();
        }
        finishedWriting.set(true);

        if (currentSlice != null) {
            currentSlice.close();
            currentSlice = null;
        }

        synchronized (lock) {
            finished = true;
            lock.notify();
        }
    }

    /**
     * Copies the frame for time into target. frameIndex is the last frame with pts ≤ time:
     * with cached pts 0, 33, 66 and time 40 it is 1. Returns
     * lastFrameIndex unchanged after finish, for times past the last frame written to file, or
     * when the index matches the previous call. The file branch returns the position within its
     * file.
     */
    public synchronized int readFrame(byte[] target, long time, int lastFrameIndex) {
        int frameIndex;

        if (endRequested.get())
            return lastFrameIndex;

        if (time <= lastTimestamp) {

            synchronized (listLock) {
                // Times up to the newest cached pts search cachedFrames; later times search
                // slices, whose indices count file frames only.
                if (time <= lastFrameTime) {
                    frameIndex = -1;

                    for (int i = 0; i < cachedFrames.size(); i++) {
                        if (cachedFrames.get(i).timestamp <= time) {
                            frameIndex++;
                        } else
                            break;
                    }

                    if (lastFrameIndex == frameIndex)
                        return lastFrameIndex;

                    if (frameIndex >= 0 && frameIndex < cachedFrames.size() && frameIndex < writeIndex) {
                        Frame curFrame = cachedFrames.get(frameIndex);
                        ByteArrayUtils.copy(curFrame.data, 0, target, 0, target.length);
                        return frameIndex;
                    }
                } else {

                    frameIndex = -1;

                    for (int i = 0; i < slices.size(); i++) {
                        if (slices.get(i).pts <= time) {
                            frameIndex++;
                        } else
                            break;
                    }

                    if (lastFrameIndex == frameIndex)
                        return lastFrameIndex;

                    if (frameIndex >= 0 && frameIndex < slices.size()) {
                        Slice curSlice = slices.get(frameIndex);

                        // Example: global index 385 in a file whose baseIndex is 380 reads frame 5
                        // of that file.
                        int framePosition = frameIndex - curSlice.baseIndex;

                        ByteArrayUtils.readFromFile(curSlice.path, target, framePosition, width, height);
                        return framePosition;
                    }
                }

                // When no frame matched, such as a time before the first pts, target receives the
                // header frame and lastFrameIndex is still returned.
                copyHeader(target);
            }
        }

        return lastFrameIndex;
    }

    public synchronized void readHeader(byte[] input) {
        ByteArrayUtils.copy(header, 0, input, 0, input.length);
    }

    /**
     * Blocks in 10 ms steps while the queue is full. After finish, a frame that meets a full queue
     * is dropped.
     */
    public void writeFrame(byte[] input, long presentationTimeUs) {
        if (!hasHeader.get()) {
            ByteArrayUtils.copy(input, 0, header, 0, header.length);
            hasHeader.set(true);
        }

        while (!queue.canWrite() && !endRequested.get()) {
            ByteArrayUtils.sleep(10);
        }

        if (queue.canWrite()) {
            queue.putFrameWithFlag(input, presentationTimeUs, 0);
        }
    }

    public synchronized boolean hasHeader() {
        return hasHeader.get();
    }

    public synchronized boolean hasFrameAt(long pts) {
        if (endRequested.get())
            return false;

        boolean ret = false;
        synchronized (listLock) {
            if (pts <= lastTimestamp) {
                ret = true;
            }
        }

        return ret;
    }

    private Bitmap cachedBitmap = null;


    /**
     * Builds a bitmap from the header frame once and reuses it until it is recycled. It waits for
     * the header as copyHeader does and returns null if run ends with no header.
     */
    public Bitmap getBitmap(){
        if(cachedBitmap!=null && !cachedBitmap.isRecycled()){
            return cachedBitmap;
        }else {
            while (!hasHeader.get() && active.get()) {
                ByteArrayUtils.sleep(5);
            }

            if (hasHeader.get()) {

                byte[] argb = new byte[width*height*4];
                YuvConverter.toArgb(header, width,
                        argb, (width*4), width, height);

                Bitmap tmpBitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                ByteArrayUtils.copyToBitmap(argb, tmpBitmap);

                // Only positive angles rotate the bitmap: 90 turns a w×h bitmap into h×w, and the
                // unrotated copy is recycled.
                if (rotation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    cachedBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), matrix, true);

                    tmpBitmap.recycle();
                } else {
                    cachedBitmap = tmpBitmap;
                }
                return cachedBitmap;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns true only after the worker has exited and time lies past the newest file frame.
     */
    public synchronized boolean isFinishedAt(long time) {
        boolean ret = false;
        if (finishedWriting.get()) {
            if (time > lastTimestamp)
                ret = true;
        }

        return ret;
    }

    public void stop() {
        stopRequested.set(true);
    }


    /**
     * When the worker has already finished, its cleanup check is behind it, so cleanup is
     * scheduled here instead.
     */
    public void finish() {
        if(finishedWriting.get()){
            scheduleCleanup();
        }
        endRequested.set(true);
    }

    @Override
    public void run() {
        // active spans processQueue, even when it throws, so waiters in copyHeader and getBitmap
        // stop polling once it ends.
        active.set(true);
        try {
            processQueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        active.set(false);
    }
}
