package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes NV12 frames to H.264 and muxes them into an mp4, with audio tracks copied in as they
 * are. The muxer starts when the encoder gives its format, so audio tracks are added before the
 * first frame and written after finish().
 */
final class VideoEncoder {
    private static final long TIMEOUT_US = 10000;

    private final MediaCodec codec;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int videoTrack = -1;
    private boolean muxing = false;

    VideoEncoder(String path, int width, int height, int bitRate, int frameRate) throws IOException {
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
        codec.stop();
        codec.release();
        if (muxing) {
            muxer.stop();
        }
        muxer.release();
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
