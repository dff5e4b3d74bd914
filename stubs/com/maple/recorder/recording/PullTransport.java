package com.maple.recorder.recording;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in: pulls PCM from the AudioRecord into the output while recording, handing each block
 * to the listener.
 */
public interface PullTransport {

    void start(AudioRecord audioRecord, OutputStream out) throws IOException;

    void stop();

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    class Default implements PullTransport {
        private OnAudioChunkPulledListener listener;
        private volatile boolean pulling = true; // one take a transport: a stop before start ends it

        public Default setOnAudioChunkPulledListener(OnAudioChunkPulledListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void start(AudioRecord audioRecord, OutputStream out) throws IOException {
            byte[] buffer = new byte[Math.max(AudioRecord.getMinBufferSize(audioRecord.getSampleRate(),
                    audioRecord.getChannelConfiguration(), audioRecord.getAudioFormat()), 2048)];
            audioRecord.startRecording();
            while (pulling) {
                int n = audioRecord.read(buffer, 0, buffer.length);
                if (n > 0) {
                    out.write(buffer, 0, n);
                    if (listener != null) listener.onAudioChunkPulled(new AudioChunk(buffer, n));
                }
            }
            audioRecord.stop();
        }

        @Override
        public void stop() {
            pulling = false;
        }
    }
}
