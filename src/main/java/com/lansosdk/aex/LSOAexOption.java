package com.lansosdk.aex;

import com.lansosdk.box.LSOScaleType;

/**
 * How a picture or video shows in its template slot; the defaults when none is given.
 */
public class LSOAexOption {
    /** Where a video's part starts. */
    public long startTimeUs;
    /** How the source fits its slot: crop-filled unless set. */
    public LSOScaleType scaleType = LSOScaleType.CROP_FILL_COMPOSITION;
}
