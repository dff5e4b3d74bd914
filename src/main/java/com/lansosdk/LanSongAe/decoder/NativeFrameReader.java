package com.lansosdk.LanSongAe.decoder;

import com.lansosdk.box.FastSeekDecoder;
import com.lansosdk.box.LayerShader;

/** Reads frames through a decoder handle that LayerShader.openDecoder opened. */
public class NativeFrameReader {
    /**
     * Fills dst with the frame at seekUs (or the next frame when seekUs is -1); returns its time in
     * us, or -1 for an unknown handle.
     */
    public static long readFrame(long handle, long seekUs, byte[] dst) {
        FastSeekDecoder decoder = LayerShader.decoderOf(handle);
        return decoder == null ? -1 : decoder.decodeFrame(seekUs, dst);
    }
}
