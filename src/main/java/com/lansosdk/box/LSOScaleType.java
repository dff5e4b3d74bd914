package com.lansosdk.box;

/** How a layer's asset is sized in the composition. */
public enum LSOScaleType {
    /** The asset's own size. */
    ORIGINAL,
    /** Fitted inside the composition, keeping the aspect. */
    VIDEO_SCALE_TYPE,
    /** Covering the composition, keeping the aspect (cropped). */
    CROP_FILL_COMPOSITION,
    /** Stretched to the composition's size. */
    FILL_COMPOSITION
}
