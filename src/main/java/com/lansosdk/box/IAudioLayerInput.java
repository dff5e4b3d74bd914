package com.lansosdk.box;

/**
 * A node of the audio chain that takes each 4096-byte chunk of 44.1 kHz stereo 16-bit PCM with its
 * time; AudioLayerBase.dispatchSamples hands the chunks on to it.
 */
public interface IAudioLayerInput {
    void samplesInput(byte[] chunk, long presentationTimeUs);
}
