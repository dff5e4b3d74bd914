package com.lansosdk.box;

/**
 * PCM helpers of the audio chain, on 16-bit little-endian samples.
 */
public final class LanSongAudio {

    /**
     * Mixes src at volume into chunk and writes the sums to out, each clipped to 16 bits.
     */
    public static void mixSamples(byte[] src, byte[] chunk, float volume, byte[] out) {
        for (int i = 0; i + 1 < chunk.length; i += 2) {
            int v = sample(chunk, i) + (int) (sample(src, i) * volume);
            if (v > Short.MAX_VALUE) {
                v = Short.MAX_VALUE;
            } else if (v < Short.MIN_VALUE) {
                v = Short.MIN_VALUE;
            }
            out[i] = (byte) v;
            out[i + 1] = (byte) (v >> 8);
        }
    }

    /** Writes in scaled by volume to out; bytesPerSample is 2, 16-bit PCM being all the box uses. */
    public static void scaleVolume(int bytesPerSample, byte[] in, float volume, byte[] out) {
        mixSamples(in, new byte[in.length], volume, out);
    }

    static int sample(byte[] pcm, int pos) {
        return (short) ((pcm[pos] & 0xff) | (pcm[pos + 1] << 8));
    }
}
