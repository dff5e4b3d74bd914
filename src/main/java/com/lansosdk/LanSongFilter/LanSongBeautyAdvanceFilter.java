/*
 * Smooths the picture by blending each pixel toward the mean of its four neighbours. The level
 * uniform is queued in onInit and in setBeautyLevel, and the neighbour step is queued whenever the
 * output size changes; each reaches the program when the queued tasks run at the next draw.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/** Skin smoothing: mixes each pixel with its neighbours' average by the level (0 to 1). */
public class LanSongBeautyAdvanceFilter extends LanSongFilter {
    public static final String SHADER = "varying vec2 textureCoordinate;\nuniform float level;\n"
            + "uniform vec2 step;\nvoid main() {\n  vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "  vec4 s = texture2D(inputImageTexture, textureCoordinate + vec2(step.x, 0.0))"
            + " + texture2D(inputImageTexture, textureCoordinate - vec2(step.x, 0.0))"
            + " + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, step.y))"
            + " + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, step.y));\n"
            + "  gl_FragColor = mix(c, s * 0.25, level);\n}\n";
    private float level = 0.5f;

    public LanSongBeautyAdvanceFilter() {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }

    @Override
    protected void onInit() {
        // Queues the stored level (0.5 unless set) so the newly linked program gets it on its
        // first draw.
        setBeautyLevel(level);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        final int program = getProgramId();
        // Neighbours sit two pixels away on each axis: a 720-wide output gives step.x = 2/720 ≈
        // 0.0028; max(1, …) keeps a zero size from dividing by zero.
        final float[] step = {2f / Math.max(1, width), 2f / Math.max(1, height)};
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, "step"), 1, step, 0);
            }
        });
    }

    /**
     * Level 0 keeps the pixel, 1 replaces it with the neighbour average, and 0.5 takes half of
     * each.
     */
    public void setBeautyLevel(float level) {
        this.level = level;
        setFloat("level", level);
    }
}
