package com.lansosdk.LanSongFilter;

/** A GPU filter that a layer's picture can be drawn through. */
public class LanSongFilter {
}
