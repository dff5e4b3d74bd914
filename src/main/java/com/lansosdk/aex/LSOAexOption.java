package com.lansosdk.aex;

import com.lansosdk.box.LSOScaleType;

/**
 * How a picture or video shows in its template slot; the defaults when none is given.
 */
public class LSOAexOption {
    /** Where a video's part starts. */
    public long startTimeUs;
    public LSOScaleType scaleType = LSOScaleType.CROP_FILL_COMPOSITION;
}
