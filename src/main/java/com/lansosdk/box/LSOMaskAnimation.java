/*
 * Blends a sequence of mask bitmaps over an input texture during the animation's active time.
 * Frames come from a caller's bitmap list, a shared LSOMaskAnimationAsset, or a JSON animation
 * drawn to bitmaps on a background thread. draw waits for loading to finish, then on the first
 * active frame builds the blend filter and renderer and shows frame 0. Later frames pick an index
 * from the elapsed fraction of durationUs and hold the last frame near the end. Leaving the active
 * range tears down the GPU objects, so re-entering starts again at frame 0.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.JsonReader;

import com.lansosdk.aex.AeDrawable;
import com.lansosdk.aex.parser.AexJsonLoadTask;
import com.lansosdk.LanSongFilter.LSOXMaskBlendFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 遮罩动画。<br>
 * 一般是png序列帧图片,被用在视频的遮罩效果中;<br>
 */
public class LSOMaskAnimation extends LSOAnimationOld {
    private LSOMaskAnimationAsset asset;
    List<Bitmap> bitmaps = null;
    /**
     * Set only through markBitmapsOwned; releaseResources recycles the list only when it is set,
     * so a caller's list is left alone by default.
     */
    boolean ownsBitmaps;
    private GlFrameRenderer blender = null;
    private LSOXMaskBlendFilter blendFilter = null;
    private int viewX, viewY, viewWidth, viewHeight;
    /**
     * Highest valid frame index; draw recomputes it from the current source on every active frame.
     */
    private int lastIndex;
    private boolean filterInitialized = false;
    /**
     * Once set, the last frame is held until the animation leaves its active range.
     */
    private boolean lastFrameReached = false;
    /**
     * volatile so draw sees a thread set or cleared from another thread.
     */
    volatile Thread loadThread = null;

    /**
     * 构造函数
     * <p>
     * 传入的是一个全尺寸的序列帧图片;
     */
    public LSOMaskAnimation(List<Bitmap> theBitmap, long time) {
        if (theBitmap != null && theBitmap.size() > 0) {
            this.bitmaps = theBitmap;
            this.durationUs = time;
            // A null or empty list leaves bitmaps null, and draw then only logs and returns the
            // input texture.
            this.lastIndex = bitmaps.size() - 1;
        } else {
            this.bitmaps = null;
            LSOLog.e("LSOMaskAnimation create error.");
        }
    }

    /**
     * 通过Asset构建;
     */
    public LSOMaskAnimation(LSOMaskAnimationAsset asset) throws NullPointerException {
        if (asset == null || asset.isReleased()) {
            throw new NullPointerException("LSOMaskAnimationAsset maybe null or is released.");
        }
        this.asset = asset;
        this.durationUs = this.asset.getDurationUs();
    }

    /**
     * 构造函数
     * <p>
     * 在后台线程中把json动画的每一帧画成图片;
     *
     * @param jsonPath 一个Json的文件路径.
     * @param time     maskAnimation的时长
     */
    public LSOMaskAnimation(String jsonPath, long time) throws IOException {
        // The JSON is parsed on the calling thread; only drawing the frames runs on the background
        // thread.
        AeDrawable json = new AeDrawable(jsonPath);
        JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(jsonPath)));
        json.setComposition(AexJsonLoadTask.parseComposition(reader));
        if (json.getWidth() > 0 && json.getHeight() > 0 && json.getTotalFrames() > 0) {
            this.durationUs = time;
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
        // -1 sets every bit, so each background pixel is opaque white. Every frame gets its own
        // full-size bitmap, for example 500x500 at 4 bytes is 1,000,000 bytes per frame, so 100
        // frames take about 100 MB. Returns null when size or frame count is zero.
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
     * Sets the flag that lets releaseResources recycle the bitmaps; always returns true.
     */
    static boolean markBitmapsOwned(LSOMaskAnimation animation) {
        animation.ownsBitmaps = true;
        return true;
    }

    /**
     * Clears the thread reference that draw would otherwise join; always returns null.
     */
    static Thread clearLoadThread(LSOMaskAnimation animation) {
        animation.loadThread = null;
        return null;
    }

    @Override
    protected final void releaseResources() {
        if (ownsBitmaps && bitmaps != null) {
            for (Bitmap bit : bitmaps) {
                bit.recycle();
            }
            bitmaps.clear();
            bitmaps = null;
        }
        blendFilter = null;
        filterInitialized = false;
        if (blender != null) {
            blender.release();
            blender = null;
        }
    }

    @Override
    protected final void setViewport(int x, int y, int width, int height) {
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    @Override
    public int draw(int texId, Layer overlay, long presentationTimeUs) {
        if (!isActive(presentationTimeUs)) {

            lastFrameReached = false; // maskAnimation结束了，把标志位置false.

            // filterInitialized is set only once draw has passed loading, so this runs only after
            // setup was reached.
            if (filterInitialized) {
                blendFilter.onDestroy();
                blendFilter = null;
                if (blender != null) {
                    blender.release();
                    blender = null;
                }
                filterInitialized = false;
            }

            return texId;
        }

        // Blocks the drawing thread until background frame drawing has finished.
        if (asset != null) {
            asset.waitForLoad();
        } else {
            Thread load = loadThread;
            if (load != null) {
                try {
                    load.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loadThread = null;
            }
        }

        if (asset == null && (this.bitmaps == null || this.bitmaps.size() == 0)) {
            LSOLog.e("LSOMaskAnimation  ERROR  bitmap list size()==0");
            return texId;
        }

        filterInitialized = true;

        this.lastIndex = (asset != null ? asset.getSize() : bitmaps.size()) - 1;

        // The first active frame always shows frame 0 and returns before any index is computed.
        if (blender == null) {
            blendFilter = new LSOXMaskBlendFilter();
            if (asset != null) {
                blendFilter.setBitmapOnGPU(asset.getIndex(0), false);
            } else if (bitmaps != null) {
                blendFilter.setBitmapOnGPU(bitmaps.get(0), false);
            }
            blender = new GlFrameRenderer(viewWidth, viewHeight, viewWidth, viewHeight);
            blender.setFilter(blendFilter);
            blender.drawFrame(texId);
            return blender.getTextureId();
        }

        int frameSize = asset != null ? asset.getSize() : bitmaps.size();
        int requestedIndex = 0;

        // 如果已经渲染到最后一帧, 之后还是使用最后一帧.
        if (lastFrameReached || presentationTimeUs > (startTimeUs + durationUs - 40000)) {
            lastFrameReached = true;
            requestedIndex = frameSize - 1;
        } else {
            // For example pts 500,000 of 2,000,000 with 50 frames gives 0.25 and index 12. Above
            // 0.99 the fraction becomes 1.0, giving index 50, which the next step caps.
            float percent = ((float) (presentationTimeUs - this.startTimeUs)) / ((float) durationUs);
            if (percent > 0.99)
                percent = 1.0f;
            requestedIndex = (int) (percent * frameSize);
            if (requestedIndex == frameSize - 1) {
                lastFrameReached = true;
            }
        }
        // Caps the index at lastIndex, so a fraction of 1.0 selects the last frame.
        int index = ByteArrayUtils.min(requestedIndex, lastIndex);
        if (asset != null) {
            blendFilter.setBitmapOnGPU(asset.getIndex(index), false);
        } else {
            blendFilter.setBitmapOnGPU(bitmaps.get(index), false);
        }
        blender.drawFrame(texId);
        return blender.getTextureId();
    }
}
