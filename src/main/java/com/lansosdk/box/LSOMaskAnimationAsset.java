package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.JsonReader;

import com.lansosdk.LanSongAe.AeFrameDrawable;
import com.lansosdk.LanSongAe.utils.CompositionParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the mask frames shared by LSOMaskAnimation. Json frames are drawn on a background thread
 * that readers join through waitForLoad().
 */
public class LSOMaskAnimationAsset extends LSOAsset {
    protected List<Bitmap> bitmaps = null;
    boolean ownsBitmaps;
    private long durationUs;
    Thread loadThread = null;

    /**
     * 构造函数
     * <p>
     * 传入的是一个全尺寸的序列帧图片;
     */
    public LSOMaskAnimationAsset(List<Bitmap> theBitmap, long time) {
        // A null or empty list leaves bitmaps null, and getSize() then reports 0.
        if (theBitmap != null && theBitmap.size() > 0) {
            this.bitmaps = theBitmap;
            this.durationUs = time;
        } else {
            this.bitmaps = null;
            LSOLog.e("LSOMaskAnimation create error.");
        }
    }

    /**
     * 构造函数
     * <p>
     * 在后台线程中把json动画的每一帧画成图片;
     *
     * @param jsonPath 一个Json的文件路径.
     * @param time     maskAnimation的时长
     */
    public LSOMaskAnimationAsset(String jsonPath, long time) throws IOException {
        AeFrameDrawable json = new AeFrameDrawable(jsonPath);
        JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(jsonPath)));
        json.setComposition(CompositionParser.parse(reader));
        if (json.getFrameWidth() > 0 && json.getFrameHeight() > 0 && json.getFrameCount() > 0) {
            this.durationUs = time;

            // loadFrames writes into this asset through MaskLoadTaskAsset. The bitmaps are null
            // until that finishes.
            if (loadThread == null) {
                loadThread = new Thread(new MaskLoadTaskAsset(this, json));
                loadThread.start();
            }
        } else {
            this.bitmaps = null;
            LSOLog.e("LSOMaskAnimation create error.");
        }
    }

    /**
     * 把json动画的每一帧画到一张bitmap中, 底图为全白.
     */
    static ArrayList<Bitmap> loadFrames(AeFrameDrawable json) throws IOException {
        // An int of -1 has every bit set, so the white background does not depend on byte order.
        // Each frame is a full ARGB_8888 bitmap of w*h*4 bytes.
        if (json.getFrameWidth() > 0 && json.getFrameHeight() > 0 && json.getFrameCount() > 0) {
            int pixelCount = json.getFrameWidth() * json.getFrameHeight();
            int[] pixels = new int[pixelCount];
            for (int p = 0; p < pixelCount; p++) {
                pixels[p] = -1;
            }
            Bitmap background = Bitmap.createBitmap(json.getFrameWidth(), json.getFrameHeight(), Bitmap.Config.ARGB_8888);
            background.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
            json.setBackgroundBitmap(background);
            ArrayList<Bitmap> list = new ArrayList<>();
            for (int frame = 0; frame < json.getFrameCount(); frame++) {
                Bitmap bitmap = Bitmap.createBitmap(json.getFrameWidth(), json.getFrameHeight(), Bitmap.Config.ARGB_8888);
                json.setFrame(frame);
                json.draw(new Canvas(bitmap));
                list.add(bitmap);
            }
            return list;
        }
        return null;
    }

    static boolean markBitmapsOwned(LSOMaskAnimationAsset asset) {
        asset.ownsBitmaps = true;
        return true;
    }

    static Thread clearLoadThread(LSOMaskAnimationAsset asset) {
        asset.loadThread = null;
        return null;
    }

    protected final long getDurationUs() {
        return durationUs;
    }

    /**
     * Synchronized, so concurrent callers queue here and later ones find loadThread already null.
     * getIndex and getSize also block while the join runs.
     */
    protected final synchronized void waitForLoad() {
        if (this.loadThread != null) {
            try {
                this.loadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.loadThread = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    /**
     * An index past the end returns the last frame. Before loading finishes this returns null.
     */
    public synchronized Bitmap getIndex(int index) {
        if (bitmaps != null) {
            if (index < bitmaps.size()) {
                return bitmaps.get(index);
            } else {
                return bitmaps.get(bitmaps.size() - 1);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns 0 while frames are still loading or after release.
     */
    public synchronized int getSize() {
        if (bitmaps != null) {
            return bitmaps.size();
        } else {
            return 0;
        }
    }

    @Override
    public void release() {
        // Only bitmaps drawn from json are recycled. A list passed in by the caller is left as is.
        if (ownsBitmaps && bitmaps != null) {
            for (Bitmap bit : bitmaps) {
                bit.recycle();
            }
            bitmaps.clear();
            bitmaps = null;
        }
    }
}
