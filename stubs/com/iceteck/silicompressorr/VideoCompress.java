package com.iceteck.silicompressorr;

import android.os.Handler;
import android.os.Looper;

import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.VideoLayout;
import com.lansosdk.videoeditor.VideoLayoutParam;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the video compressor: on a worker thread it hands the source to the SDK's own
 * encoder (VideoLayout) at half its width and height, so at a quarter of its bit rate, keeping the
 * audio, moves the result to the destination and reports start, progress and the result on the
 * main thread.
 */
public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static void compressVideoLow(final String srcPath, final String destPath, final CompressListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        listener.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                MediaInfo info = new MediaInfo(srcPath);
                if (info.prepare() && info.hasVideo()) {
                    VideoLayoutParam param = new VideoLayoutParam();
                    param.video = srcPath;
                    param.scaleW = info.getWidth() / 4 * 2;
                    param.scaleH = info.getHeight() / 4 * 2;
                    VideoLayout layout = new VideoLayout();
                    layout.setOnProgressListener(new onVideoEditorProgressListener() {
                        @Override
                        public void onProgress(VideoEditor editor, int percent) {
                            listener.onProgress(percent);
                        }
                    });
                    String out = layout.executeLayoutScale2Video(param.scaleW, param.scaleH, param);
                    try {
                        ok = out != null && Files.move(new File(out).toPath(), new File(destPath).toPath(),
                                StandardCopyOption.REPLACE_EXISTING) != null;
                    } catch (Exception e) {
                        ok = false;
                    }
                }
                final boolean success = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            listener.onSuccess();
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }
        }).start();
    }
}
