package com.lansosdk.videoeditor;

import com.lansosdk.box.AudioPathExtractor;

// SKELETON: issue 5 writes the layout.
public class VideoLayout extends VideoEditor {
    public void setEncodeBitRate(int bitRate) {
    }

    public void setOnProgressListener(onVideoEditorProgressListener listener) {
    }

    /** @return a new mp4 holding only the file's video track, or null when it has none. */
    public String executeGetVideoTrack(String path) {
        return AudioPathExtractor.copyTrack(path, "video/", ".mp4");
    }

    public String executeLayoutScale2Video(int width, int height, VideoLayoutParam... params) {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }
}
