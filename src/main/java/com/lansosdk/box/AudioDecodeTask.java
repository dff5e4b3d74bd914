package com.lansosdk.box;

/**
 * AudioDecoder's decode thread: runs decodeStep until the end of the track, a full buffer or
 * stop(), then releases the codec and the extractor and marks the decoding finished.
 */
final class AudioDecodeTask implements Runnable {

    private final AudioDecoder decoder;

    AudioDecodeTask(AudioDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public void run() {
        decoder.running.set(true);
        try {
            while (decoder.running.get() && AudioDecoder.decodeStep(decoder) == 0) {
            }
            decoder.codec.stop();
        } catch (Exception e) {
            LSOLog.e("audio decode failed", e);
        }
        decoder.codec.release();
        AudioDecoder.clearCodec(decoder);
        decoder.extractor.release();
        decoder.extractor = null;
        decoder.decodeFinished.set(true);
        AudioDecoder.clearDecodeThread(decoder);
    }
}
