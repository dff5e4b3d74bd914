package com.lansosdk.box;

import android.media.MediaMuxer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An export's sound: each added file mixed from its start time, as AudioPad does it, over a
 * silent clock of the duration, into an AAC .m4a of its own.
 */
final class AudioMixdown {
    private final List<FileAudioLayer> layers = new ArrayList<>();
    private final List<String> pcmFiles = new ArrayList<>();
    private long durationUs;
    private String outputPath;

    void setDurationUs(long us) {
        durationUs = us;
    }

    /** @return the layer to set volume and looping on, or null when the file has no sound. */
    FileAudioLayer addAudio(String path, long durUs, long startUs) {
        if (path == null) {
            return null;
        }
        String pcm = FileUtils2.createTempPath();
        pcmFiles.add(pcm);
        long us = AudioPad.decodeToPcm(path, pcm);
        if (us <= 0) {
            return null;
        }
        FileAudioLayer layer = new FileAudioLayer(pcm, us);
        layer.setStartOffsetUs(startUs);
        layers.add(layer);
        return layer;
    }

    /** Writes the mix; getOutputPath then names it, or stays null when nothing was mixed. */
    void mix() {
        if (layers.isEmpty()) {
            return;
        }
        String path = FileUtils2.createTempPath() + ".m4a";
        MediaMuxer muxer = null;
        AacEncoderSink sink = null;
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            sink = new AacEncoderSink(muxer);
            SilentAudioLayer clock = new SilentAudioLayer(durationUs);
            AudioLayerBase last = clock;
            for (FileAudioLayer layer : layers) {
                last.addLayer(layer);
                last = layer;
            }
            last.addLayer(sink);
            while (clock.writeNextChunk()) {
            }
            sink.finish();
            muxer.stop();
            outputPath = path;
        } catch (Exception e) {
            LSOLog.e("AudioMixdown: mix failed", e);
        } finally {
            if (sink != null) {
                sink.release();
            }
            if (muxer != null) {
                muxer.release();
            }
            for (String pcm : pcmFiles) {
                new File(pcm).delete();
            }
        }
    }

    String getOutputPath() {
        return outputPath;
    }
}
