package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

/** The identity tone curve; a curve is not given by any caller. */
public class ToneCurveFilter extends LanSongFilter {
    public ToneCurveFilter() {
        super(NO_FILTER_VERTEX_SHADER, "varying vec2 textureCoordinate;\nvoid main() {\n  vec2 t = textureCoordinate;\n"
                + "  vec4 c = texture2D(inputImageTexture, t);\n  gl_FragColor = c;\n}\n");
    }
}
