/*
 * Blurs in two separable passes, each a five-tap kernel along one axis. The outer filter only
 * builds and configures the two pass filters; getBlurBody1 gives the horizontal pass and
 * getBlurBody2 the vertical one, and the blurSize given to the constructor is queued as a uniform
 * for their first draw.
 */
package com.lansosdk.LanSongFilter;

/** A separable Gaussian blur: a horizontal then a vertical pass. */
public class LanSongGaussianBlurFilter extends LanSongFilter {
    /**
     * Taps weigh 0.4, 0.2, 0.2, 0.1 and 0.1, which sum to 1 so brightness is kept; with dx 0.004
     * and blurSize 1 the outer taps reach 0.008 of the texture width.
     */
    static String pass(float dx, float dy) {
        return "varying vec2 textureCoordinate;\nuniform float blurSize;\nvoid main() {\n"
                + "  vec2 d = vec2(" + dx + ", " + dy + ") * blurSize;\n"
                + "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate) * 0.4"
                + " + (texture2D(inputImageTexture, textureCoordinate + d) + texture2D(inputImageTexture, textureCoordinate - d)) * 0.2"
                + " + (texture2D(inputImageTexture, textureCoordinate + 2.0 * d) + texture2D(inputImageTexture, textureCoordinate - 2.0 * d)) * 0.1;\n}\n";
    }

    private final LanSongFilter horizontal = new LanSongFilter(NO_FILTER_VERTEX_SHADER, pass(0.004f, 0f));
    private final LanSongFilter vertical = new LanSongFilter(NO_FILTER_VERTEX_SHADER, pass(0f, 0.004f));

    public LanSongGaussianBlurFilter() {
        this(1f);
    }

    public LanSongGaussianBlurFilter(float blurSize) {
        horizontal.setFloat("blurSize", blurSize);
        vertical.setFloat("blurSize", blurSize);
    }

    public LanSongFilter getBlurBody1() {
        return horizontal;
    }

    public LanSongFilter getBlurBody2() {
        return vertical;
    }
}
