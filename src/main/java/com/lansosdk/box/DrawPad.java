package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An offscreen pad of a fixed size: its layers are drawn in the order added into one frame,
 * which is read back and encoded to an mp4 with the audio tracks added and, when asked, the
 * microphone's sound. The pad's GL context
 * belongs to the thread that calls setup(); run() and release() must be called on it too.
 * Listeners are called on the looper of the thread that made the pad (the main looper if it has
 * none).
 */
public class DrawPad {
    /** what of onDrawPadErrorListener: the GL context, the encoder, a layer or the microphone could not be opened. */
    public static final int ERROR_SETUP = -1;
    /** what of onDrawPadErrorListener: encoding or muxing failed while running. */
    public static final int ERROR_ENCODE = -2;

    private final int width;
    private final int height;
    private final int bitRate;
    private final int frameRate;
    private final String dstPath;
    private final Handler handler;
    private final List<Layer> layers = new CopyOnWriteArrayList<>();
    private final List<String> audioPaths = new ArrayList<>();
    private final List<Integer> audioTracks = new ArrayList<>();
    private OffscreenEglCore eglCore;
    private TextureDrawer padTarget;
    private VideoEncoder encoder;
    private ByteBuffer pixels;
    private byte[] frame;
    private onDrawPadProgressListener progressListener;
    private onDrawPadThreadProgressListener threadProgressListener;
    private onDrawPadErrorListener errorListener;
    private volatile boolean stopped = false;
    private boolean recordMic;
    private MicLine micLine;
    private AacEncoderSink micSink;
    private long micStartMs;
    private long micFirstUs;
    private long micBytes;

