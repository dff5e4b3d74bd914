/*
 * Replaces each pixel's colour with its luminance, weighting red, green and blue by 0.299, 0.587
 * and 0.114, and keeps alpha.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

/** Grey by luminance. */
public class GrayscaleFilter extends LanSongFilter {
    public GrayscaleFilter() {
        super(NO_FILTER_VERTEX_SHADER, "varying vec2 textureCoordinate;\nvoid main() {\n  vec2 t = textureCoordinate;\n"
                + "  vec4 c = texture2D(inputImageTexture, t);\n  gl_FragColor = vec4(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.a);\n}\n");
    }
}
