package com.maple.recorder.recording;

/**
 * Stand-in: one block of 16-bit PCM read from the microphone.
 */
public class AudioChunk {
    private final byte[] data;
    private final int length;

    AudioChunk(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] toBytes() {
        return java.util.Arrays.copyOf(data, length);
    }
}
