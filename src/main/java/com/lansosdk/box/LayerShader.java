package com.lansosdk.box;

import java.util.HashMap;
import java.util.Map;

/**
 * The box's decoder handles: fox1 opens a FastSeekDecoder for a file and hands out a handle,
 * fox4 tells its end of stream, fox3 closes it.
 */
public class LayerShader {
    private static final Map<Long, FastSeekDecoder> decoders = new HashMap<>();
    private static long nextHandle = 1;

    /** Opens a decoder for the file; 0 when it has no decodable video. */
    public static synchronized long fox1(String path) {
        FastSeekDecoder decoder = new FastSeekDecoder(path);
        if (!decoder.isReady()) {
            return 0L;
        }
        decoders.put(nextHandle, decoder);
        return nextHandle++;
    }

    public static synchronized boolean fox4(long handle) {
        FastSeekDecoder decoder = decoders.get(handle);
        return decoder == null || decoder.isEnd();
    }

    public static synchronized void fox3(long handle) {
        FastSeekDecoder decoder = decoders.remove(handle);
        if (decoder != null) {
            decoder.release();
        }
    }

    public static synchronized FastSeekDecoder decoderOf(long handle) {
        return decoders.get(handle);
    }
}
