package com.lansosdk.box;

import com.lansosdk.aex.AeDrawable;

import java.util.List;

/**
 * Draws a mask JSON's frames on a loader thread and hands them to their animation or asset, which
 * then owns them. It calls no synchronized method of the asset: waitForLoad joins this thread
 * while holding the asset's lock.
 */
final class MaskLoadTask implements Runnable {
    private final LSOMaskAnimation animation;
    private final LSOMaskAnimationAsset asset;
    private final AeDrawable json;

    MaskLoadTask(LSOMaskAnimation animation, AeDrawable json) {
        this.animation = animation;
        this.asset = null;
        this.json = json;
    }

    MaskLoadTask(LSOMaskAnimationAsset asset, AeDrawable json) {
        this.animation = null;
        this.asset = asset;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            List<android.graphics.Bitmap> frames = asset != null
                    ? LSOMaskAnimationAsset.loadFrames(json) : LSOMaskAnimation.loadFrames(json);
            if (asset != null) {
                asset.bitmaps = frames;
                LSOMaskAnimationAsset.markBitmapsOwned(asset);
                LSOMaskAnimationAsset.clearLoadThread(asset);
            } else {
                animation.bitmaps = frames;
                LSOMaskAnimation.markBitmapsOwned(animation);
                LSOMaskAnimation.clearLoadThread(animation);
            }
        } catch (Exception e) {
            LSOLog.e("mask json frames can't be drawn", e);
        }
    }
}
