/*
 * Positions a video file at a target time and then decodes frames one by one into a caller's byte
 * array. Each call returns the frame's time minus the target, plus an accumulated offset.
 * setSeekRange records the target and an optional end limit. seekAndDecode picks a decoder and
 * walks forward from the positioned frame toward the target. decodeNext goes on with whichever
 * decoder is still active and, when retries are allowed, loops back to the target at the end. A
 * FastSeekDecoder is created up front, while a native handle is opened only on the fallback path,
 * which discards the fast decoder.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.decoder.NativeFrameReader;

/**
 * 提供在输入视频文件中进行seek操作和帧解码能力。
 * 支持快速模式和兼容模式两种解码方式，
 * 高分辨率视频在未禁用时优先使用快速解码器。
 */
public final class FrameDecoder {
    private boolean seekPending;
    /**
     * Native decoder handle. A value of 0 means none is open, and decodeNext and release test for
     * that.
     */
    private long nativeHandle;
    private long seekTarget;
    /**
     * Added to every returned time. Each retry loop adds the span just played, so times keep
     * rising across passes.
     */
    private long timeOffset;
    private long endLimit;
    private FastSeekDecoder fastDecoder;
    private boolean useFastPath;
    private String sourcePath;
    private boolean allowRetry;
    private boolean reachedEnd;
    private int frameWidth;
    private int frameHeight;
    /**
     * Process-wide switch read by seekAndDecode. When it is true, the fast decoder is never chosen
     * there and the native fallback is used.
     */
    public static boolean fastSeekDisabled = false;

    public FrameDecoder(String path, int width, int height, boolean preferFast) {
        nativeHandle = 0L;
        seekPending = false;
        seekTarget = 0L;
        endLimit = -1L;
        timeOffset = 0L;
        fastDecoder = null;
        useFastPath = false;
        sourcePath = path;
        allowRetry = false;
        reachedEnd = false;
        useFastPath = preferFast;
        // Created eagerly; hasFastDecoder later reports whether it is usable.
        fastDecoder = new FastSeekDecoder(sourcePath);
        frameWidth = width;
        frameHeight = height;
    }

    // 计算从起始位置到目标位置需要尝试的帧数
    private static int estimateStepCount(long current, long target) {
        // Allows two frames per 20000 of distance, never fewer than 20. From 0 to 1,000,000 this
        // gives 50 << 1 = 100. From 0 to 100,000 it gives 10, which is raised to 20, and a target
        // behind the start also gives 20.
        int steps = (int) ((target - current) / 20000L) << 1;
        if (steps < 20) {
            steps = 20;
        }
        return steps;
    }

    // 检查是否可以使用快速解码器
    private boolean hasFastDecoder() {
        return fastDecoder != null && fastDecoder.isReady();
    }

    // 执行快速路径的seek操作
    private long fastPathSeek(byte[] dst) {
        long frameTs = -1;
        if (hasFastDecoder()) {
            long seekPoint;
            // A pending seek is consumed here. A later call with no new setSeekRange therefore
            // starts from 0 and walks up to the same target.
            if (seekPending) {
                seekPoint = seekTarget;
                seekPending = false;
            } else {
                seekPoint = 0;
            }
            frameTs = fastDecoder.decodeFrame(seekPoint, dst);
            int steps = estimateStepCount(frameTs, seekTarget);
            // Bounded walk of at most steps + 1 frames, none when the sought frame is already at the
            // target. It stops early at the target, at end of
            // file, or within 15000 of endLimit.
            for (int i = 0; i <= steps && frameTs < seekTarget; i++) {
                frameTs = fastDecoder.decodeFrame(-1L, dst);
                if (frameTs >= seekTarget || fastDecoder.isEnd()) {
                    break;
                }
                if (endLimit > 0L) {
                    long remaining = ByteArrayUtils.abs(endLimit - frameTs);
                    if (remaining < 15000L) {
                        break;
                    }
                }
            }
            // The result is the overshoot past the target plus timeOffset. For example, target
            // 1,000,000 reached at 1,020,000 with offset 0 gives 20,000.
            long diff = frameTs - seekTarget;
            LSOLog.d("FFDecoder4 use fast before.....".concat(String.valueOf(frameTs)));
            return timeOffset + diff;
        }
        // Returns -1 when no fast decoder is ready, and seekAndDecode takes that as its cue to use
        // the native path.
        return -1L;
    }

    // 执行兼容路径的seek操作
    private long slowPathSeek(byte[] dst) {
        // Dropping the fast decoder makes hasFastDecoder false, so decodeNext afterwards reads
        // through the native handle.
        if (fastDecoder != null) fastDecoder.release();
        fastDecoder = null;
        // Any earlier handle is passed to closeDecoder before a new one is opened for the same file.
        if (nativeHandle != 0L) {
            LayerShader.closeDecoder(nativeHandle);
            nativeHandle = 0L;
        }
        nativeHandle = LayerShader.openDecoder(sourcePath);
        long frameTs;
        long seekPoint = seekPending ? seekTarget : 0L;
        if (seekPending) {
            seekPending = false;
        }
        frameTs = NativeFrameReader.readFrame(nativeHandle, seekPoint, dst);
        int steps = estimateStepCount(frameTs, seekTarget);
        for (int i = 0; i <= steps && frameTs < seekTarget; i++) {
            frameTs = NativeFrameReader.readFrame(nativeHandle, -1L, dst);
            if (frameTs >= seekTarget) {
                break;
            }
            if (LayerShader.isDecoderEnd(nativeHandle)) {
                break;
            }
            if (endLimit > 0L) {
                long remaining = ByteArrayUtils.abs(endLimit - frameTs);
                if (remaining < 15000L) {
                    break;
                }
            }
        }
        long diff = frameTs - seekTarget;
        LSOLog.d("FFDecoder4 use common before.....".concat(String.valueOf(frameTs)));
        return timeOffset + diff;
    }

