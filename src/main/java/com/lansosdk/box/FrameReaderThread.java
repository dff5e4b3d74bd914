/*
 * Runs a decoder on its own thread that reads frames from one or two files into a pixel array and
 * pushes them into a FrameRingBuffer. readFrame, on the caller's thread, polls that buffer and
 * copies frames out. start launches the worker and blocks until it has opened the decoders and run
 * three decode steps. stop clears running and blocks until the worker has closed the decoders, and
 * only then drops the queue. A lock and the signaled flag carry both handshakes.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.reader.PixelFrameReader;

import java.nio.IntBuffer;

/**
 * 在后台线程中解码视频帧，并通过帧队列提供给读取方。
 * 生产者-消费者模式，启动与停止时通过锁等待工作线程的信号。
 */
public final class FrameReaderThread implements Runnable {
    private volatile boolean running;
    private long primaryHandle;
    private long secondaryHandle;
    boolean endOfStream;
    private boolean started;
    private long timestamp;
    private FrameRingBuffer frameQueue;
    private String inputPath;
    private String secondaryPath;
    private final Object lock;
    private volatile boolean signaled;
    private int[] pixelBuffer;
    /**
     * 0 before run, 1 while decoding, and 2 once the decoder has reported end of stream.
     */
    private int state;

    public FrameReaderThread(String path1, String path2, int width, int height) {
        super();
        started = false;
        timestamp = 0L;
        lock = new Object();
        signaled = false;
        inputPath = path1;
        secondaryPath = path2;
        state = 0;
        int resolution = width * height;
        // Frames of 921600 pixels or more get 3 queue slots and smaller ones get 5. At 1280x720
        // the buffer holds 3,686,400 ints, four per pixel.
        int queueSize = (resolution >= 921600) ? 3 : 5;
        int bufferSize = resolution << 2;
        pixelBuffer = new int[bufferSize];
        frameQueue = new FrameRingBuffer(bufferSize, queueSize);
    }

    // 等待工作线程发出信号
    private boolean awaitSignal() {
        // Waits for the worker's signal unless it came already, and consumes it.
        synchronized (lock) {
            try {
                while (!signaled) lock.wait();
            } catch (InterruptedException e) {
                // 忽略中断
            }
            // Clearing the flag consumes the signal, so the next wait, in stop, blocks for the
            // worker's final notify. An interrupt ends the wait early.
            signaled = false;
        }
        return true;
    }


    // 执行单次解码和帧处理操作
    private void decodeStep() {
        // When the queue is full the worker sleeps 1 ms instead of decoding, so decoding runs
        // ahead of the reader only by the queue depth.
        if (frameQueue.canWrite()) {
            long ptsUs = PixelFrameReader.readFrame(primaryHandle, secondaryHandle, pixelBuffer);
            boolean eos = LayerShader.isDecoderEnd(primaryHandle);
            if (eos) {
                // End of stream is queued as a marked frame with timestamp -1 so the reader sees
                // it in order. Any other frame with a negative timestamp is dropped.
                frameQueue.put(pixelBuffer, -1L, true);
                state = 2;
            } else if (ptsUs >= 0L) {
                frameQueue.put(pixelBuffer, ptsUs, false);
            }
        } else {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean start() {
        if (!running) {
            Thread worker = new Thread(this);
            worker.start();
            // Returns the worker's started flag, which it sets before signalling. A second start
            // while running returns at once.
            awaitSignal();
        }
        return started;
    }

    public final boolean readFrame(IntBuffer buffer) {
        if (endOfStream || buffer == null) {
            return false;
        }
        while (!frameQueue.canRead()) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (state == 2 && endOfStream) {
                break;
            }
        }
        if (frameQueue.canRead()) {
            FrameData frame = frameQueue.peek();
            timestamp = frame.timestamp;
            // Once the end marker is read, endOfStream makes later calls return false at once.
            endOfStream = frame.endOfStream;
            // Copies into the IntBuffer's backing array, so the buffer must be array-backed and
            // large enough for the whole frame.
            ByteArrayUtils.copyPixels(frame.pixels, 0, buffer.array(), 0, frame.pixels.length);
            frameQueue.releaseFrame();
        }
        return true;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void stop() {
        if (started) {
            // Clearing running ends the worker loop. Waiting for its signal ensures the decoders
            // are closed before the queue is cleared below.
            running = false;
            awaitSignal();
        }
        if (frameQueue != null) {
            frameQueue.clear();
            frameQueue = null;
        }
    }

    @Override
    public final void run() {
        // 初始化解码器
        primaryHandle = LayerShader.openDecoder(inputPath);
        if (secondaryPath != null) {
            secondaryHandle = LayerShader.openDecoder(secondaryPath);
        }
        started = true;
        running = true;
        state = 1;

        // 预先解码几帧
        for (int i = 0; i < 3; i++) {
            decodeStep();
        }

        // 通知主线程初始化基本完成
        synchronized (lock) {
            // This first notify releases the caller blocked in start.
            signaled = true;
            lock.notify();
        }

        // 主循环：持续解码直到stop
        while (running) {
            decodeStep();
        }

        // 清理资源
        LayerShader.closeDecoder(primaryHandle);
        LayerShader.closeDecoder(secondaryHandle);
        primaryHandle = 0L;
        secondaryHandle = 0L;
        started = false;
        synchronized (lock) {
            signaled = true;
            lock.notify();
        }
    }
}
