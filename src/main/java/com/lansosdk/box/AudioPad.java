package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Mixes audio onto a video. A SilentAudioLayer over the video's duration is the clock; each added
 * file, decoded to 44.1 kHz stereo 16-bit PCM, is a FileAudioLayer chained behind it; the chain ends
 * in an AAC encoder writing to an mp4 that also gets the video's own track, copied unchanged.
 * Progress and completion are posted to the looper of the thread that made the pad (or the main
 * one), the way ListenerFeedback does.
 */
public class AudioPad {

    private final String videoPath;
    private final String dstPath;
    private final long durationUs;
    private final List<FileAudioLayer> layers = new ArrayList<FileAudioLayer>();
    private final List<String> tempFiles = new ArrayList<String>();
    private final Handler handler;
    private onAudioPadThreadProgressListener progressListener;
    private OnAudioPadExecuteCompletedListener completedListener;
    private Thread thread;

    public AudioPad(String videoPath, long durationUs, String dstPath) {
        this.videoPath = videoPath;
        this.durationUs = durationUs;
        this.dstPath = dstPath;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Decodes the file's first audio track; the layer mixes it from the start at volume 1 until
     * its volume, range or looping is changed.
     *
     * @return null when the file holds no audio that can be decoded.
     */
    public FileAudioLayer addAudioLayer(String path) {
        String pcmPath = dstPath + "." + tempFiles.size() + ".pcm";
        tempFiles.add(pcmPath);
        long us = decodeToPcm(path, pcmPath);
        if (us <= 0) {
            LSOLog.e("AudioPad: no audio can be read from " + path);
            return null;
        }
        FileAudioLayer layer = new FileAudioLayer(pcmPath, us);
        layers.add(layer);
        return layer;
    }

    public void setOnAudioPadThreadProgressListener(onAudioPadThreadProgressListener listener) {
        progressListener = listener;
    }

    public void setOnAudioPadCompletedListener(OnAudioPadExecuteCompletedListener listener) {
        completedListener = listener;
    }

    public long getDurationUs() {
        return durationUs;
    }

    /** Starts the mix on its own thread; false when it was already started. */
    public synchronized boolean start() {
        if (thread != null) {
            return false;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mix()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (completedListener != null) {
                                completedListener.onCompleted(dstPath);
                            }
                        }
                    });
                }
                for (String path : tempFiles) {
                    new File(path).delete();
                }
            }
        }, "AudioPad");
        thread.start();
        return true;
    }

    private boolean mix() {
        MediaExtractor video = new MediaExtractor();
        MediaMuxer muxer = null;
        AacEncoderSink sink = null;
        try {
            video.setDataSource(videoPath);
            int index = 0;
            while (!video.getTrackFormat(index).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                index++;
            }
            MediaFormat format = video.getTrackFormat(index);
            video.selectTrack(index);
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
            }
            int videoTrack = muxer.addTrack(format);
            sink = new AacEncoderSink(muxer);

            SilentAudioLayer clock = new SilentAudioLayer(durationUs);
            AudioLayerBase last = clock;
            for (FileAudioLayer layer : layers) {
                last.addLayer(layer);
                last = layer;
            }
            last.addLayer(sink);
            last.addLayer(new IAudioLayerInput() {
                @Override
                public void samplesInput(byte[] chunk, final long presentationTimeUs) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressListener != null) {
                                progressListener.onProgress(AudioPad.this, Math.min(presentationTimeUs, durationUs));
                            }
                        }
                    });
                }
            });
            while (clock.writeNextChunk()) {
            }
            sink.finish();

            ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            while ((size = video.readSampleData(buffer, 0)) >= 0) {
                buffer.position(0);
                buffer.limit(size);
                // The extractor's sync flag has the value of the codec's key-frame flag.
                info.set(0, size, video.getSampleTime(), video.getSampleFlags());
                muxer.writeSampleData(videoTrack, buffer, info);
                buffer.clear();
                video.advance();
            }
            muxer.stop();
            return true;
        } catch (Exception e) {
            LSOLog.e("AudioPad: mixing onto " + videoPath + " failed", e);
            return false;
        } finally {
            video.release();
            if (sink != null) {
                sink.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * Decodes the first audio track of path to 44.1 kHz stereo 16-bit PCM in pcmPath.
     *
     * @return its duration in us, 0 when nothing could be decoded.
     */
    static long decodeToPcm(String path, String pcmPath) {
        AudioDecoder decoder = new AudioDecoder(path);
        if (!decoder.open()) {
            return 0;
        }
        decoder.startDecoding();
        while (!decoder.decodeFinished.get()) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                break;
            }
        }
        // readSegment gives only whole windows, so the tail is read one 16-bit sample at a time.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] segment = new byte[4096];
        int pos = 0;
        while (true) {
            if (decoder.readSegment(segment, pos)) {
                pcm.write(segment, 0, segment.length);
                pos += segment.length;
            } else if (segment.length > 2) {
                segment = new byte[2];
            } else {
                break;
            }
        }
        decoder.stop();
        int channels = decoder.getChannelCount();
        byte[] data = pcm.toByteArray();
        data = toStereo44100(data, data.length / (2 * channels), decoder.getSampleRate(), channels);
        try (FileOutputStream out = new FileOutputStream(pcmPath)) {
            out.write(data);
        } catch (IOException e) {
            LSOLog.e("AudioPad: write " + pcmPath + " failed", e);
            return 0;
        }
        return data.length * 1000000L / 176400;
    }

    /** Converts 16-bit PCM to 44.1 kHz stereo: linear between samples, mono copied to both sides. */
    static byte[] toStereo44100(byte[] in, int frames, int rate, int channels) {
        if (rate == 44100 && channels == 2) {
            return in;
        }
        int outFrames = (int) ((long) frames * 44100 / rate);
        byte[] out = new byte[outFrames * 4];
        for (int j = 0; j < outFrames; j++) {
            double src = (double) j * rate / 44100;
            int i = (int) src;
            int k = Math.min(i + 1, frames - 1);
            double f = src - i;
            for (int c = 0; c < 2; c++) {
                int ch = Math.min(c, channels - 1);
                long v = Math.round(LanSongAudio.sample(in, (i * channels + ch) * 2) * (1 - f)
                        + LanSongAudio.sample(in, (k * channels + ch) * 2) * f);
                out[j * 4 + c * 2] = (byte) v;
                out[j * 4 + c * 2 + 1] = (byte) (v >> 8);
            }
        }
        return out;
    }
}
