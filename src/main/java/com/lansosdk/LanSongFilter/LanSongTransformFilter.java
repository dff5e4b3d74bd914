package com.lansosdk.LanSongFilter;

/** A filter drawn on a quad kept at the output's aspect. */
public class LanSongTransformFilter extends LanSongFilter {
}
