package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;

/** Splits a track out of a media file, without re-encoding, into a new mp4 container. */
public class AudioPathExtractor {
    /** @return a new .m4a holding only the file's audio track, or null when it has none. */
    public String extractAudio(String videoPath) {
        return copyTrack(videoPath, "audio/", ".m4a");
    }

    /** @return a fresh .m4a copy of an audio file's track (so the player and the source never share a file), or null. */
    public String convertAudio(String audioPath) {
        return copyTrack(audioPath, "audio/", ".m4a");
    }

    /**
     * Copies the first track whose MIME starts with mimePrefix into a new temporary file.
     *
     * @return its path, or null when there is no such track or the copy fails.
     */
    public static String copyTrack(String srcPath, String mimePrefix, String suffix) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        File dst = null;
        try {
            extractor.setDataSource(srcPath);
            int track = -1;
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(mimePrefix)) {
                    track = i;
                }
            }
            if (track < 0) {
                return null;
            }
            extractor.selectTrack(track);
            dst = File.createTempFile("track", suffix);
            muxer = new MediaMuxer(dst.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
            }
            int outTrack = muxer.addTrack(format);
            muxer.start();
            copySamples(extractor, muxer, outTrack, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1 << 20));
            muxer.stop();
            return dst.getPath();
        } catch (Exception e) {
            LSOLog.e("copy track of " + srcPath + " failed", e);
            if (dst != null) {
                dst.delete();
            }
            return null;
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /** Copies the extractor's selected track, from where it stands, to the muxer's track. */
    static void copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, int bufferSize) {
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int size;
        while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
            info.set(0, size, extractor.getSampleTime(),
                    (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, buffer, info);
            buffer.clear();
            extractor.advance();
        }
    }
}
