/*
 * Multiplies the input by a mask picture's red channel. setBitmapOnGPU queues the upload as a draw
 * task, onDrawArraysPre binds the uploaded texture to unit 3 before each draw, and onDestroy frees
 * that texture along with the program.
 */
package com.lansosdk.LanSongFilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Keeps the input where the mask bitmap is white: the mask's red channel scales the alpha. The
 * mask is the second texture (unit 3, "inputImageTexture2").
 */
public class LanSongMaskBlendFilter extends LanSongFilter {
    /**
     * Both the colour and the alpha are scaled by the mask's red value: a red of 0.5 halves all
     * four channels, and a red of 0 gives transparent black.
     */
    public static final String SHADER = "varying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture2;\n"
            + "void main() {\n  vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "  gl_FragColor = c * texture2D(inputImageTexture2, textureCoordinate).r;\n}\n";
    /**
     * -1 means no texture yet; the first upload creates one and later uploads reuse it.
     */
    private int maskTexture = -1;

    public LanSongMaskBlendFilter() {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }

    /** Uploads the mask on the next draw; recycle frees the bitmap afterwards. */
    public void setBitmapOnGPU(final Bitmap bitmap, final boolean recycle) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Created inside the draw task because GL calls need the renderer's context, which
                // is current while the queued tasks run.
                if (maskTexture == -1) {
                    int[] ids = new int[1];
                    GLES20.glGenTextures(1, ids, 0);
                    maskTexture = ids[0];
                }
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                // Recycled only after texImage2D, since the upload reads the bitmap's pixels.
                if (recycle) {
                    bitmap.recycle();
                }
            }
        });
    }

    @Override
    public void onDrawArraysPre() {
        if (maskTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
            // Points the sampler at unit 3 on every draw, then makes unit 0 active again so later
            // texture binds do not replace the mask.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(getProgramId(), "inputImageTexture2"), 3);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{maskTexture}, 0);
        // Reset so a later upload makes a new texture instead of binding the deleted id.
        maskTexture = -1;
    }
}
