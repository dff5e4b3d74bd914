package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes NV12 frames to H.264 and muxes them into an mp4, with audio tracks copied in as they
 * are. The muxer starts when the encoder gives its format, so audio tracks are added before the
 * first frame and written after finish(). Set up on an EglCore instead, it takes what is drawn on
 * its offscreen surface, read back at each encodeFrame(ptsUs).
 */
final class VideoEncoder {
    private static final long TIMEOUT_US = 10000;

    private MediaCodec codec;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int videoTrack = -1;
    private boolean muxing = false;
    private EglCore eglCore;
    private EGLSurface eglSurface;
    private ByteBuffer pixels;
    private byte[] frame;
    private int width, height;
    private int errorCode = 0;
    private long lastPtsUs;

    VideoEncoder() {
    }

    VideoEncoder(String path, int width, int height, int bitRate, int frameRate) throws IOException {
        open(path, width, height, bitRate, frameRate);
    }

    void prepare() {
        errorCode = 0;
    }

    /** The encoder and an offscreen surface of the size on the core; error -2 if they can't be made. */
    void setup(EglCore core, int width, int height, int bitRate, int frameRate, String path) {
        try {
            this.width = width;
            this.height = height;
            eglCore = core;
            eglSurface = core.createOffscreenSurface(width, height);
            pixels = ByteBuffer.allocateDirect(width * height * 4);
            frame = new byte[width * height * 3 / 2];
            open(path, width, height, bitRate, frameRate);
        } catch (Exception e) {
            LSOLog.e("VideoEncoder setup error", e);
            errorCode = -2;
        }
    }

    void start() {
    }

    void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /** Reads back what was drawn and encodes it at ptsUs. */
    void encodeFrame(long ptsUs) {
        try {
            pixels.clear();
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            toNv12(pixels, frame, width, height);
            encodeFrame(frame, ptsUs);
        } catch (Exception e) {
            LSOLog.e("VideoEncoder encode error", e);
            errorCode = -2;
        }
    }

    /** The time of the last frame encoded. */
    long getDurationUs() {
        return lastPtsUs;
    }

    int getErrorCode() {
        return errorCode;
    }

    void stop() {
        try {
            finish();
        } catch (Exception e) {
            LSOLog.e("VideoEncoder stop error", e);
            errorCode = -2;
        }
    }

    /** RGBA rows, bottom row first as GL reads them, to NV12 with the top row first. */
    static void toNv12(ByteBuffer pixels, byte[] frame, int width, int height) {
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            int row = (height - 1 - y) * width * 4;
            for (int x = 0; x < width; x++) {
                int p = row + x * 4;
                int r = pixels.get(p) & 0xff, g = pixels.get(p + 1) & 0xff, b = pixels.get(p + 2) & 0xff;
                frame[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = uv + (y / 2) * width + x;
                    frame[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    frame[i + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    private void open(String path, int width, int height, int bitRate, int frameRate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    int addAudioTrack(MediaFormat format) {
        return muxer.addTrack(format);
    }

    /** An AAC encoder of 44.1 kHz stereo PCM into a track of this file; add it before the first frame. */
    AacEncoderSink addAacTrack() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        // AudioSpecificConfig: AAC LC, 44.1 kHz, two channels.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));
        return new AacEncoderSink(muxer, muxer.addTrack(format));
    }

    /** True once the first frame has started the muxer, so that audio can be written. */
    boolean isMuxing() {
        return muxing;
    }

    void encodeFrame(byte[] nv12, long ptsUs) {
        lastPtsUs = ptsUs;
        queue(nv12, ptsUs, 0);
        drain(false);
    }

    /** Ends the video stream; true when the muxer has started and the file can take audio. */
    boolean finish() {
        queue(null, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        return muxing;
    }

    void writeAudio(int track, ByteBuffer data, MediaCodec.BufferInfo sample) {
        muxer.writeSampleData(track, data, sample);
    }

    void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            if (muxing) {
                muxer.stop();
            }
            muxer.release();
            codec = null;
        }
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
    }

    private void queue(byte[] frame, long ptsUs, int flags) {
        int index;
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(false);
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        if (frame != null) {
            input.put(frame);
        }
        codec.queueInputBuffer(index, 0, frame == null ? 0 : frame.length, ptsUs, flags);
    }

    private void drain(boolean untilEnd) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                videoTrack = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxing = true;
            } else if (index >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                if (info.size > 0 && muxing) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    output.position(info.offset).limit(info.offset + info.size);
                    muxer.writeSampleData(videoTrack, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!untilEnd) {
                return;
            }
        }
    }
}
