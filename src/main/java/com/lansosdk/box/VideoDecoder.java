/*
 * Decodes a file's first video track into a given Surface, one frame at a time, with
 * MediaExtractor and MediaCodec. prepare selects the track, reads its duration and configures the
 * decoder on the surface, releasing everything itself on failure. start must follow before
 * decodeFrame, which alternates feeding samples and pulling output until one non-empty buffer is
 * rendered. The inputDone and end flags carry progress between calls, and getCurrentTime reports
 * the last rendered frame's time.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Decodes a file's video track onto a Surface, one frame per decodeFrame(). Times are in ms.
 */
final class VideoDecoder {
    /**
     * Each dequeue waits at most 10 ms, so decodeFrame loops rather than blocking indefinitely.
     */
    private static final long TIMEOUT_US = 10000;

    private final Surface surface;
    private final String path;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private boolean inputDone = false;
    private boolean end = false;
    /**
     * Stays -1 until a frame has been rendered; getCurrentTime passes it on as -1.
     */
    private long currentUs = -1;
    private long durationUs = 0;

    VideoDecoder(Surface surface, String path) {
        this.surface = surface;
        this.path = path;
    }

    boolean prepare() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME starts with video/ is used; if there is none, or
                // on any exception, the method falls through to release and returns false.
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        durationUs = format.getLong(MediaFormat.KEY_DURATION);
                    }
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, surface, null, 0);
                    return true;
                }
            }
        } catch (Exception e) {
            LSOLog.e("VideoDecoder prepare error: " + path, e);
        }
        release();
        return false;
    }

    void start() {
        codec.start();
    }

    boolean isEnd() {
        return end;
    }

    /**
     * Feeds the decoder until it renders one frame to the surface; false at the end of the stream.
     */
    boolean decodeFrame() {
        // Input and output alternate in one loop; input stops once the end-of-stream marker is
        // queued, while output continues until a buffer comes back flagged.
        while (!end) {
            if (!inputDone) {
                inputDone = queueSample(codec, extractor);
            }
            int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out >= 0) {
                // Empty buffers and the end-of-stream buffer are released without rendering; a
                // negative index, such as a timeout or format change, just loops again, so only a
                // rendered buffer returns true.
                boolean render = info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0;
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    end = true;
                }
                codec.releaseOutputBuffer(out, render);
                if (render) {
                    currentUs = info.presentationTimeUs;
                    return true;
                }
            }
        }
        return false;
    }

    /** Hands the decoder the extractor's next sample, or the end of stream; true once that end is queued. */
    static boolean queueSample(MediaCodec codec, MediaExtractor extractor) {
        // A negative index means no input buffer came free within the timeout; false lets
        // decodeFrame try again on its next pass.
        int in = codec.dequeueInputBuffer(TIMEOUT_US);
        if (in < 0) {
            return false;
        }
        ByteBuffer buffer = codec.getInputBuffer(in);
        int size = extractor.readSampleData(buffer, 0);
        // readSampleData returns a negative size when no samples remain, so an empty buffer
        // flagged end of stream is queued once.
        if (size < 0) {
            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
        extractor.advance();
        return false;
    }

    long getCurrentTime() {
        // Integer division truncates, so 33366 us becomes 33 ms.
        return currentUs < 0 ? -1 : currentUs / 1000;
    }

    long getDuration() {
        return durationUs / 1000;
    }

    void release() {
        if (codec != null) {
            try {
                // stop throws IllegalStateException when start was never called, for example after
                // a failed prepare; release still runs.
                codec.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        // The surface came from the caller but is released here as well.
        if (surface != null) {
            surface.release();
        }
    }
}
