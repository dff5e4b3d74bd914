package com.lansosdk.LanSongFilter;

/** The mask blend of the mask animations. */
public class LSOXMaskBlendFilter extends LanSongMaskBlendFilter {
}
