/*
 * Whitens the picture by moving each colour channel 15% of the way toward white, leaving alpha as
 * it is; a channel of 0.5 becomes 0.575.
 */
package com.lansosdk.LanSongFilter;

/** Whitening on the renderers' built-in program. */
public class LanSongBeautyWhiteFilter extends LanSongFilter {
    public static final String SHADER = "varying vec2 textureCoordinate;\nvoid main() {\n"
            + "  vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "  gl_FragColor = vec4(mix(c.rgb, vec3(1.0), 0.15), c.a);\n}\n";

    public LanSongBeautyWhiteFilter() {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }
}
