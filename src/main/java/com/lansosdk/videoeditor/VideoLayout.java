package com.lansosdk.videoeditor;

// SKELETON: issue 3 writes executeGetVideoTrack, issue 5 the layout.
public class VideoLayout extends VideoEditor {
    public void setEncodeBitRate(int bitRate) {
    }

    public void setOnProgressListener(onVideoEditorProgressListener listener) {
    }

    public String executeGetVideoTrack(String path) {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }

    public String executeLayoutScale2Video(int width, int height, VideoLayoutParam... params) {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }
}
