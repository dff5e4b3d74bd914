package com.maple.recorder.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the WAV recorder library: records the microphone on a worker thread into a file
 * and, on stop, writes the WAV header in front of the PCM data.
 */
public class MsRecorder {

    public static Recorder wav(final File file, final AudioRecordConfig config, final PullTransport transport) {
        return new Recorder() {
            private Thread thread;

            @Override
            public void startRecording() {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int min = AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
                        AudioRecord record = new AudioRecord(config.source, config.sampleRate, config.channelConfig,
                                config.audioFormat, Math.max(min, 2048));
                        try (OutputStream out = new FileOutputStream(file)) {
                            out.write(new byte[44]);
                            transport.start(record, out);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            record.release();
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void stopRecording() {
                transport.stop();
                if (thread == null) return;
                try {
                    thread.join();
                    writeHeader(file, config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                thread = null;
            }
        };
    }

    private static void writeHeader(File file, AudioRecordConfig config) throws IOException {
        int channels = config.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        int bits = config.audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            int dataSize = (int) raf.length() - 44;
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes()).put("fmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) channels).putInt(config.sampleRate)
                    .putInt(config.sampleRate * channels * bits / 8).putShort((short) (channels * bits / 8))
                    .putShort((short) bits).put("data".getBytes()).putInt(dataSize);
            raf.seek(0);
            raf.write(b.array());
        }
    }
}
