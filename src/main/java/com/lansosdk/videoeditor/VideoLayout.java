package com.lansosdk.videoeditor;

import com.lansosdk.box.AudioPathExtractor;
import android.os.Handler;
import android.os.Looper;

import com.lansosdk.box.DrawPad;
import com.lansosdk.box.DrawPadUpdateMode;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.SurfaceVideoLayer;
import com.lansosdk.box.onDrawPadProgressListener;

import java.io.File;

public class VideoLayout extends VideoEditor {
    private static final int FRAME_RATE = 25;

    private int bitRate = 0;
    private onVideoEditorProgressListener progressListener;

    public void setEncodeBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /** Called on the looper of the thread that runs the job (the main looper if it has none). */
    public void setOnProgressListener(onVideoEditorProgressListener listener) {
        progressListener = listener;
    }

    /** @return a new mp4 holding only the file's video track, or null when it has none. */
    public String executeGetVideoTrack(String path) {
        return AudioPathExtractor.copyTrack(path, "video/", ".mp4");
    }

    /**
     * Lays the videos into one width x height frame: each is scaled to scaleW x scaleH and drawn
     * with its top-left corner at (x, y), later ones over earlier ones, one frame for each frame
     * of the first video. The output keeps the audio of the videos that have one.
     *
     * @return the new mp4's path, or null on failure (the error is logged).
     */
    public String executeLayoutScale2Video(int width, int height, VideoLayoutParam... params) {
        if (params == null || params.length == 0) {
            LSOLog.e("executeLayoutScale2Video: no video given");
            return null;
        }
        MediaInfo[] infos = new MediaInfo[params.length];
        for (int i = 0; i < params.length; i++) {
            infos[i] = new MediaInfo(params[i].video);
            if (!infos[i].prepare() || !infos[i].hasVideo()) {
                LSOLog.e("executeLayoutScale2Video: no video in " + params[i].video);
                return null;
            }
        }
        final long durationUs = infos[0].getDurationUs();
        String dstPath;
        try {
            dstPath = File.createTempFile("layout", ".mp4").getAbsolutePath();
        } catch (Exception e) {
            LSOLog.e("executeLayoutScale2Video: no temp file", e);
            return null;
        }
        int rate = bitRate > 0 ? bitRate : width * height * 4;
        DrawPad pad = new DrawPad(width, height, rate, FRAME_RATE, dstPath);
        pad.setOnDrawPadProgressListener(new onDrawPadProgressListener() {
            @Override
            public void onProgress(DrawPad p, long currentTimeUs) {
                if (progressListener != null && durationUs > 0) {
                    progressListener.onProgress(VideoLayout.this, (int) Math.min(99, currentTimeUs * 100 / durationUs));
                }
            }
        });
        for (int i = 0; i < params.length; i++) {
            if (infos[i].hasAudio()) {
                pad.addAudioTrack(params[i].video);
            }
        }
        boolean done = false;
        if (pad.setup()) {
            for (int i = 0; i < params.length; i++) {
                VideoLayoutParam p = params[i];
                SurfaceVideoLayer layer = new SurfaceVideoLayer(p.video, infos[i].getWidth(), infos[i].getHeight(),
                        width, height, DrawPadUpdateMode.AUTO_FLUSH);
                pad.addLayer(layer);
                layer.setScaledValue(p.scaleW, p.scaleH);
                layer.setPosition(p.x, p.y);
            }
            done = pad.run();
        }
        pad.release();
        if (!done) {
            new File(dstPath).delete();
            return null;
        }
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.onProgress(VideoLayout.this, 100);
                }
            }
        });
        return dstPath;
    }
}
