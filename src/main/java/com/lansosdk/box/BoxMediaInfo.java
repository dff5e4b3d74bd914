package com.lansosdk.box;

import android.media.MediaExtractor;
import android.media.MediaFormat;

/**
 * Probes a media file with MediaExtractor: the first video track's size, rotation, frame rate and
 * duration, and the first audio track's duration. AudioFileSource and the app's MediaInfo are this
 * same probe under their names.
 */
public class BoxMediaInfo {
    public final String filePath;
    /** The coded size of the video track, before rotation. */
    public int vWidth;
    public int vHeight;
    public float vRotateAngle;
    public float vFrameRate;
    /** Seconds. */
    public float vDuration;
    public float aDuration;
    public String vCodecName;
    public String aCodecName;
    private long vDurationUs;
    private long aDurationUs;
    private boolean hasVideo;
    private boolean hasAudio;

    public BoxMediaInfo(String path) {
        filePath = path;
    }

    /**
     * @return false when the file can't be opened or holds neither a video nor an audio track.
     */
    public boolean prepare() {
        if (filePath == null) {
            return false;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                if (mime == null) {
                    continue;
                }
                if (!hasVideo && mime.startsWith("video/")) {
                    hasVideo = true;
                    vCodecName = mime;
                    vWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    vHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    vRotateAngle = format.getInteger(MediaFormat.KEY_ROTATION, 0);
                    vFrameRate = format.getNumber(MediaFormat.KEY_FRAME_RATE, 0).floatValue();
                    vDurationUs = durationUs;
                    vDuration = durationUs / 1000000f;
                } else if (!hasAudio && mime.startsWith("audio/")) {
                    hasAudio = true;
                    aCodecName = mime;
                    aDurationUs = durationUs;
                    aDuration = durationUs / 1000000f;
                }
            }
        } catch (Exception e) {
            LSOLog.e("media file can't be read: " + filePath, e);
        } finally {
            extractor.release();
        }
        return hasVideo || hasAudio;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    /** The width as shown, the coded size turned by the rotation. */
    public int getWidth() {
        return isTurned() ? vHeight : vWidth;
    }

    public int getHeight() {
        return isTurned() ? vWidth : vHeight;
    }

    private boolean isTurned() {
        return ((int) vRotateAngle) % 180 != 0;
    }

    /** The video's duration, or the audio's for a file without video. */
    public long getDurationUs() {
        return hasVideo ? vDurationUs : aDurationUs;
    }

    @Override
    public String toString() {
        return "file: " + filePath
                + (hasVideo ? "\nvideo: " + vCodecName + " " + vWidth + "x" + vHeight + " rotate " + vRotateAngle
                        + " fps " + vFrameRate + " duration " + vDuration + "s" : "\nno video")
                + (hasAudio ? "\naudio: " + aCodecName + " duration " + aDuration + "s" : "\nno audio");
    }
}
