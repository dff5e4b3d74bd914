package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A mask sequence: an AE (bodymovin) JSON whose image assets, in order, are the mask frames,
 * shown at the JSON's frame rate. Shared through FrameSourceCache with a reference count.
 */
public class EffectConfig {
    public final String path;
    private final List<String> frames = new ArrayList<>();
    private int width, height;
    private long durationUs;
    private int refCount = 1;
    private int shownIndex = -1;

    public EffectConfig(String path) {
        this.path = path;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
            width = json.optInt("w");
            height = json.optInt("h");
            double fps = json.optDouble("fr", 25);
            durationUs = (long) ((json.optDouble("op") - json.optDouble("ip")) / fps * 1000000);
            JSONArray assets = json.optJSONArray("assets");
            String dir = new File(path).getParent();
            for (int i = 0; assets != null && i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                if (asset.has("p")) {
                    frames.add(new File(new File(dir, asset.optString("u")), asset.getString("p")).getPath());
                }
            }
        } catch (Exception e) {
            LSOLog.e("mask json can't be read: " + path, e);
        }
    }

    public boolean isValid() {
        return !frames.isEmpty() && durationUs > 0;
    }

    public boolean prepare() {
        return isValid();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public long getDurationUs() {
        return durationUs;
    }

    /** The mask frame at index (clamped), or null when that frame is already the one shown. */
    public synchronized Bitmap getBitmap(long index) {
        int i = (int) Math.max(0, Math.min(frames.size() - 1, index));
        if (i == shownIndex || frames.isEmpty()) {
            return null;
        }
        shownIndex = i;
        return BitmapFactory.decodeFile(frames.get(i));
    }

    /** The frame at positionUs of a run spread over durationUs. */
    public Bitmap getBitmapByTime(long positionUs, long durationUs) {
        return getBitmap(durationUs > 0 ? positionUs * frames.size() / durationUs : 0);
    }

    /** Starts a new run: the next frame asked for is given again. */
    public synchronized void reset() {
        shownIndex = -1;
    }

    public synchronized void retain() {
        refCount++;
    }

    /** @return true when the last reference is gone. */
    public synchronized boolean decreaseRef() {
        return --refCount <= 0;
    }

    public synchronized void release() {
        frames.clear();
    }
}
