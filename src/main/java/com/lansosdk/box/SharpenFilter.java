/*
 * A one-pass GLSL sharpen that adds half the Laplacian to each pixel: 4c minus the four samples
 * 0.002 texture units away on each axis. On a flat area the difference is zero, so the pixel is
 * unchanged.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

/** Sharpens by the difference to the four neighbours. */
public class SharpenFilter extends LanSongFilter {
    public SharpenFilter() {
        super(NO_FILTER_VERTEX_SHADER, "varying vec2 textureCoordinate;\nvoid main() {\n  vec2 t = textureCoordinate;\n"
                + "  vec4 c = texture2D(inputImageTexture, t);\n  gl_FragColor = c + (4.0 * c - texture2D(inputImageTexture, t + vec2(0.002, 0.0)) - texture2D(inputImageTexture, t - vec2(0.002, 0.0)) - texture2D(inputImageTexture, t + vec2(0.0, 0.002)) - texture2D(inputImageTexture, t - vec2(0.0, 0.002))) * 0.5;\n}\n");
    }
}
