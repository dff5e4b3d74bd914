/*
 * Applies a JSON-described effect to an input texture during a time window of a parent
 * composition. The constructor picks one of two paths by scanning the file for the text "Mask".
 * The mask path draws frames from a cached EffectConfig through an IndexedLayerRenderer. The other
 * path takes the first drawable of the parsed animation and applies its per-frame position,
 * rotation, scale and opacity through a LayerTransform. drawFrame turns the pts into a fraction of
 * the source duration and then into a frame index. The setters keep the window inside
 * layerStartTimeUs + compDurationUs.
 */
package com.lansosdk.box;

import com.lansosdk.aex.LSOAexJson;
import com.lansosdk.aex.LSOAexLoadJson;
import com.lansosdk.aex.drawable.AeDrawable;
import com.lansosdk.aex.model.keyframe.TransformFrame;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 渲染ae特效的capture;
 * <p>
 * <p>
 * 可以用来做为合成的部分.
 */
public class LSOEffect extends BaseComponent {

    /**
     * Set only on the non-mask path; it stays null when the drawable list is null or empty.
     */
    private AeDrawable aeDrawable; //将要显示的aexjson动画, 取的是第一层;

    /**
     * Set only on the mask path when a config is found or prepared; releaseRenderers destroys it
     * and sets it to null.
     */
    private IndexedLayerRenderer compositionRenderer = null;
    /**
     * Created lazily by the first drawFrame that reaches the transform branch, sized from that
     * frame's texture.
     */
    private LayerTransform layerTransform = null;
    /**
     * Stays 0 when no mask config could be prepared, and drawFrame then returns the input texture
     * unchanged.
     */
    private long sourceDurationUs; //渲染"json解析",或者compositionRenderer的时长.

    private long startTimeOfComp = 0;  //在composition layer显示时的startTime[偏移层起始]

    /**
     * Written by requestReset and read on the drawing thread, so the renderers are released on the
     * thread that draws with them.
     */
    private AtomicBoolean resetPending = new AtomicBoolean(false);

    private long compDurationUs = 0; // 合成时长.

    /**
     * The layer start time from the constructor. The range checks add it to compDurationUs.
     */
    private long layerStartTimeUs = 0;  // layer开始时间.

    private long displayDurationUs; //在composition layer显示时的时长.规定:不能大于composition的时长-startTime;


    /**
     * 构造函数,
     *
     * @param effectJsonPath    特效的json文件路径.
     * @param theLayerStartTime 是组件在父对象中的开始时间[GPU层算,从composition开始的时间]
     * @param theCompDuration   父对象的时长.用来判断.
     * @throws Exception json文件不存在时抛出.
     */
    public LSOEffect(String effectJsonPath, long theLayerStartTime, long theCompDuration) throws Exception {
        if (FileUtils2.fileExist(effectJsonPath)) {

            compDurationUs = theCompDuration;
            layerStartTimeUs = theLayerStartTime;

            // Both paths set sourceDurationUs and displayDurationUs to the full source length;
            // setDisplayDurationUs can shorten it later.
            if (hasMask(effectJsonPath)) {
                EffectConfig config = null;
                // The cache is keyed by file path, so effects built from the same JSON share one
                // config, and each reuse calls retain() on it.
                if (FrameSourceCache.getInstance().hasSource(effectJsonPath)) {
                    config = FrameSourceCache.getInstance().getSource(effectJsonPath);
                    config.retain();
                } else {
                    EffectConfig newConfig = new EffectConfig(effectJsonPath);
                    if (newConfig.prepare()) {

                        // An oversized mask is only logged; it is still cached and used.
                        if ((newConfig.getWidth() * newConfig.getHeight()) > (544 * 960)) {
                            LSOLog.e("遮罩请不要使用大于544x960分辨率. 以免内存过大;");
                        }
                        // Only a config whose prepare() succeeded is cached. On failure config
                        // stays null, no renderer is created, and sourceDurationUs stays 0.
                        FrameSourceCache.getInstance().addSource(effectJsonPath, newConfig);
                        config = newConfig;
                    }
                }

                if (config != null) {
                    compositionRenderer = new IndexedLayerRenderer();
                    compositionRenderer.setSource(config);
                    sourceDurationUs = config.getDurationUs();
                    displayDurationUs = sourceDurationUs;
                }
            } else {
                compDurationUs = theCompDuration;
                layerStartTimeUs = theLayerStartTime;

                // The JSON is parsed synchronously on the calling thread. The first drawable is
                // kept and the json object is released.
                LSOAexJson json = LSOAexLoadJson.loadJsonPathSync(effectJsonPath);
                sourceDurationUs = json.getDurationUS();
                displayDurationUs = sourceDurationUs;

                if (json.getAeDrawable() != null) {
                    ArrayList<AeDrawable> list = json.getAeDrawable().getDrawableList();
                    if (list != null && list.size() > 0) {
                        aeDrawable = list.get(0);
                    }
                }
                json.release();
            }
        } else {
            throw new Exception("json path is not exist. jsonPath : " + effectJsonPath);
        }
    }

