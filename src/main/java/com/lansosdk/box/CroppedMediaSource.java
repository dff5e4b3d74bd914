/*
 * Serves trimmed, speed-scaled, looping video frames from a VideoSliceSource, optionally copied,
 * rotated and cropped through work buffers of width*height*3/2 bytes, and drives an AudioPlayer
 * alongside them. The constructor reads size, rotation, duration and frame rate from the source
 * and prepares audio when the video has it. setCropRect and setTrimRange set up the path that each
 * fetchFrame call follows, while setSpeed and setPaused mute or restore the audio through
 * savedVolume. The busy and suspended flags, set by beginSeek, endSeek and setSuspended, stop
 * fetchFrame from restarting audio. release deletes the extracted audio file and frees the player.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.yuv.YuvConverter;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CroppedMediaSource extends BaseComponent {
    private long startTime = 0;     //开始时间
    private long endTime = Long.MAX_VALUE;  //结束时间
    public float speed = 1.0f;      //播放速度
    public AtomicBoolean paused = new AtomicBoolean(false);
    private int version = 0;
    private byte[] scaleBuffer = null;
    private byte[] cropOutBuffer = null;
    private byte[] rotateBuffer = null;
    private int cropX = 0;
    private int cropY = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    private byte[] croppedFrame = null;
    private boolean cropEnabled = false;
    private int rotation = 0;
    /**
     * The audio volume saved while a speed or a pause mutes it.
     */
    private float savedVolume = 1.0f;
    private VideoSliceSource source;
    private long lastFrameTime = -1;
    private final long duration;
    private long frameInterval;
    private String audioPath;
    private String convertedAudioPath;
    private int sourceWidth;
    private int sourceHeight;
    private AudioPlayer audioTrack;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private boolean suspended = false;

    public CroppedMediaSource(VideoSliceSource src) {
        source = src;
        sourceWidth = source.getWidth();
        sourceHeight = source.getHeight();
        endTime = source.getDurationUs();
        // Set rotation
        rotation = source.getRotation();
        // Duration and the frame interval below are in microseconds; at 25 fps the interval is
        // 1,000,000 / 25 = 40,000.
        duration = source.getDurationUs();
        // Compute expected timestamp interval
        frameInterval = (long) (1000000f / src.videoInfo.vFrameRate);
        // Set audio path and converted audio path
        if (src.videoInfo.hasAudio()) {
            audioPath = new AudioPathExtractor().extractAudio(src.path);
            convertedAudioPath = new AudioPathExtractor().convertAudio(audioPath);
            audioTrack = new AudioPlayer(audioPath, (long)(src.videoInfo.aDuration * 1000 * 1000)); //微妙
            audioTrack.prepare();
        } else audioPath = null;
    }

    public final String getAudioPath() {
        return audioPath;
    }

    public final void setSpeed(float value) {
        // audible is taken before the speed changes: it is true only when the audio plays at
        // normal speed and is not paused, so its current volume is the real one worth saving.
        boolean audible = speed == 1f && !paused.get();
        speed = value;
        if (audioTrack == null) return;
        // Any speed other than 1 mutes the audio. The volume is kept, when it was not muted
        // already, so that speed 1 restores it.
        if (value != 1f) {
            //非普通速度
            if (audible) savedVolume = audioTrack.getVolume();
            audioTrack.setVolume(0f);
        } else audioTrack.setVolume(savedVolume);
    }

    /**
     * Rejects an origin outside the asset and clamps the size to its right and bottom edges; with
     * a 1280-wide asset, x 1000 and width 400 become width 280. A valid call enables cropping and
     * allocates croppedFrame at the full asset size, 1.5 bytes per pixel (1280x720 gives 1,382,400
     * bytes).
     */
    public final void setCropRect(int cx, int cy, int cw, int ch) {
        int assetWidth = source.getAssetWidth();
        int assetHeight = source.getAssetHeight();
        if (cx < 0 || cy < 0 || cx >= assetWidth || cy >= assetHeight) {
            LSOLog.e("setCropRect error." + cx + " y:" + cy + " size:" + cw + " x " + ch);
            return;
        }
        if (cw % 4 != 0 || ch % 4 != 0)
            LSOLog.w("setCropRect: not a multiple of 4. " + cw + " x " + ch);
        if (cx + cw >= assetWidth) cw = assetWidth - cx;
        if (cy + ch >= assetHeight) ch = assetHeight - cy;
        cropX = ByteArrayUtils.alignSize(cx);
        cropY = ByteArrayUtils.alignSize(cy);
        cropWidth = ByteArrayUtils.alignSize(cw);
        cropHeight = ByteArrayUtils.alignSize(ch);
        croppedFrame = new byte[assetWidth * assetHeight * 3 / 2];
        ByteArrayUtils.clearYuv(croppedFrame, assetWidth, assetHeight);
        cropEnabled = true;
    }

    /**
     * The end is clamped to the duration only for the check, and the unclamped value is stored:
     * with a 10 s duration, start 2 s and end 15 s pass and store 15 s, which fetchFrame then
     * clamps to the source duration. A negative start, or a clamped end at or before the start,
     * leaves the range unchanged.
     */
    public final void setTrimRange(long start, long end) {
        long current = end > duration ? duration : end;
        if (current <= start || start < 0) return;
        endTime = end;
        startTime = start;
    }

    public final void setPaused(boolean value) {
        if (audioTrack != null) {
            if (value && !paused.get()) {
                if (speed == 1f) savedVolume = audioTrack.getVolume();
                audioTrack.setVolume(0f);
            } else audioTrack.setVolume(savedVolume);
        }
        paused.set(value);
    }

    /**
     * Maps the caller's timestamp, counted from the trim start, to a source time, reads that frame
     * into buffer and keeps the audio in step; it returns true on every path. Speed scales the
     * offset: start 1,000,000, speed 2 and timestamp 500,000 give time 2,000,000.
     */
    public final boolean fetchFrame(long timestamp, byte[] buffer, boolean force) {
        long time = timestamp + startTime;
        // Fix duration if updated
        if (endTime > source.getDurationUs())
            endTime = source.getDurationUs();
        // Apply rate multiplier
        if (speed > 0f) time = (long) ((time - startTime) * speed) + startTime;
        // With start 0 and end 3,000,000, a time of 7,000,000 wraps the timestamp from 7,000,000
        // to 4,000,000 to 1,000,000, giving time 1,000,000, and the wrapped value is not
        // multiplied by speed. While paused, time is mirrored within the range: start 0, end 10 s
        // and time 3 s give 7 s.
        long delta = endTime - startTime;
        // Shift into trim range
        if (time > endTime) {
            while (delta > 0 && timestamp > delta) timestamp -= delta;
            // Past the end, the unscaled timestamp is wrapped by the range length, so playback
            // loops. An empty range (a one-frame video) is not wrapped.
            time = startTime + timestamp;
        }
        // Rewind
        if (paused.get())
            time = startTime + (endTime - time);
        // Skip read if we are too close to last frame
        if (lastFrameTime == -1
                || ByteArrayUtils.abs(lastFrameTime - time) > frameInterval
                || force) {
            // A read happens only on the first call, on force, or when the time is more than one
            // frame interval from the last read, so calls within 40,000 µs at 25 fps reuse the
            // buffer. croppedFrame is non-null only after setCropRect; on that path, only the
            // processed crop is written into buffer.
            if (croppedFrame != null) {
                source.readFrame(croppedFrame, time);
                byte[] working = croppedFrame;
                int width = sourceWidth;
                int height = sourceHeight;

                // The read frame is copied, turned by the source rotation, cropped and copied out
                // to buffer.
                if (cropHeight > 0 && cropWidth > 0) {

                    // Work buffers are allocated at the first cropped read, and again when the
                    // crop size has changed.
                    if (scaleBuffer == null || cropOutBuffer.length != cropWidth * cropHeight * 3 / 2) {
                        // The scale and rotate buffers each hold a full source frame; a rotation
                        // keeps the pixel count, so one size fits both orientations.
                        scaleBuffer = ByteArrayUtils.allocate(width * height * 3 / 2);
                        rotateBuffer = ByteArrayUtils.allocate(width * height * 3 / 2);
                        cropOutBuffer = ByteArrayUtils.allocate(cropWidth * cropHeight * 3 / 2);
                    }

                    // Copy
                    YuvConverter.copyFrame(working, width, scaleBuffer, width, width, height);
                    working = scaleBuffer;

                    // Rotate
                    if (rotation == 90) {
                        YuvConverter.rotate90(working, rotateBuffer, width, height);
                        // A 90 or 270 degree turn swaps width and height, so the crop rectangle
                        // applies to the upright frame; 1920x1080 becomes 1080x1920.
                        int swap = width;
                        width = height;
                        height = swap;
                        working = rotateBuffer;
                    } else if (rotation == 180) {
                        YuvConverter.rotate180(working, rotateBuffer, width, height);
                        working = rotateBuffer;
                    } else if (rotation == 270) {
                        YuvConverter.rotate270(working, rotateBuffer, width, height);
                        int swap = width;
                        width = height;
                        height = swap;
                        working = rotateBuffer;
                    }

                    YuvConverter.crop(working, cropOutBuffer, width, height,
                            cropX, cropY, cropWidth, cropHeight);
                    working = cropOutBuffer;
                    width = cropWidth;
                    height = cropHeight;

                    YuvConverter.copyFrameOut(working, width, buffer, width, width, height);
                }
            } else {
                source.readFrame(buffer, time);
            }

            // Updated only when a read happened, so the skip test always compares against the last
            // frame actually read.
            lastFrameTime = time;
        }
        // Audio restarts only at normal speed and once the player has stopped, seeking to the
        // frame's time so that sound and picture line up; busy or suspended blocks this.
        if (!suspended && !busy.get() && audioTrack != null) {
            if (!audioTrack.isPlaying()
                && speed == 1f) {
                audioTrack.seekTo(time);
                audioTrack.start();
            }
        }
        return true;
    }

    /**
     * Reconverts the audio when the extracted file exists, updating convertedAudioPath; it returns
     * null on every path.
     */
    public final String refreshAudioPath() {
        if (FileUtils2.fileExist(null)) return null;
        if (FileUtils2.fileExist(audioPath))
            convertedAudioPath = new AudioPathExtractor().convertAudio(audioPath);
        return null;
    }

    public final void setAudioVolume(float value) {
        if (audioTrack != null) audioTrack.setVolume(value);
    }

    /**
     * Either value pauses the player and sets busy, so fetchFrame does not restart the audio until
     * endSeek clears busy and suspended is false.
     */
    public final void setSuspended(boolean value) {
        suspended = value;
        if (audioTrack != null) {audioTrack.pause(); busy.set(true);}
    }

    public final long getDuration() {
        return duration;
    }

    protected final void stopAudio() {
        // Resetting lastFrameTime forces the next fetchFrame to read a frame whatever its time.
        if (audioTrack != null) {audioTrack.pause(); lastFrameTime = -1;}
    }

    public final long getStartTime() {
        return startTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final int getOutputWidth() {
        return cropEnabled ? cropWidth : source.getAssetWidth();
    }

    public final int getOutputHeight() {
        return cropEnabled ? cropHeight : source.getAssetHeight();
    }

    public final int getWidth() {
        return cropEnabled ? cropWidth : source.getWidth();
    }

    public final int getHeight() {
        return cropEnabled ? cropHeight : source.getHeight();
    }

    /**
     * fetchFrame turns the pixels itself on the crop path, so the rotation is reported as 0 while
     * cropping.
     */
    public final int getRotation() {
        return cropEnabled ? 0 : rotation;
    }

    /**
     * Between beginSeek and endSeek the player stays paused and fetchFrame will not restart it.
     */
    protected final void beginSeek() {
        busy.set(true);
        if (audioTrack != null) audioTrack.pause();
    }

    protected final void endSeek() {
        busy.set(false);
    }

    @Override
    public final void release() {
        // Deletes the audio file extracted in the constructor, then frees the player; nulling it
        // makes the audio calls in other methods do nothing afterwards.
        FileUtils2.deleteFile(audioPath);
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }
}
