package com.lansosdk.box;

/**
 * A layer's entrance, exit or timed animation: an AE JSON played over the layer like an effect.
 * kind 1 starts with the layer, 2 ends with it, 3 starts at a time in the composition.
 */
public class LSOAnimation extends LSOEffect {
    public LSOAnimation(String jsonPath, long layerStartUs, long layerDurationUs, int kind) throws Exception {
        super(jsonPath, layerStartUs, layerDurationUs);
        this.layerStartUs = layerStartUs;
    }

    private final long layerStartUs;

    /** Places the animation without the range check of setStartTimeOfComp. */
    protected void setStartTimeOfCompInternal(long startUs) {
        setStartTimeOfCompAndLayerStartTime(startUs, layerStartUs);
    }
}
