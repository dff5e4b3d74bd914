/*
 * A GLSL filter that raises contrast. Each channel below 0.5 becomes 2c², and from 0.5 up it
 * becomes 1 − 2(1 − c)²; so 0.25 gives 0.125 and 0.75 gives 0.875. Alpha is kept.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

/** The overlay blend of the picture on itself. */
public class OverlayFilter extends LanSongFilter {
    public OverlayFilter() {
        super(NO_FILTER_VERTEX_SHADER, "varying vec2 textureCoordinate;\nvoid main() {\n  vec2 t = textureCoordinate;\n"
                + "  vec4 c = texture2D(inputImageTexture, t);\n  gl_FragColor = vec4(mix(2.0 * c.rgb * c.rgb, 1.0 - 2.0 * (1.0 - c.rgb) * (1.0 - c.rgb), step(0.5, c.rgb)), c.a);\n}\n");
    }
}