    public final long seekAndDecode(byte[] dst) {
        boolean fastTried = false;

        // An explicit fast request returns its result when it is non-negative. A -1 result goes
        // straight to the native path and skips the size-based check below.
        if (useFastPath && !fastSeekDisabled) {
            long result = fastPathSeek(dst);
            if (result >= 0L) {
                return result;
            }
            fastTried = true;
        }

        // Frames above 921600 pixels use the fast decoder even when it was not requested:
        // 1920x1080 (2,073,600) qualifies, but 1280x720 (exactly 921600) does not. This walk has
        // no step cap, always decodes at least one frame after the positioned one, and runs until
        // the target, end of file or endLimit.
        if (!fastSeekDisabled && !fastTried && frameWidth * frameHeight > 921600 && hasFastDecoder()) {
            if (seekPending) {
                fastDecoder.decodeFrame(seekTarget, dst);
                seekPending = false;
            } else {
                fastDecoder.decodeFrame(0L, dst);
            }
            // 先定位，再逐帧解码到目标位置
            long frameTs;
            do {
                frameTs = fastDecoder.decodeFrame(-1L, dst);
                if (frameTs >= seekTarget || fastDecoder.isEnd()) break;
                if (endLimit > 0) {
                    long diff = ByteArrayUtils.abs(endLimit - frameTs);
                    if (diff < 15000L) break;
                }
            } while (true);
            long diff = frameTs - seekTarget;
            LSOLog.d("FFDecoder4 use fast before.....".concat(String.valueOf(frameTs)));
            return timeOffset + diff;
        }

        return slowPathSeek(dst);
    }

    public final void setSeekRange(long targetTs, long end) {
        // Only records state; the next seekAndDecode performs the seek.
        seekPending = true;
        seekTarget = targetTs;
        // Long.MAX_VALUE means no end limit. It is stored as -1 so that the endLimit > 0 checks
        // skip it.
        if (end == Long.MAX_VALUE) {
            endLimit = -1L;
        } else {
            endLimit = end;
        }
    }

    public final void setAllowRetry(boolean retry) {
        allowRetry = retry;
    }

    public final boolean isReachedEnd() {
        return reachedEnd;
    }

    public final long decodeNext(byte[] dst) {
        long result = -1L;

        // The fast decoder takes priority while it is ready. Otherwise the native handle opened by
        // a fallback seek is used.
        if (hasFastDecoder()) {
            long frameTs = fastDecoder.decodeFrame(-1L, dst);
            boolean validFrame = true;
            if (fastDecoder.isEnd()) {
                validFrame = false;
            }
            // A frame is rejected at end of file or when it is within 15000 of endLimit.
            if (validFrame && endLimit > 0L) {
                long diff = ByteArrayUtils.abs(endLimit - frameTs);
                if (diff < 15000L) {
                    validFrame = false;
                }
            }
            if (validFrame) {
                long diff = frameTs - seekTarget;
                result = timeOffset + diff;
            } else if (allowRetry) {
                // Looping: the span from the target to the last frame is added to timeOffset
                // before reseeking. With target 1,000,000 and a last frame at 5,000,000, the next
                // pass's times start about 4,000,000 higher.
                long diff = frameTs - seekTarget;
                timeOffset += diff;
                result = seekAndDecode(dst);
            } else {
                // Without retry, the end state stays set for isReachedEnd and -1 is returned.
                reachedEnd = true;
                result = -1L;
            }
        } else if (nativeHandle != 0) {
            long frameTs = NativeFrameReader.readFrame(nativeHandle, -1L, dst);
            boolean validFrame = true;
            if (LayerShader.isDecoderEnd(nativeHandle)) {
                validFrame = false;
            }
            if (validFrame && endLimit > 0) {
                long diff = ByteArrayUtils.abs(endLimit - frameTs);
                if (diff < 15000L) {
                    validFrame = false;
                }
            }
            if (validFrame) {
                long diff = frameTs - seekTarget;
                result = timeOffset + diff;
            } else if (allowRetry) {
                long diff = frameTs - seekTarget;
                timeOffset += diff;
                result = seekAndDecode(dst);
            } else {
                reachedEnd = true;
                result = -1L;
            }
        } else {
            // Reached when neither decoder is usable, such as when decodeNext runs before any
            // seekAndDecode and the fast decoder is not ready. It returns 0 after logging.
            LSOLog.e("slice next before is error.  20511");
            result = 0L;
        }
        return result;
    }

    public final void release() {
        // Both resources are nulled, so a repeated call does nothing.
        if (fastDecoder != null) {
            fastDecoder.release();
            fastDecoder = null;
        }
        if (nativeHandle != 0) {
            LayerShader.closeDecoder(nativeHandle);
            nativeHandle = 0;
        }
    }
}
