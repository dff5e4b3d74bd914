package com.lansosdk.box;

import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.aex.LSOAexJson;

import java.util.List;

/** What one AE composition plays: the template, and optionally a background video, an MV and a sound. */
public class LSOAexModule {
    public LSOAexJson composition;
    public LSOVideoAsset videoAsset;
    public LSOMVAsset mvAsset;
    public String audioPath;

    public LSOAexModule(LSOAexJson composition) {
        this.composition = composition;
    }

    public List<LSOAexImage> getAexImageList() {
        return composition != null ? composition.getAexImageList() : null;
    }
}
