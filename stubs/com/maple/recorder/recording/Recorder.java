package com.maple.recorder.recording;

/**
 * Stand-in for the WAV recorder library: a recorder that can be started and stopped.
 */
public interface Recorder {
    void startRecording();

    void stopRecording();
}
