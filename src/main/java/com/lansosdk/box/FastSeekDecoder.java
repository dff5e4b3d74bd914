/*
 * Opens the first video track with MediaExtractor and a MediaCodec decoder that has no output
 * surface. decodeFrame either seeks and flushes, or keeps going, and then pulls output buffers
 * until one holds a frame. The frame is copied into a reusable I420 buffer, converted from NV12
 * when the codec reports semi-planar output, and written to the caller as RGBA or raw I420. end
 * and lastPts carry state between calls. After a failed open, or after release(), codec is null:
 * isReady() is false and decodeFrame returns -1.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.lansosdk.LanSongAe.yuv.YuvConverter;

import java.nio.ByteBuffer;

/**
 * Decodes a file's video track with MediaCodec into byte buffers, frame by frame, with seeking.
 * A frame goes to the caller's array as RGBA when it holds width*height*4 bytes, else as I420
 * (width*height*3/2 bytes).
 */
public class FastSeekDecoder {
    private MediaExtractor extractor;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int width;
    private int height;
    /**
     * Assumed planar until the codec's output format reports another color format.
     */
    private int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    private boolean inputDone;
    private boolean end;
    /**
     * Stays -1 until a frame with data has been decoded. At the end it is the time returned again.
     */
    private long lastPts = -1;
    private byte[] yuv;

    public FastSeekDecoder(String path) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    codec.start();
                    // One 4:2:0 frame at the track's size, reused for every frame.
                    yuv = new byte[width * height * 3 / 2];
                    return;
                }
            }
            LSOLog.e("FastSeekDecoder: no video track in " + path);
        } catch (Exception e) {
            LSOLog.e("FastSeekDecoder open error " + path, e);
            // Frees whatever did open, leaving codec null.
            release();
        }
    }

    public boolean isReady() {
        return codec != null;
    }

    public boolean isEnd() {
        return end;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * With seekUs >= 0, seeks to the sync frame at or before it and decodes that frame (callers
     * walk on to their target with -1); with -1, decodes the next frame. Returns the frame's time
     * in us; at the end the last time, with isEnd() true.
     */
    public long decodeFrame(long seekUs, byte[] dst) {
        if (codec == null) return -1;
        if (seekUs >= 0) {
            // The flush drops frames still in the codec, and the flags reset so feeding and output
            // start again from the sync frame.
            extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            inputDone = false;
            end = false;
        }
        return nextFrame(dst);
    }

    private long nextFrame(byte[] dst) {
        // At most 1000 rounds, each waiting up to 10000 us for output, so a stalled codec ends the
        // call after about ten seconds with end set.
        for (int tries = 0; !end && tries < 1000; tries++) {
            if (!inputDone) {
                // Once queueSample returns true, no more samples are fed until the next seek
                // clears inputDone.
                inputDone = VideoDecoder.queueSample(codec, extractor);
            }
            int out = codec.dequeueOutputBuffer(info, 10000);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                    colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                }
            } else if (out >= 0) {
                boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (info.size > 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    buffer.position(info.offset);
                    buffer.get(yuv, 0, Math.min(info.size, yuv.length));
                    // Turns NV12 into I420 in place, so both branches below read I420.
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        YuvConverter.nv12ToI420(yuv, width, height);
                    }
                    // The caller's array length picks the format. For 640x360, an array of 921600
                    // bytes or more gets RGBA, while one of 345600 bytes gets the I420 bytes
                    // copied.
                    if (dst.length >= width * height * 4) {
                        YuvConverter.toArgb(yuv, width, dst, width * 4, width, height);
                    } else {
                        System.arraycopy(yuv, 0, dst, 0, Math.min(dst.length, yuv.length));
                    }
                    lastPts = info.presentationTimeUs;
                }
                codec.releaseOutputBuffer(out, false);
                end = eos;
                // A buffer with no data, such as a bare end-of-stream, is released without
                // returning. With end now true, the loop stops and returns the last time.
                if (info.size > 0) return lastPts;
            }
        }
        end = true;
        return lastPts;
    }

    /**
     * Nulls both objects, so a repeated call does nothing and isReady() becomes false.
     */
    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
