/*
 * A TextureView that, once a positive video size is set, measures to the largest box with the
 * video's aspect ratio that fits the space the parent offers. Until then it measures like a plain
 * TextureView.
 */
package com.lansosdk.videoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/** A TextureView that, once told the video's size, measures to the video's aspect inside its room. */
public class TextureRenderView extends TextureView {
    private int videoWidth;
    private int videoHeight;

    public TextureRenderView(Context context) {
        super(context);
    }

    public TextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        // Triggers a new measure pass so the new aspect ratio takes effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = room(widthMeasureSpec, videoWidth);
        int height = room(heightMeasureSpec, videoHeight);
        // Compares the two ratios by cross-multiplying in long to avoid overflow. For example, a
        // 1920x1080 video in 1080x1920 room gives 1920*1920 > 1080*1080, so height becomes
        // 1080*1080/1920 = 607.
        if ((long) videoWidth * height > (long) width * videoHeight) {
            height = (int) ((long) width * videoHeight / videoWidth);
        } else {
            width = (int) ((long) height * videoWidth / videoHeight);
        }
        setMeasuredDimension(width, height);
    }

    private static int room(int spec, int wanted) {
        // UNSPECIFIED carries no usable size, so the video's own dimension is used; AT_MOST and
        // EXACTLY both give the spec's size.
        return MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? wanted : MeasureSpec.getSize(spec);
    }
}
