/*
 * Progress callback for VideoEditor jobs; VideoLayout sends 0–99 while encoding, then 100 once
 * done.
 */
package com.lansosdk.videoeditor;

public interface onVideoEditorProgressListener {
    void onProgress(VideoEditor editor, int percent);
}
