package com.lansosdk.videoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lansosdk.box.onDrawPadErrorListener;
import com.lansosdk.box.onDrawPadProgressListener;
import com.lansosdk.box.onDrawPadThreadProgressListener;

// SKELETON: issue 6 writes the camera recorder.
public class DrawPadCameraView extends FrameLayout {
    public interface doFousEventListener {
        void onFocus(int x, int y);
    }

    public interface onViewAvailable {
        void viewAvailable(DrawPadCameraView view);
    }

    public DrawPadCameraView(Context context) {
        super(context);
    }

    public DrawPadCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRealEncodeEnable(int width, int height, int bitRate, int frameRate, String path) {
    }

    public void setOnDrawPadProgressListener(onDrawPadProgressListener listener) {
    }

    public void setOnDrawPadThreadProgressListener(onDrawPadThreadProgressListener listener) {
    }

    public void setOnDrawPadErrorListener(onDrawPadErrorListener listener) {
    }

    public void setCameraParam(boolean front, Object filter) {
    }

    public void setCameraFocusListener(doFousEventListener listener) {
    }

    public void setRecordMic(boolean record) {
    }

    public void setOnViewAvailable(onViewAvailable listener) {
    }

    public boolean setupDrawPad() {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }

    public Object getCameraLayer() {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }

    public void startPreview() {
    }

    public void startRecord() {
    }

    public void stopDrawPad() {
    }

    public String segmentStop() {
        throw new UnsupportedOperationException("skeleton: filled by its SDK issue");
    }

    public boolean isRunning() {
        return false;
    }

    public int getDrawPadWidth() {
        return 0;
    }

    public int getDrawPadHeight() {
        return 0;
    }
}
