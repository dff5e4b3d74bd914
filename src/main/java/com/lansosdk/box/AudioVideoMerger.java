/*
 * Builds one mp4 from two files, without re-encoding: the first track of video whose MIME starts
 * with "video/" and the first track of audio that starts with "audio/". Both tracks are added
 * before the muxer starts, then AudioPathExtractor.copySamples writes all the video's samples,
 * followed by all the audio's.
 */
package com.lansosdk.box;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

/** Muxing of a rendered video with a separately mixed sound. */
final class AudioVideoMerger {
    /** Copies the video track of video and the audio track of audio into out; false on failure. */
    static boolean mergeAudioVideo(String video, String audio, String out) {
        MediaMuxer muxer = null;
        // Index 0 reads the video file and index 1 the audio file; paths, kinds and tracks keep
        // the same order.
        MediaExtractor[] sources = {new MediaExtractor(), new MediaExtractor()};
        try {
            muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[2];
            String[] paths = {video, audio};
            String[] kinds = {"video/", "audio/"};
            for (int s = 0; s < 2; s++) {
                sources[s].setDataSource(paths[s]);
                tracks[s] = -1;
                // The search stops at the first match, because tracks[s] is then no longer -1.
                for (int i = 0; i < sources[s].getTrackCount() && tracks[s] < 0; i++) {
                    MediaFormat format = sources[s].getTrackFormat(i);
                    if (format.getString(MediaFormat.KEY_MIME).startsWith(kinds[s])) {
                        sources[s].selectTrack(i);
                        tracks[s] = muxer.addTrack(format);
                    }
                }
                // A missing track ends the merge before start, so no samples are written; finally
                // still releases both extractors and the muxer.
                if (tracks[s] < 0) {
                    return false;
                }
            }
            // MediaMuxer takes no new tracks once started, which is why both searches run first.
            muxer.start();
            for (int s = 0; s < 2; s++) {
                // 1 << 20 gives each copy a 1 MiB sample buffer.
                AudioPathExtractor.copySamples(sources[s], muxer, tracks[s], 1 << 20);
            }
            muxer.stop();
            return true;
        } catch (Exception e) {
            LSOLog.e("mergeAudioVideo failed: " + video + " + " + audio, e);
            return false;
        } finally {
            for (MediaExtractor source : sources) {
                source.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
    }
}
