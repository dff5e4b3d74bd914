/*
 * Reads decoded video frames from a media file, optionally paired with a second path, through a
 * background FrameReaderThread. prepare must run first: it probes the file with BoxMediaInfo for
 * the frame size, then builds and starts the reader. readFrame, getTimestamp and isEndOfStream
 * hand off to that reader, and return false or 0 until it exists.
 */
package com.lansosdk.box;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * 封装一个FrameReaderThread，从媒体文件中读取视频帧。
 */
public final class BoxVideoSource {
    private FrameReaderThread frameReader;
    private String inputPath;
    private String secondaryPath;
    private BoxMediaInfo mediaInfo;

    public BoxVideoSource(String srcPath1, String srcPath2) {
        super();
        this.inputPath = srcPath1;
        this.secondaryPath = srcPath2;
    }

    /**
     * 初始化并准备媒体源以供读取。
     * 此方法会获取媒体信息并启动帧读取线程。
     *
     * @return 如果准备成功返回true，否则false
     */
    public final boolean prepare() {
        boolean result = false;
        if (inputPath != null) {
            mediaInfo = new BoxMediaInfo(inputPath);
            if (mediaInfo.prepare()) {
                // The probed width and height set the reader's pixel buffer size and queue depth.
                frameReader = new FrameReaderThread(inputPath, secondaryPath,
                        mediaInfo.vWidth, mediaInfo.vHeight);
                result = frameReader.start();
            }
        }
        return result;
    }

    /**
     * 从帧读取线程读取下一帧。
     *
     * @param buffer 用于存储帧数据的IntBuffer
     * @return 如果读取了新帧返回true，否则false
     */
    public final boolean readFrame(IntBuffer buffer) {
        // A null buffer is refused. Otherwise the position is rewound through the Buffer type, so
        // the call also links on runtimes without IntBuffer's covariant position(int).
        if (buffer == null) {
            return false;
        }
        ((Buffer) buffer).position(0);
        if (frameReader != null && frameReader.readFrame(buffer)) {
            return true;
        }
        return false;
    }

    /**
     * 获取上次读取帧的时间戳。
     */
    public final long getTimestamp() {
        if (frameReader != null) {
            return frameReader.getTimestamp();
        }
        return 0L;
    }

    /**
     * 检查是否已经到达文件末尾。
     */
    public final boolean isEndOfStream() {
        if (frameReader != null) {
            return frameReader.endOfStream;
        }
        return false;
    }

    protected final void release() {
        if (frameReader != null) {
            frameReader.stop();
            // Nulling the reader makes a second call, such as the one from finalize, do nothing.
            frameReader = null;
        }
        mediaInfo = null;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        this.release();
    }
}
