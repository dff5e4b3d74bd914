package com.lansosdk.videoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

// SKELETON: issue 3 writes the measuring.
public class TextureRenderView extends TextureView {
    public TextureRenderView(Context context) {
        super(context);
    }

    public TextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
    }
}
