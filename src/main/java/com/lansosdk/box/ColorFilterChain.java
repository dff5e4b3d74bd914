/*
 * Applies brightness, contrast, exposure, hue, saturation and white balance to a texture in one
 * fragment-shader pass. Each setter maps its "percent 2x" value to a uniform and stores it in
 * values. The Adjust filter sends all stored values again when it initialises. render() draws a
 * texture through a FilterRenderer of the given size, and release() destroys that renderer.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * The layer's colour adjustments in one pass. Each value is a "percent 2x": 1 leaves the picture
 * as it is, 0 and 2 are the ends (brightness -0.5..+0.5, contrast and saturation 0..2x, exposure
 * -1..+1 stop, hue -180..+180 degrees, white balance cooler..warmer).
 */
public class ColorFilterChain {
    /**
     * The order of steps is brightness, then contrast about mid-grey, exposure in stops, hue as a
     * rotation about the grey axis (k is 1/sqrt 3), saturation as a mix with luma, and warmth as
     * more red and less blue. Alpha passes through unchanged.
     */
    private static final String SHADER = "varying vec2 textureCoordinate;\nuniform float brightness;\n"
            + "uniform float contrast;\nuniform float exposure;\nuniform float hue;\nuniform float saturation;\n"
            + "uniform float warmth;\nvoid main() {\n  vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "  vec3 rgb = (c.rgb + brightness - 0.5) * contrast + 0.5;\n  rgb = rgb * exp2(exposure);\n"
            + "  float k = 0.57735, ch = cos(hue), sh = sin(hue);\n"
            + "  rgb = rgb * ch + cross(vec3(k), rgb) * sh + vec3(k) * dot(vec3(k), rgb) * (1.0 - ch);\n"
            + "  rgb = mix(vec3(dot(rgb, vec3(0.299, 0.587, 0.114))), rgb, saturation);\n"
            + "  rgb += vec3(warmth, 0.0, -warmth) * 0.2;\n  gl_FragColor = vec4(rgb, c.a);\n}\n";
    /**
     * The index of each name is the index used in values and in set(), so the three must stay in
     * the same order.
     */
    private static final String[] NAMES = {"brightness", "contrast", "exposure", "hue", "saturation", "warmth"};
    /** The uniforms' values; the "percent 2x" of each is 1 here. */
    final float[] values = {0, 1, 0, 0, 1, 0};
    private final Adjust filter = new Adjust();
    private final FilterRenderer renderer;

    private final class Adjust extends LanSongFilter {
        Adjust() {
            super(NO_FILTER_VERTEX_SHADER, SHADER);
        }

        /**
         * Sends every stored value to the new program, so settings made before the filter was
         * initialised still take effect.
         */
        @Override
        protected void onInit() {
            for (int i = 0; i < NAMES.length; i++) {
                setFloat(NAMES[i], values[i]);
            }
        }

        void set(int i, float value) {
            values[i] = value;
            setFloat(NAMES[i], value);
        }
    }

    public ColorFilterChain(int width, int height) {
        renderer = new FilterRenderer(width, height, filter);
    }

    /**
     * 1.5 gives 0.25. The shader adds this to each channel.
     */
    public void setBrightness(float percent2x) {
        filter.set(0, (percent2x - 1) / 2);
    }

    public void setContrast(float percent2x) {
        filter.set(1, percent2x);
    }

    /**
     * 2 gives +1 stop, which exp2 turns into twice the light. 0 gives half.
     */
    public void setExposure(float percent2x) {
        filter.set(2, percent2x - 1);
    }

    /**
     * 0 gives -π and 2 gives +π radians, the -180..+180 degree range.
     */
    public void setHue(float percent2x) {
        filter.set(3, (float) ((percent2x - 1) * Math.PI));
    }

    public void setSaturation(float percent2x) {
        filter.set(4, percent2x);
    }

    /**
     * 2 gives warmth 1, which the shader turns into red +0.2 and blue -0.2.
     */
    public void setWhiteBalance(float percent2x) {
        filter.set(5, percent2x - 1);
    }

    protected int render(int texture) {
        return renderer.renderTexture(texture);
    }

    protected void release() {
        renderer.destroy();
    }
}
