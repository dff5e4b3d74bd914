/*
 * Holds one callback, onCompleted, which is handed a path as a String.
 */
package com.lansosdk.box;

public interface OnAudioPadExecuteCompletedListener {
    void onCompleted(String path);
}