    /**
     * Reads the file line by line and returns true at the first line containing "Mask" anywhere in
     * it, keys and values alike. An IOException is printed and the result found so far is
     * returned.
     */
    private static boolean hasMask(String mJson) {
        boolean result = false;
        FileReader mFs = null;
        try {
            mFs = new FileReader(mJson);
            BufferedReader mBs = new BufferedReader(mFs, 8192);
            String line;
            while ((line = mBs.readLine()) != null) {
                if (line.contains("Mask")) {
                    result = true;
                    break;
                }
            }
            mBs.close();
            mFs.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
    }

    protected final int drawFrame(final int texWidth, final int texHeight, final int texId, final long pts) {

        // The reset frame is drawn without the effect. After releaseRenderers the mask path has
        // neither renderer nor drawable, so later frames also return the input texture.
        if (resetPending.get()) {
            releaseRenderers();
            resetPending.set(false);
            return texId;
        }

        if (sourceDurationUs <= 0) {
            return texId;
        }

        // The window is half-open, for example start 1,000,000 with display 3,000,000 covers pts
        // 1,000,000 up to 3,999,999.
        if (pts >= startTimeOfComp && pts < (startTimeOfComp + displayDurationUs)) {
            long realPts = pts - startTimeOfComp;
            // Wraps the elapsed time over the source length, for example source 2,000,000 and
            // realPts 4,500,000 give 500,000, percent 0.25. A value exactly equal to the source
            // length is not wrapped and gives percent 1.0.
            while (realPts > sourceDurationUs) {
                realPts -= sourceDurationUs;
            }
            float percent = realPts / (float) sourceDurationUs;

            if (compositionRenderer != null) {
                // The percent is scaled by the mask frame count, e.g. 0.5 with 100 frames gives index 50.
                int index = (int) (percent * compositionRenderer.getFrameCount());
                return compositionRenderer.drawFrame(texId, texWidth, texHeight, index);
            } else if (aeDrawable != null) {
                // Positions in the transform frame are fractions of the texture size, for example
                // positionX 0.5 with width 720 gives 360 px.
                int realIndex = (int) (percent * aeDrawable.frameCount);
                TransformFrame transformMap = aeDrawable.getTransform(realIndex);
                float px = transformMap.positionX * texWidth;
                float py = transformMap.positionY * texHeight;
                if (layerTransform == null) {
                    layerTransform = new LayerTransform(texWidth, texHeight);
                }
                layerTransform.setPosition(px, py);
                layerTransform.setRotation(transformMap.rotation);
                layerTransform.setScale(transformMap.scale);
                layerTransform.setOpacity(transformMap.opacity);
                return layerTransform.render(texId);
            }
            return texId;
        } else {
            return texId;
        }
    }

    protected final boolean isPendingReset() {
        return resetPending.get();
    }

    /**
     * Only sets the flag; the release happens inside the next drawFrame.
     */
    protected final void requestReset() {
        resetPending.set(true);
    }

    protected final void releaseRenderers() {
        if (compositionRenderer != null) {
            compositionRenderer.destroy();
            compositionRenderer = null;
        }
        if (layerTransform != null) {
            layerTransform.release();
            layerTransform = null;
        }
    }

    public long getDisplayDurationUs() {
        return displayDurationUs;
    }

    public long getStartTimeOfComp() {
        return startTimeOfComp;
    }

    /**
     * 设置在composition layer显示时的时长;
     *
     * @param effectDis 显示时间.
     */
    public void setDisplayDurationUs(long effectDis) {
        // Values of zero or less are ignored. The remaining length is measured from
        // startTimeOfComp, for example compDuration 10,000,000, layerStart 2,000,000 and start
        // 5,000,000 leave 7,000,000, so a request of 9,000,000 becomes 7,000,000.
        if (effectDis > 0) {
            displayDurationUs = effectDis;
            long left = compDurationUs + layerStartTimeUs - startTimeOfComp;
            if (displayDurationUs > left) {
                displayDurationUs = left;
                LSOLog.e("set duration  error. (特效时长不能大于图层的剩余长度) left:" + left);
            }
        }
    }

    /**
     * 设置在composition layer显示时的startTime.
     *
     * @param time 开始时时间.
     */
    public void setStartTimeOfComp(long time) {
        this.startTimeOfComp = time;
        // This does not re-check displayDurationUs. Calling setDisplayDurationUs after this keeps
        // the duration limit in step with the new start.
        if (startTimeOfComp >= (layerStartTimeUs + compDurationUs)) {// 如果大于compositionLayer的开始时间+compositionLayer的时长; 默认取layer开始时间.
            startTimeOfComp = layerStartTimeUs;
        }
    }

    /**
     * 规定一个实际渲染图层的时间.
     *
     * @param startTimeUs    渲染开始时间.
     * @param actualLayerUs  表示实际的父图层开始时间.
     */
    public void setStartTimeOfCompAndLayerStartTime(long startTimeUs, long actualLayerUs) {
        // Both values are stored without the range checks that the other setters apply.
        this.layerStartTimeUs = actualLayerUs;
        this.startTimeOfComp = startTimeUs;
    }
}
