package com.lansosdk.LanSongFilter;

/** A box-like blur in two passes, horizontal then vertical, of a wider reach. */
public class LanSongBlurFilter extends LanSongFilter {
    private final LanSongFilter horizontal = new LanSongFilter(NO_FILTER_VERTEX_SHADER, LanSongGaussianBlurFilter.pass(0.01f, 0f));
    private final LanSongFilter vertical = new LanSongFilter(NO_FILTER_VERTEX_SHADER, LanSongGaussianBlurFilter.pass(0f, 0.01f));

    public LanSongBlurFilter() {
        horizontal.setFloat("blurSize", 1f);
        vertical.setFloat("blurSize", 1f);
    }

    public LanSongFilter getBlurTime1() {
        return horizontal;
    }

    public LanSongFilter getBlurTime2() {
        return vertical;
    }
}