    /** An odd width or height is rounded up to even, as encoders take 4:2:0 frames: 80x117 gives 80x118. */
    public DrawPad(int width, int height, int bitRate, int frameRate, String dstPath) {
        this.width = width + (width & 1);
        this.height = height + (height & 1);
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.dstPath = dstPath;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setOnDrawPadProgressListener(onDrawPadProgressListener listener) {
        progressListener = listener;
    }

    /** Called on the pad's own thread after each frame. */
    public void setOnDrawPadThreadProgressListener(onDrawPadThreadProgressListener listener) {
        threadProgressListener = listener;
    }

    public void setOnDrawPadErrorListener(onDrawPadErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Makes the GL context current on this thread and the encoder. Audio tracks must be added
     * before. False, with the error reported, on failure.
     */
    public boolean setup() {
        try {
            eglCore = new OffscreenEglCore();
            if (!eglCore.createPbufferSurface(width, height)) {
                throw new IllegalStateException("no EGL pbuffer");
            }
            eglCore.makeCurrent();
            padTarget = new TextureDrawer(GLES20.GL_TEXTURE_2D);
            encoder = new VideoEncoder(dstPath, width, height, bitRate, frameRate);
            for (String path : audioPaths) {
                MediaExtractor extractor = openAudio(path);
                audioTracks.add(encoder.addAudioTrack(extractor.getTrackFormat(extractor.getSampleTrackIndex())));
                extractor.release();
            }
            if (recordMic) {
                if (!LanSoEditorBox.checkMic()) {
                    throw new IllegalStateException("the microphone can't be opened");
                }
                micLine = new MicLine();
                micSink = encoder.addAacTrack();
            }
            pixels = ByteBuffer.allocateDirect(width * height * 4);
            frame = new byte[width * height * 3 / 2];
            return true;
        } catch (Exception e) {
            LSOLog.e("DrawPad setup error", e);
            postError(ERROR_SETUP);
            release();
            return false;
        }
    }

    /** Records the microphone beside the frames; call before setup(), which checks that it opens. */
    public void setRecordMic(boolean record) {
        recordMic = record;
    }

    /** Copies the audio track of the file into the output; false if it has none. */
    public boolean addAudioTrack(String path) {
        MediaExtractor extractor = openAudio(path);
        if (extractor == null) {
            return false;
        }
        extractor.release();
        audioPaths.add(path);
        return true;
    }

    /**
     * Adds a layer on top of the others and sets it up; call after setup(). False, with the
     * error reported, when the layer can't be set up.
     */
    public boolean addLayer(Layer layer) {
        layer.padTarget = padTarget;
        layers.add(layer);
        try {
            layer.setupLayer();
            return true;
        } catch (RuntimeException e) {
            LSOLog.e("DrawPad layer setup error", e);
            postError(ERROR_SETUP);
            return false;
        }
    }

    /** Ends run(), waking a layer that waits for its next frame. */
    public void stopDrawPad() {
        stopped = true;
        for (Layer layer : layers) {
            layer.stopLayer();
        }
    }

    /**
     * Draws and encodes one frame for each frame of the first layer, at its time, until that
     * layer ends or stopDrawPad() is called; the other layers show their frame at that time, which
     * is also their clock (currentTimeUs).
     * Then the audio is written and the file closed. True when the file is complete.
     */
    public boolean run() {
        Layer master = layers.get(0);
        try {
            if (micLine != null) {
                micStartMs = System.currentTimeMillis();
                micLine.start(false);
            }
            while (!stopped && master.hasFrame()) {
                long timeMs = master.getPresentationTime();
                master.waitForFrame();
                master.updateFrame();
                for (int i = 1; i < layers.size(); i++) {
                    Layer layer = layers.get(i);
                    layer.currentTimeUs = timeMs * 1000;
                    while (!layer.isFinished() && layer.getPresentationTime() < timeMs && layer.hasFrame()) {
                        layer.waitForFrame();
                        layer.updateFrame();
                    }
                }
                drawFrame();
                encoder.encodeFrame(frame, timeMs * 1000);
                writeMic();
                final long timeUs = timeMs * 1000;
                if (threadProgressListener != null) {
                    threadProgressListener.onThreadProgress(this, timeUs);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressListener != null) {
                            progressListener.onProgress(DrawPad.this, timeUs);
                        }
                    }
                });
            }
            if (!encoder.finish()) {
                throw new IllegalStateException("no video frame encoded");
            }
            if (micLine != null) {
                micLine.stop();
                writeMic();
                micSink.finish();
            }
            for (int i = 0; i < audioPaths.size(); i++) {
                copyAudio(audioPaths.get(i), audioTracks.get(i));
            }
            return true;
        } catch (Exception e) {
            LSOLog.e("DrawPad run error", e);
            postError(ERROR_ENCODE);
            return false;
        }
    }

    public void release() {
        for (Layer layer : layers) {
            layer.stopLayer();
            layer.releaseLayer();
        }
        layers.clear();
        if (micLine != null) {
            micLine.stop();
            micSink.release();
            micLine = null;
        }
        if (encoder != null) {
            try {
                encoder.release();
            } catch (Exception e) {
                LSOLog.e("DrawPad encoder release error", e);
            }
            encoder = null;
        }
        if (padTarget != null) {
            padTarget.release();
            padTarget = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /** Draws the layers and reads the frame back as NV12, top row first. */
    private void drawFrame() {
        GlUtil.bindFramebuffer(0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (Layer layer : layers) {
            layer.drawToFrameBuffer();
            GLES20.glViewport(0, 0, width, height);
            layer.drawToPad();
        }
        pixels.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        VideoEncoder.toNv12(pixels, frame, width, height);
    }

    /**
     * Encodes the microphone's chunks: the first at its time since run() began, each next one
     * right after the one before, so the sound has no gaps.
     */
    private void writeMic() {
        MicChunk chunk;
        while (micLine != null && encoder.isMuxing() && (chunk = micLine.chunkQueue.poll()) != null) {
            if (micBytes == 0) {
                micFirstUs = Math.max(0, chunk.timeMs - micStartMs) * 1000;
            }
            micSink.samplesInput(chunk.data, micFirstUs + micBytes * 1000000 / 176400);
            micBytes += chunk.data.length;
        }
    }

    private void copyAudio(String path, int track) {
        MediaExtractor extractor = openAudio(path);
        MediaFormat format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
        int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024;
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int read;
        while ((read = extractor.readSampleData(buffer, 0)) >= 0) {
            buffer.position(0).limit(read);
            info.set(0, read, extractor.getSampleTime(), extractor.getSampleFlags());
            encoder.writeAudio(track, buffer, info);
            buffer.clear();
            if (!extractor.advance()) {
                break;
            }
        }
        extractor.release();
    }

    /** An extractor with the file's first audio track selected, or null. */
    private static MediaExtractor openAudio(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    return extractor;
                }
            }
        } catch (Exception e) {
            LSOLog.e("DrawPad can't read " + path, e);
        }
        extractor.release();
        return null;
    }

    private void postError(final int what) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) {
                    errorListener.onError(DrawPad.this, what);
                }
            }
        });
    }
}
