package com.lansosdk.LanSongFilter;

/** Skin smoothing on the renderers' built-in beauty program. */
public class LanSongBeautyFilter extends LanSongBeautyAdvanceFilter {
}
