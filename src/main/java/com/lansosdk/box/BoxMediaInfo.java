package com.lansosdk.box;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileInputStream;

/**
 * Probes a media file with MediaExtractor: the first video track's size, rotation, frame rate and
 * duration, and the first audio track's duration; a GIF, which MediaExtractor can't open, by its
 * header. AudioFileSource and the app's MediaInfo are this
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
        return hasVideo || hasAudio || probeGif();
    }

    /** Size from the logical screen descriptor, frame rate from the first frame's delay. */
    private boolean probeGif() {
        byte[] head = new byte[4096];
        int n;
        try (FileInputStream in = new FileInputStream(filePath)) {
            n = in.read(head);
        } catch (Exception e) {
            return false;
        }
        if (n < 10 || head[0] != 'G' || head[1] != 'I' || head[2] != 'F') {
            return false;
        }
        vWidth = (head[6] & 0xff) | (head[7] & 0xff) << 8;
        vHeight = (head[8] & 0xff) | (head[9] & 0xff) << 8;
        int delay = 0;
        for (int i = 10; i + 5 < n && delay == 0; i++) {
            if (head[i] == 0x21 && head[i + 1] == (byte) 0xF9 && head[i + 2] == 4) {
                delay = (head[i + 4] & 0xff) | (head[i + 5] & 0xff) << 8;
            }
        }
        // Players show frames of no or 1/100 s delay at 10 fps.
        vFrameRate = delay > 1 ? 100f / delay : 10f;
        vCodecName = "image/gif";
        hasVideo = true;
        return true;
    }

    /** The time between video frames; 25 fps when the file doesn't tell. */
    public long getFrameIntervalUs() {
        return vFrameRate > 0 ? (long) (1000000 / vFrameRate) : 40000;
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
