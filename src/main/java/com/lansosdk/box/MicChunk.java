package com.lansosdk.box;

/** A piece of microphone PCM (44.1 kHz stereo 16-bit) with the wall-clock time it was read at. */
final class MicChunk {
    final long timeMs;
    final byte[] data;

    MicChunk(long timeMs, byte[] data) {
        this.timeMs = timeMs;
        this.data = data;
    }
}
