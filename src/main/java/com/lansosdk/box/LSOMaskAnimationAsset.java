/*
 * Holds a list of mask bitmaps that LSOMaskAnimation instances can share. The list comes either
 * from the caller or from a JSON animation drawn to bitmaps on a background thread. waitForLoad
 * joins that thread, and getIndex and getSize read the list under this object's lock. release
 * recycles the bitmaps only when markBitmapsOwned has flagged them.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.JsonReader;

import com.lansosdk.aex.AeDrawable;
import com.lansosdk.aex.parser.AexJsonLoadTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class LSOMaskAnimationAsset extends LSOAsset {
    /**
     * Null until loading completes, or when the input was empty or invalid.
     */
    protected List<Bitmap> bitmaps = null;
    /**
     * A caller's list stays unowned unless markBitmapsOwned is called, so release leaves it alone.
     */
    boolean ownsBitmaps;
    private long durationUs;
    volatile Thread loadThread = null;

    /**
     * 构造函数
     * <p>
     * 传入的是一个全尺寸的序列帧图片;
     */
    public LSOMaskAnimationAsset(List<Bitmap> theBitmap, long time) {
        // An empty or null list leaves bitmaps null; getSize then reports 0 and getIndex returns
        // null.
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
        AeDrawable json = new AeDrawable(jsonPath);
        // Parsing runs on the calling thread before any background work starts.
        JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(jsonPath)));
        json.setComposition(AexJsonLoadTask.parseComposition(reader));
        if (json.getWidth() > 0 && json.getHeight() > 0 && json.getTotalFrames() > 0) {
            this.durationUs = time;

            // loadFrames writes into this asset through MaskLoadTask. The bitmaps are null
            // until that finishes.
            if (loadThread == null) {
                loadThread = new Thread(new MaskLoadTask(this, json));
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
    static ArrayList<Bitmap> loadFrames(AeDrawable json) throws IOException {
        // Every frame is drawn onto the same white background into a new ARGB_8888 bitmap, so
        // memory grows with width, height and frame count. Returns null when any of them is zero.
        if (json.getWidth() > 0 && json.getHeight() > 0 && json.getTotalFrames() > 0) {
            int pixelCount = json.getWidth() * json.getHeight();
            int[] pixels = new int[pixelCount];
            for (int p = 0; p < pixelCount; p++) {
                pixels[p] = -1;
            }
            Bitmap background = Bitmap.createBitmap(json.getWidth(), json.getHeight(), Bitmap.Config.ARGB_8888);
            background.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
            json.setBackgroundBitmap(background);
            ArrayList<Bitmap> list = new ArrayList<>();
            for (int frame = 0; frame < json.getTotalFrames(); frame++) {
                Bitmap bitmap = Bitmap.createBitmap(json.getWidth(), json.getHeight(), Bitmap.Config.ARGB_8888);
                json.setFrame(frame);
                json.draw(new Canvas(bitmap));
                list.add(bitmap);
            }
            return list;
        }
        return null;
    }

    /**
     * Marks the list as owned so release recycles it; always returns true.
     */
    static boolean markBitmapsOwned(LSOMaskAnimationAsset asset) {
        asset.ownsBitmaps = true;
        return true;
    }

    /**
     * Clears the thread that waitForLoad would join; always returns null.
     */
    static Thread clearLoadThread(LSOMaskAnimationAsset asset) {
        asset.loadThread = null;
        return null;
    }

    protected final long getDurationUs() {
        return durationUs;
    }

    /**
     * Synchronized, so when several callers wait, the first joins the thread and the rest find it
     * already cleared.
     */
    protected final synchronized void waitForLoad() {
        Thread load = this.loadThread;
        if (load != null) {
            try {
                load.join();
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
     * An index past the end returns the last bitmap, for example size 30 and index 45 return
     * bitmap 29. Returns null while nothing is loaded.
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

    public synchronized int getSize() {
        if (bitmaps != null) {
            return bitmaps.size();
        } else {
            return 0;
        }
    }

    @Override
    public void release() {
        super.release();
        // Only owned bitmaps are recycled; afterwards the list is null, and getSize reports 0.
        if (ownsBitmaps && bitmaps != null) {
            for (Bitmap bit : bitmaps) {
                bit.recycle();
            }
            bitmaps.clear();
            bitmaps = null;
        }
    }
}
