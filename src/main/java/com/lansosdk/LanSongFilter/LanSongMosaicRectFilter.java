/*
 * Pixelates one rectangle of the picture. The cell size and the rectangle are queued uniforms
 * applied on the next draw; the rectangle is given as a centre and a size in texture coordinates,
 * 0 to 1.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/** Pixelates a rectangle (centre and size as fractions of the picture) into cells of pixelWidth. */
public class LanSongMosaicRectFilter extends LanSongFilter {
    /**
     * Inside the rectangle each coordinate snaps to its cell centre: with pixel 0.02, u = 0.033
     * gives floor(1.65) = 1, so (1 + 0.5) × 0.02 = 0.03.
     */
    public static final String SHADER = "varying vec2 textureCoordinate;\nuniform float pixel;\nuniform vec4 rect;\n"
            + "void main() {\n  vec2 uv = textureCoordinate;\n"
            + "  if (abs(uv.x - rect.x) <= rect.z * 0.5 && abs(uv.y - rect.y) <= rect.w * 0.5) {\n"
            + "    uv = (floor(uv / pixel) + 0.5) * pixel;\n  }\n"
            + "  gl_FragColor = texture2D(inputImageTexture, uv);\n}\n";
    private float pixelWidth = 0.02f;

    public LanSongMosaicRectFilter() {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
        setFloat("pixel", pixelWidth);
    }

    public float getPixelWidth() {
        return pixelWidth;
    }

    /**
     * The width is a fraction of the texture, not pixels: 0.02 makes cells one fiftieth of the
     * picture wide.
     */
    public void setPixelWidth(float width) {
        pixelWidth = width;
        setFloat("pixel", width);
    }

    /**
     * cx and cy are the centre and width and height the full extent; the shader compares against
     * half of each.
     */
    public void setMosaicRect(final float cx, final float cy, final float width, final float height) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4f(GLES20.glGetUniformLocation(getProgramId(), "rect"), cx, cy, width, height);
            }
        });
    }
}
