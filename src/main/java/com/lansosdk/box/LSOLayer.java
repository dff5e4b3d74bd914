/*
 * Serves as the abstract base for one layer of a composition: it holds an asset's size, its
 * placement in the view and its timing, and turns the layer's current texture into a processed
 * frame on each render pass. A render pass calls prepareRender once, then updateTime and
 * checkDisplayAtCurrentTime to decide whether the layer shows. After that, applyTransform runs the
 * texture through applyEffectChain (beauty, color, queued filters, mosaics, animations, effects,
 * transition) and then the PreviewRenderer, and drawTexture draws what comes out. Public setters
 * change shared state under one lock: filters are queued in added and removed lists, and
 * animations and effects are flagged for reset, so the changes take effect on the next pass.
 * initAsset must run before prepareRender, applyTransform or setPosition, because it creates the
 * transform those methods use without a null check.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.view.View;

import com.lansosdk.LanSongFilter.LanSongBlurFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongGaussianBlurFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * layer的基类;
 */

public abstract class LSOLayer {
    /**
     * Source size given to initAsset; every color chain, beauty chain, filter renderer, mosaic,
     * animation and effect built here uses it as its texture size, so it must be set before any of
     * them is created.
     */
    protected int assetWidth;
    protected int assetHeight;
    /**
     * Composition coordinate space set by setSize; positionX/positionY and the LSOLayerPosition
     * math are in these units, while displayWidth/displayHeight give the preview view, and the
     * ratio display/view converts between the two.
     */
    protected int viewWidth, viewHeight;
    protected float scaledWidth, scaledHeight; // 当前图层的缩放后的宽高
    protected float rotation;
    protected String tag = null;
    /**
     * Counted inside displayDurationUs, not added to it: the transition begins at startTimeOfComp
     * + displayDurationUs - transitionDurationUs and ends with the layer.
     */
    protected long transitionDurationUs; // 图层转场的时长..
    /**
     * initAsset sets this to the asset duration; only setDisplayDurationUs changes it afterwards,
     * and only for layer types other than 1 and 7.
     */
    protected long displayDurationUs; // 图层在合成中显示的时长...
    protected long originalDurationUs; // 原始素材的时长...
    /*
     * 当前图层显示的时间。
     */
    protected long currentTimeUs;
    /**
     * Created lazily by getMosaicRect1..4 and drawn in the order 1 to 4, after the filters and
     * before animations; release nulls them again.
     */
    private LSOMosaicRect mosaicRect1, mosaicRect2, mosaicRect3, mosaicRect4; // 4个在图层上可任意移动的
    // 任意区域马赛克块...
    private String originalPath = null;

    /**
     * Fixed at construction and compared with 1, 2, 3 and 7 to gate cutting, looping, display
     * duration, transitions and listener notification.
     */
    private int layerType; // 图层类型
    /**
     * initAsset sets the end to the full duration and the constructor sets the start to 0; only
     * setCutDurationUs changes them, and only for types 7 and 1.
     */
    private long cutEndTimeUs;
    private long cutStartTimeUs;

    /**
     * Preview view size from setDisplaySize; it is the divisor in setCenterPositionInView, so it
     * must be non-zero before that call.
     */
    private int displayWidth, displayHeight; // 预览显示区域的宽高
    /**
     * checkDisplayAtCurrentTime clamps currentTimeUs to this value, and a looping layer reports
     * its duration as sourceEndTimeUs - startTimeOfComp.
     */
    private long sourceEndTimeUs; // 图层可显示的最大时间
    /**
     * Set by setTextureId, then replaced by the output of applyTransform, which drawTexture draws.
     */
    private int textureId; // 当前绘制的纹理

    /**
     * Composition time in microseconds at which the layer starts; animation, effect and transition
     * windows are all measured from it.
     */
    private long startTimeOfComp; // 图层在合成中开始的时间
    /**
     * Holds View.VISIBLE or View.INVISIBLE only, because setVisibility maps any other value to
     * VISIBLE.
     */
    private AtomicInteger visibility; // 图层是否隐藏?
    private AtomicBoolean looping; // 是否循环?

    /**
     * The result of the previous visibility check, kept so that onDisplayHidden fires once when
     * the layer goes from shown to hidden and not on every frame after.
     */
    private AtomicBoolean displayedAtCurrentTime;
    private AtomicBoolean selected, touchEnable, touching;// 是否被选中,是否处于触控状态?
    private AtomicBoolean removedFromComp;// 是否被从合成中移出去?
    /**
     * Center point in composition (view) units; setSize resets it to the center of the
     * composition.
     */
    private float positionX, positionY;// 图层的坐标,这个代表的是其中心点的坐标..
    private float layerWidth, layerHeight;// 图层显示时的宽高
    /**
     * Size that setScaleFactor multiplies; setScaleType sets it, and while it is still 0
     * setScaleFactor falls back to the asset size.
     */
    private float scaleBaseWidth, scaleBaseHeight;// 缩放的基本宽高..
    /**
     * Created by initAsset, so it is null before that; most setters skip their work while it is
     * null.
     */
    private PreviewRenderer transform;
    private boolean mirrorX, mirrorY;
    /**
     * Makes prepareRender run its setup once; release clears it so that the next prepareRender
     * applies the viewport and size again.
     */
    private AtomicBoolean drawing;// 是否已经准备绘制该layer
    /**
     * When false, applyTransform and drawTexture both do nothing, so the texture passes through
     * untouched and is not drawn.
     */
    private boolean processingEnabled;
    private ColorFilterChain colorFilterChain;
    private BeautyFilterChain beautyFilter;
    protected LSOLayerPosition layerPosition;
    private LayerListener layerListener;
    private PlaybackListener playbackListener;
    /**
     * Both are also entries in animations; setting a new one flags the previous one for reset, and
     * the next render pass removes it from the list.
     */
    private LSOAnimation layerHeadAnimation, layerEndAnimation;// 图层的出入场动画.
    /**
     * Set by the enum overload of setPosition so that the float overload it calls keeps the chosen
     * enum instead of resetting it to NONE.
     */
    private boolean positionSetByEnum; // 位置是否是用LSOLayerPosition设置的?
    private boolean unusedFlag;
    private float opacityPercent;

    private List<LSOAnimation> animations;// 图层的动画列表..
    private List<LSOEffect> effects; // 图层的特效列表...
    private VideoFrameSync transition; // 图层的转场效果.

    /**
     * Guards the filter lists, the animation and effect lists, the creation of the color and
     * beauty chains, the mosaics and the whole of applyEffectChain, so edits from callers never
     * interleave with a render pass.
     */
    private Object lock; // 该对象用于互斥.

    /**
     * The three lists pass filter changes from callers to the render pass: addFilter and setFilter
     * fill addedFilters, removeFilter and removeAllFilter fill removedFilters, and
     * applyEffectChain merges both into activeFilters.
     */
    private List<FilterRenderer> addedFilters; // 新添加的滤镜列表
    private List<FilterRenderer> activeFilters; // 已经在运行的滤镜列表
    private List<FilterRenderer> removedFilters;// 要删除的滤镜列表

    private GLRenderSetup renderer;

    /**
     * Sets timing, lists and flags to their empty defaults; transform is not created here but in
     * initAsset.
     */
    protected LSOLayer(int type) {
        unusedFlag = false;
        opacityPercent = 1.0f;
        currentTimeUs = 0;
        cutStartTimeUs = 0;
        cutEndTimeUs = 0;
        transitionDurationUs = 0;

        layerListener = null;
        playbackListener = null;
        startTimeOfComp = 0;
        originalPath = null;
        tag = null;

        lock = new Object();// 用于一个互斥对象.

        addedFilters = new ArrayList<FilterRenderer>();
        removedFilters = new ArrayList<FilterRenderer>();
        activeFilters = new ArrayList<FilterRenderer>();

        animations = new ArrayList<LSOAnimation>();
        effects = new ArrayList<LSOEffect>();
        layerHeadAnimation = layerEndAnimation = null;

        transition = null;

        // 0 is the value of View.VISIBLE, so a new layer starts visible, starts unlooped and
        // accepts touch.
        visibility = new AtomicInteger(0);
        looping = new AtomicBoolean(false);
        selected = new AtomicBoolean(false);
        touchEnable = new AtomicBoolean(true);
        touching = new AtomicBoolean(false);

        drawing = new AtomicBoolean(false);
        removedFromComp = new AtomicBoolean(false);
        processingEnabled = true;
        layerType = type;

        layerPosition = LSOLayerPosition.NONE;
        positionSetByEnum = false;
        displayedAtCurrentTime = new AtomicBoolean(false);

        renderer = new GLRenderSetup();
    }

    /**
     * Returns false for a path that does not exist, without reading the file's content.
     */
    public static boolean isEffectJson(String filepath) {
        boolean ret = false;
        if (FileUtils2.fileExist(filepath)) {
            ret = (ByteArrayUtils.isEffectJson(filepath));
        }
        return ret;
    }

    // ===============================系统内部调用的函数=========================

    protected int prepareRender() {
        // Runs only on the first call; later calls return at once until release clears drawing.
        // The return value is always 0.
        if (drawing.get()) {
            return 0;
        }
        drawing.set(true);
        transform.setViewport(viewWidth, viewHeight);
        renderer.setSize(displayWidth, displayHeight);
        return 0;
    }

    /**
     * In this base class the layer always reports not ready.
     */
    protected boolean isReady() {
        return false;
    }

    protected final void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /**
     * Besides storing the composition size, moves the layer to its center; for 1280x720 the
     * position becomes (640, 360).
     */
    protected final void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        positionX = width / 2f;
        positionY = height / 2f;
    }

    protected final void setDisplaySize(int width, int height) {
        this.displayWidth = width;
        this.displayHeight = height;
    }

    protected final void setProcessingEnabled(boolean enabled) {
        this.processingEnabled = enabled;
    }

    protected final void setEndTimeUs(long endTimeUs) {
        sourceEndTimeUs = endTimeUs;
    }

    protected final void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    protected final void setLayerListener(LayerListener listener) {
        layerListener = listener;
    }

    /**
     * Sets the cut end and the display duration to the full asset duration, makes the layer size
     * equal to the asset size, resets rotation and creates the transform; all size- and time-based
     * methods depend on these values.
     */
    protected final void initAsset(String path, int width, int height, long duration) {
        originalPath = path;
        assetWidth = width;
        assetHeight = height;
        originalDurationUs = duration;
        cutEndTimeUs = duration;

        LSOLog.d(" asset size is :" + width + " x " + height + " duration:" + originalDurationUs);

        layerWidth = width;
        layerHeight = height;
        rotation = 0.0f;
        displayDurationUs = duration;
        transform = new PreviewRenderer(width, height);
    }

    protected abstract void onStateChanged(boolean isPlaying);

    protected void onFrame() {

    }

    /**
     * Returns only whether the visibility flag is VISIBLE; whether the time falls inside the
     * layer's window is decided separately by checkDisplayAtCurrentTime.
     */
    protected final boolean updateTime(long timeUs) {
        currentTimeUs = timeUs;

        return visibility.get() == View.VISIBLE;
    }

    /**
     * Runs the texture through each stage in a fixed order, with each stage taking the previous
     * stage's output: beauty, color chain, queued filter changes followed by the active filters,
     * mosaics 1 to 4, animations, effects and, near the layer end, the transition. It returns the
     * last texture id.
     */
    private int applyEffectChain(int textureId) {
        synchronized (lock) {
            // ret starts as the input, so with no stage enabled the same texture id is returned
            // unchanged.
            int ret = textureId;
            if (beautyFilter != null) {
                ret = beautyFilter.applyFilters(textureId);
            }
            if (colorFilterChain != null) {
                ret = colorFilterChain.render(ret);
            }

            // Removals are applied first and each removed renderer is destroyed. Additions are
            // then merged, skipping renderers already active, so whatever callers queued since the
            // last pass takes effect here inside the lock.
            if (removedFilters.size() > 0) {
                for (FilterRenderer renderer : removedFilters) {
                    if (activeFilters.contains(renderer)) {
                        activeFilters.remove(renderer);
                    }
                    renderer.destroy();
                }
                removedFilters.clear();
            }
            if (addedFilters.size() > 0) {
                for (FilterRenderer renderer : addedFilters) {
                    if (!activeFilters.contains(renderer)) {
                        activeFilters.add(renderer);
                    }
                }
                addedFilters.clear();
            }
            // Filters chain in the order they were added; each one renders the previous filter's
            // output.
            if (activeFilters.size() > 0) {
                for (FilterRenderer renderer : activeFilters) {
                    ret = renderer.renderTexture(ret);
                }
            }
            /**
             * 做马赛克
             */
            if (mosaicRect1 != null) {
                ret = mosaicRect1.drawMosaic(ret);
            }
            if (mosaicRect2 != null) {
                ret = mosaicRect2.drawMosaic(ret);
            }
            if (mosaicRect3 != null) {
                ret = mosaicRect3.drawMosaic(ret);
            }
            if (mosaicRect4 != null) {
                ret = mosaicRect4.drawMosaic(ret);
            }

            // The loop runs from the end so that removing a flagged animation does not shift the
            // indices still to be visited; removeAnimation and similar calls only flag, and the
            // renderers are released here.
            if (animations != null && animations.size() > 0) {
                LSOAnimation animation;
                for (int i = animations.size() - 1; i >= 0; i--) {
                    animation = animations.get(i);
                    if (animation.isPendingReset()) {
                        animation.releaseRenderers();
                        animations.remove(animation);
                    }
                }

                // Remaining animations are drawn in list order, each given the current layer time
                // so that it can decide for itself whether it is inside its own window.
                for (LSOAnimation anim : animations) {
                    ret = anim.drawFrame(assetWidth, assetHeight, ret, currentTimeUs);
                }
            }

            // Effects use the same pattern as animations: entries flagged for reset are released
            // and dropped first, then the rest are drawn in order.
            if (effects != null && effects.size() > 0) {
                LSOEffect effect;
                for (int i = effects.size() - 1; i >= 0; i--) {
                    effect = effects.get(i);
                    if (effect.isPendingReset()) {
                        effect.releaseRenderers();
                        effects.remove(effect);
                    }
                }

                for (LSOEffect effect1 : effects) {
                    ret = effect1.drawFrame(assetWidth, assetHeight, ret, currentTimeUs);
                }
            }

            // The transition runs only in its last transitionDurationUs. With start 2,000,000,
            // display 5,000,000 and transition 1,000,000 it becomes active after 6,000,000; at
            // 6,500,000 the time passed is 6,500,000 - 2,000,000 - 5,000,000 + 1,000,000 =
            // 500,000, the offset into the transition.
            if (transition != null && currentTimeUs > (startTimeOfComp + displayDurationUs - transitionDurationUs)) {
                long time = currentTimeUs - startTimeOfComp - displayDurationUs;
                time += transitionDurationUs;
                ret = transition.process(ret, assetWidth, assetHeight, time);
            }
            return ret;
        }
    }

    /**
     * Creates the color chain on first use at asset size, so the color setters must be called
     * after initAsset.
     */
    private void ensureColorFilter() {
        synchronized (lock) {
            if (colorFilterChain == null) {
                colorFilterChain = new ColorFilterChain(assetWidth, assetHeight);
            }
        }
    }

    /**
     * 释放所有的滤镜...
     */
    protected void release() {
        synchronized (lock) {
            if (colorFilterChain != null) {
                colorFilterChain.release();
                colorFilterChain = null;
            }

            if (beautyFilter != null) {
                beautyFilter.release();
                beautyFilter = null;
            }

            for (FilterRenderer renderer : removedFilters) {
                renderer.destroy();
            }
            removedFilters.clear();

            for (FilterRenderer renderer : activeFilters) {
                renderer.destroy();
            }
            activeFilters.clear();

            if (mosaicRect1 != null) {
                mosaicRect1.release();
                mosaicRect1 = null;
            }
            if (mosaicRect2 != null) {
                mosaicRect2.release();
                mosaicRect2 = null;
            }
            if (mosaicRect3 != null) {
                mosaicRect3.release();
                mosaicRect3 = null;
            }
            if (mosaicRect4 != null) {
                mosaicRect4.release();
                mosaicRect4 = null;
            }

            if (animations != null && animations.size() > 0) {
                for (int i = animations.size() - 1; i >= 0; i--) {
                    animations.get(i).releaseRenderers();
                }
            }

            if (effects != null && effects.size() > 0) {
                LSOEffect effect;
                for (int i = effects.size() - 1; i >= 0; i--) {
                    effect = effects.get(i);
                    effect.releaseRenderers();
                }
            }

            if (transition != null) {
                transition.release();
                transition = null;
            }
        }

        // Cleared outside the lock so that the next prepareRender runs its setup again.
        drawing.set(false);
    }

    /**
     * The transform must exist here, so initAsset has to have run before any render pass.
     */
    protected void applyTransform() {
        if (processingEnabled) {
            // textureId holds the texture being drawn. Each stage replaces it with its output,
            // and drawTexture later draws the final one.
            textureId = applyEffectChain(textureId);
            textureId = transform.renderFrame(textureId);
        }
    }

    /**
     * Resizes only the final draw target; the PreviewRenderer viewport is set in prepareRender.
     */
    protected final void setRenderSize(int width, int height) {
        renderer.resize(width, height);
    }

    protected final void drawTexture() {
        if (processingEnabled) {
            renderer.drawFrame(textureId);
        }
    }

    /**
     * Moves the layer and keeps the relative offset of every animation and effect. With an old
     * start of 1,000,000 and a new one of 3,000,000 the shift is 2,000,000, so an animation at
     * 1,500,000 moves to 3,500,000. A negative timeUs counts as 0 when the shift is computed.
     */
    protected final void shiftStartTime(long timeUs) {
        long diff = (timeUs >= 0 ? timeUs : 0) - startTimeOfComp;
        startTimeOfComp = timeUs;

        synchronized (lock) {
            if (animations != null && animations.size() > 0) {
                LSOAnimation animation;
                for (int i = animations.size() - 1; i >= 0; i--) {
                    animation = animations.get(i);

                    long start = animation.getStartTimeOfComp();
                    start += diff;
                    animation.setStartTimeOfCompAndLayerStartTime(start, startTimeOfComp);
                }
            }
            if (effects != null && effects.size() > 0) {
                LSOEffect effect;
                for (int i = effects.size() - 1; i >= 0; i--) {
                    effect = effects.get(i);
                    long start = effect.getStartTimeOfComp();
                    start += diff;
                    effect.setStartTimeOfCompAndLayerStartTime(start, startTimeOfComp);
                }
            }
        }
    }

    /**
     * 在合成的指定时间点增加动画.
     *
     * @param abspath  动画的路径
     * @param atCompUs 在合成中的时间点
     * @return 添加的动画, 失败返回null
     */
    public LSOAnimation addAnimationAtCompTimeUs(String abspath, long atCompUs) {
        // Rejects the call when the list already holds more than 20 entries. atCompUs must lie
        // inside the layer's window, bounds included: with start 2,000,000 and display 5,000,000,
        // any value from 2,000,000 to 7,000,000 is accepted.
        if (animations.size() > 20) {
            LSOLog.e("The maximum number of animations is 20(一个图层最大动画个数是20个)");
            return null;
        }
        synchronized (lock) {
            if (FileUtils2.fileExist(abspath) && atCompUs >= startTimeOfComp
                    && atCompUs <= startTimeOfComp + displayDurationUs) {
                try {
                    // The animation is built with the layer's window and then moved to atCompUs; a
                    // failed construction is logged and gives null, with nothing added.
                    LSOAnimation animation = new LSOAnimation(abspath, startTimeOfComp, displayDurationUs, 3);
                    animation.setStartTimeOfComp(atCompUs);
                    animations.add(animation);
                    return animation;
                } catch (Exception e) {
                    LSOLog.e(" addAnimationAtCompTimeUs error. jsonPath is " + abspath, e);
                    return null;
                }
            } else {
                LSOLog.e("addAnimationAtCompTimeUs error, file is not exist. or  add time position error.");
                return null;
            }
        }
    }

    /**
     * 在合成的指定时间点增加特效.
     *
     * @param abspath  特效的路径
     * @param atCompUs 在合成中的时间点
     * @return 添加的特效, 失败返回null
     */
    public LSOEffect addEffectAtCompTimeUs(String abspath, long atCompUs) {
        // Uses the same count limit and inclusive window check as addAnimationAtCompTimeUs, but
        // builds an LSOEffect.
        if (effects.size() > 20) {
            LSOLog.e("effect list size is more than 20(一个图层最大特效个数是20个");
            return null;
        }
        synchronized (lock) {
            if (FileUtils2.fileExist(abspath) && atCompUs >= startTimeOfComp
                    && atCompUs <= startTimeOfComp + displayDurationUs) {
                try {
                    LSOEffect effect = new LSOEffect(abspath, startTimeOfComp, displayDurationUs);
                    effect.setStartTimeOfComp(atCompUs);
                    effects.add(effect);
                    return effect;
                } catch (Exception e) {
                    LSOLog.e(" new LSOEffect error. jsonPath is " + abspath, e);
                    return null;
                }
            } else {
                LSOLog.e("addEffectAtCompTimeUs error, file is not exist. or  add time position error.");
                return null;
            }
        }
    }

    /**
     * 在图层的结尾处增加特效.
     *
     * @param abspath 特效的路径
     * @return 添加的特效, 失败返回null
     */
    public LSOEffect addEffectAtLayerEnd(String abspath) {
        // Has no window check: the effect is placed so that it ends exactly when the layer ends.
        if (effects.size() > 20) {
            LSOLog.e("effect list size is more than 20(一个图层最大特效个数是20个");
            return null;
        }
        synchronized (lock) {
            if (FileUtils2.fileExist(abspath)) {
                try {
                    LSOEffect effect = new LSOEffect(abspath, startTimeOfComp, displayDurationUs);
                    // Example: layer start 2,000,000, display 5,000,000 and an effect lasting
                    // 1,500,000 give an effect start of 5,500,000.
                    effect.setStartTimeOfComp(startTimeOfComp + displayDurationUs - effect.getDisplayDurationUs());
                    effects.add(effect);
                    return effect;
                } catch (Exception e) {
                    LSOLog.e(" new LSOEffect error. jsonPath is " + abspath, e);
                    return null;
                }
            } else {
                LSOLog.e("addEffectAtCompTimeUs error, file is not exist. or  add time position error.");
                return null;
            }
        }
    }

    /**
     * 在图层的开头处增加特效.
     *
     * @param abspath 特效的路径
     * @return 添加的特效, 失败返回null
     */
    public LSOEffect addEffectAtLayerHead(String abspath) {
        // Places the effect at the layer's start time; a missing file is logged and gives null.
        if (effects.size() > 20) {
            LSOLog.e("effect list size is more than 20(一个图层最大特效个数是20个");
            return null;
        }
        synchronized (lock) {
            if (FileUtils2.fileExist(abspath)) {
                try {
                    LSOEffect effect = new LSOEffect(abspath, startTimeOfComp, displayDurationUs);
                    effect.setStartTimeOfComp(startTimeOfComp);
                    effects.add(effect);
                    return effect;
                } catch (Exception e) {
                    LSOLog.e(" new LSOEffect error. jsonPath is " + abspath, e);
                    return null;
                }
            } else {
                LSOLog.e("addEffectAtCompTimeUs error, file is not exist. or  add time position error.");
                return null;
            }
        }
    }

    /**
     * 给图层增加一个滤镜, 如果该滤镜已经在运行则不重复增加.
     *
     * @param filter 滤镜
     */
    public void addFilter(LanSongFilter filter) {
        // Skips a filter already running, comparing with equals against the active renderers only.
        // Otherwise a new renderer is queued, and it starts drawing on the next render pass.
        synchronized (lock) {
            if (filter != null) {
                Iterator<FilterRenderer> iterator = activeFilters.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().filter.equals(filter)) {
                        return;
                    }
                }
                addedFilters.add(new FilterRenderer(assetWidth, assetHeight, filter));
            }
        }
    }

    /**
     * Does nothing before initAsset, because the flags are only changed when the transform exists.
     */
    public void cancelLayerMirror() {
        if (this.transform != null) {
            mirrorX = false;
            mirrorY = false;

            this.transform.setFlip(false, false);
        }
    }

    /**
     * 撤销图层的转场效果..(设置时长为0)
     */
    public void cancelTransition() {
        // Stops the transition and sets its duration to 0, so getTransitionStartTimeOfComp then
        // equals the layer end; with no transition set, nothing happens.
        if (transition != null) {
            transition.stop();
            transitionDurationUs = 0;
            transition.setTimeoutUs(0);
            notifyListener();
        }
    }

    protected void onDisplayHidden() {
    }

    protected void onDisplayShown() {
    }

    /**
     * Returns a copy made under the lock, so changing the returned list does not affect the layer.
     * Entries flagged for removal still appear until the next render pass drops them.
     */
    public List<LSOAnimation> getAllAnimationList() {
        synchronized (lock) {
            List<LSOAnimation> list = new ArrayList<LSOAnimation>();
            list.addAll(animations);
            return list;
        }
    }

    public List<LSOEffect> getAllEffectList() {
        synchronized (lock) {
            List<LSOEffect> list = new ArrayList<LSOEffect>();
            list.addAll(effects);
            return list;
        }
    }

    /**
     * The base class only logs and reports a volume of 1.0.
     */
    public float getAudioVolume() {
        LSOLog.e("get Audio  Volume error. use parent LSOLayer method");
        return 1.0f;
    }

    /**
     * 获取当前图层中心在 preview view中的位置. 即getPositionX等坐标的坐标对应到preview中的坐标;
     * <p>
     * 因为缩放比例:displayWidth/viewWidth;
     *
     * @return 当前图层中心在view中的坐标
     */
    public LSOPoint getCenterPositionInView() {
        // Scales composition coordinates to the preview: positionX 640 with view width 1280 and
        // display width 720 gives 360.
        float cx = positionX * displayWidth / viewWidth;
        float cy = positionY * displayHeight / viewHeight;
        return new LSOPoint(cx, cy);
    }

    /**
     * 获取当前画面的rect在 合成中的位置.
     *
     * @return Rect
     */
    public LSORect getCurrentRectInComp() {
        // Takes the top-left corner from the center: center (640, 360) with a 400x300 layer gives
        // (440, 210, 400, 300). Rotation is not taken into account.
        float width = layerWidth;
        float height = layerHeight;
        float x = this.positionX - width / 2;
        float y = positionY - height / 2;
        return new LSORect(x, y, width, height);
    }

    /**
     * 获取当前画面的rect在 preview view中的位置.
     *
     * @return Rect
     */
    public LSORect getCurrentRectInView() {
        // The casts to float keep the ratio from being truncated by integer division; a display of
        // 720 over a view of 1280 gives 0.5625, and the position and size are both multiplied by
        // it.
        float scaleX = (float) displayWidth / viewWidth;
        float scaleY = (float) displayHeight / viewHeight;
        float x = positionX - layerWidth / 2;
        float y = positionY - layerHeight / 2;
        float w = layerWidth;
        float h = layerHeight;

        w = w * scaleX;
        h = h * scaleY;
        x = x * scaleX;
        y = y * scaleY;
        return new LSORect(x, y, w, h);
    }

    public long getCutEndTimeUs() {
        return cutEndTimeUs;
    }

    public long getCutStartTimeUs() {
        return cutStartTimeUs;
    }

    /**
     * A looping layer runs until the source end, so its duration becomes sourceEndTimeUs -
     * startTimeOfComp; otherwise the stored display duration is returned.
     */
    public long getDisplayDurationUs() {
        if (looping.get()) {
            return sourceEndTimeUs - startTimeOfComp;
        } else {
            return displayDurationUs;
        }
    }

    /**
     * 获取图层的展示数组.
     */
    public abstract List<Bitmap> getDisplayThumbnailList();

    public float getLayerHeight() {
        return layerHeight;
    }

    /**
     * 获取图层的类型,
     * <p>
     * return 1: concat video layer.
     * <p>
     * return 2: concat bitmap layer.
     * <p>
     * return 3: bitmap layer.
     * <p>
     * return 7: movie video layer.
     *
     * @return 图层类型
     */
    public int getLayerType() {
        return layerType;
    }

    public float getLayerWidth() {
        return this.layerWidth;
    }

    /**
     * Creates the mosaic on first request, placing it at the layer's current top-left in view
     * coordinates, and returns the same object on later calls; getMosaicRect2..4 work the same
     * way.
     */
    public LSOMosaicRect getMosaicRect1() {
        synchronized (lock) {
            if (mosaicRect1 == null) {
                LSORect rect = getCurrentRectInView();
                mosaicRect1 = new LSOMosaicRect(assetWidth, assetHeight, displayWidth, displayHeight, rect.x, rect.y);
            }
            return mosaicRect1;
        }
    }

    public LSOMosaicRect getMosaicRect2() {
        synchronized (lock) {
            if (mosaicRect2 == null) {
                LSORect rect = getCurrentRectInView();
                mosaicRect2 = new LSOMosaicRect(assetWidth, assetHeight, displayWidth, displayHeight, rect.x, rect.y);
            }
            return mosaicRect2;
        }
    }

    public LSOMosaicRect getMosaicRect3() {
        synchronized (lock) {
            if (mosaicRect3 == null) {
                LSORect rect = getCurrentRectInView();
                mosaicRect3 = new LSOMosaicRect(assetWidth, assetHeight, displayWidth, displayHeight, rect.x, rect.y);
            }
            return mosaicRect3;
        }
    }

    public LSOMosaicRect getMosaicRect4() {
        synchronized (lock) {
            if (mosaicRect4 == null) {
                LSORect rect = getCurrentRectInView();
                mosaicRect4 = new LSOMosaicRect(assetWidth, assetHeight, displayWidth, displayHeight, rect.x, rect.y);
            }
            return mosaicRect4;
        }
    }

    public float getOpacityPercent() {
        return opacityPercent;
    }

    public long getOriginalDurationUs() {
        return originalDurationUs;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getRotation() {
        return rotation;
    }

    public float getScaleHeight() {
        return scaledHeight;
    }

    public float getScaleWidth() {
        return scaledWidth;
    }

    protected String getSourcePath() {
        return null;
    }

    public long getStartTimeOfComp() {
        return startTimeOfComp;
    }

    public String getTag() {
        return tag;
    }

    public abstract List<Bitmap> getThumbnailListWithCount(int count);

    public boolean getTouchEnable() {
        return touchEnable.get();
    }

    /**
     * Equals the layer end minus the transition duration, the point after which applyEffectChain
     * starts the transition.
     */
    public long getTransitionStartTimeOfComp() {
        return startTimeOfComp + displayDurationUs - transitionDurationUs;
    }

    public float getVideoSpeed() {
        return 1.0f;
    }

    public int getVisibility() {
        return visibility.get();
    }

    /**
     * 获取视频在科大讯飞中录音的地址.
     *
     * @return .
     */
    public String getXunFeiAudioPath() {
        LSOLog.e("getXunFeiAudioPath error. return null");
        return null;
    }

    /**
     * Compares the stored type with 3; the is*Layer checks that follow use 2, 1 and 7 in the same
     * way.
     */
    public boolean isBitmapLayer() {
        return (layerType == 3);
    }

    public boolean isConcatBitmapLayer() {
        return layerType == 2;
    }

    public boolean isConcatVideoLayer() {
        return (layerType == 1);
    }

    /**
     * Decides whether the layer shows at currentTimeUs. It is hidden when invisible, when the time
     * is 5 ms or more before the start, or, for a non-looping layer, when the time is more than 5
     * ms past start + duration. With start 2,000,000, time 1,996,000 shows and time 1,995,000 does
     * not.
     */
    protected final boolean checkDisplayAtCurrentTime() {
        boolean ret = true; // 是否在当前时间被显示?
        // The invisible case returns at once, so it neither calls onDisplayHidden nor changes
        // displayedAtCurrentTime.
        if (visibility.get() == View.INVISIBLE) {
            return false;
        }
        if (currentTimeUs > sourceEndTimeUs) {
            /*
             * 当前时间不超过图层可显示的最大时间;
			 */
            currentTimeUs = sourceEndTimeUs;
        }
        /*
         * 开始时间大于当前帧时间5ms时不显示;
		 */
        if (currentTimeUs < startTimeOfComp && (startTimeOfComp - currentTimeUs) >= 5000L) {
            ret = false;
        }

        // 不循环,且终止时间(当前时间)大于开始时间加上显示时长,则不显示了.
        if (!looping.get() && (currentTimeUs > (startTimeOfComp + displayDurationUs + 5000))) {
            ret = false;
        }
        // onDisplayHidden is called only on the change from shown to hidden, using the result of
        // the previous call.
        if (ret == false) {
            if (displayedAtCurrentTime.get()) {
                onDisplayHidden();
                displayedAtCurrentTime.set(false);
            }
        } else {
            displayedAtCurrentTime.set(true);
        }

        return ret;
    }

    /**
     * 获取图层是否被用户选择了.
     *
     * @return true or false
     */
    public boolean isSelected() {
        return selected.get();
    }

    public boolean isTouching() {
        return touching.get();
    }

    public boolean isVideoLayer() {
        return (layerType == 7);
    }

    protected final boolean isRemovedFlag() {
        return removedFromComp.get();
    }

    /**
     * 播放该动画所在的时间段.
     *
     * @param animation 动画
     */
    public void playAnimation(LSOAnimation animation) {
        // Asks the playback listener to play from the animation's start to its start plus its
        // duration, and only for an animation in this layer's list.
        if (animation != null && animations != null && animations.contains(animation)) {
            long endTime = animation.getStartTimeOfComp() + animation.getDisplayDurationUs();
            this.playbackListener.playRange(animation.getStartTimeOfComp(), endTime);
        } else {
            LSOLog.e("playAnimation error  animation is null");
        }
    }

    /**
     * 播放该特效所在的时间段.
     *
     * @param effect 特效
     */
    public void playEffect(LSOEffect effect) {
        // Unlike playAnimation, this does not check that the effect belongs to this layer, but it
        // does check that a playback listener is set.
        if (effect != null && playbackListener != null) {
            long endTime = effect.getStartTimeOfComp() + effect.getDisplayDurationUs();
            playbackListener.playRange(effect.getStartTimeOfComp(), endTime);
        } else {
            LSOLog.e("playEffect error. effect is:" + effect);
        }

    }

    public void playTransition() {
        // Plays the last transitionDurationUs of the layer, which ends at the layer end, and only
        // while the transition is running.
        if (this.playbackListener != null && transition != null && transition.isRunning()) {
            long start = startTimeOfComp + displayDurationUs - transitionDurationUs;
            long endTime = start + transitionDurationUs;
            this.playbackListener.playRange(start, endTime);
        } else {
            LSOLog.e("setTransitionDurationUs error  transition is disable");
        }
    }

    /**
     * Only flags every animation; applyEffectChain releases and removes them on the next pass.
     * removeAllEffectList does the same for effects.
     */
    public void removeAllAnimationList() {
        synchronized (lock) {
            for (LSOAnimation anim : animations) {
                anim.requestReset();
            }
        }
    }

    public void removeAllEffectList() {
        synchronized (lock) {
            for (LSOEffect effect : effects) {
                effect.requestReset();
            }
        }
    }

    /**
     * 删除该layer的所有滤镜
     */
    public void removeAllFilter() {
        // Moves every running filter to the removal queue so that the next pass destroys them;
        // filters still waiting in addedFilters are not touched and will be added on that pass.
        synchronized (lock) {
            if (activeFilters.size() > 0) {
                removedFilters.addAll(activeFilters);
                activeFilters.clear();
            }
        }
    }

    /**
     * 从图层中移除动画
     *
     * @param animation 移除该动画
     */
    public void removeAnimation(LSOAnimation animation) {
        synchronized (lock) {
            if (animation != null && animations != null && animations.contains(animation)) {
                animation.requestReset();
            }
        }
    }

    /**
     * 从图层上删除该特效.
     *
     * @param effect 要删除的特效
     */
    public void removeEffect(LSOEffect effect) {
        synchronized (lock) {
            if (effect != null && effects != null && effects.contains(effect)) {
                effect.requestReset();
            }
        }
    }

    /**
     * 从Layer移出某个滤镜
     *
     * @param filter 比如 mosiacFilter, bilateralFilter.
     */
    public void removeFilter(LanSongFilter filter) {
        // Queues each active renderer whose filter equals the argument; the next pass takes it out
        // of activeFilters and destroys it.
        synchronized (lock) {
            if (filter != null) {
                for (FilterRenderer renderer : activeFilters) {
                    if (filter.equals(renderer.filter)) {
                        removedFilters.add(renderer);
                    }
                }
            }
        }
    }

    /**
     * 将图层从合成中移出.
     */
    public void removeFromComp() {
        // Only sets a flag, which isRemovedFlag and isRemovedFromComp report; the lists and
        // filters are left as they are.
        removedFromComp.set(true);
    }

    /**
     * 设置图层退场的动画,如果这之前有退场动画,会先移出之前的动画.
     *
     * @param abspath 动画的路径
     * @return .
     */
    public LSOAnimation setAnimationAtLayerEnd(String abspath) {
        // Flags any earlier end animation for removal and places the new one so that it ends with
        // the layer: start 2,000,000, display 5,000,000 and an animation of 1,000,000 give a start
        // of 6,000,000.
        synchronized (lock) {
            if (FileUtils2.fileExist(abspath)) {
                if (layerEndAnimation != null && animations != null && animations.contains(layerEndAnimation)) {
                    LSOLog.w("setAnimationAtLayerEnd . remove last end animation(移出上一个出场动画)");
                    layerEndAnimation.requestReset();
                }
                try {
                    LSOAnimation animation = new LSOAnimation(abspath, startTimeOfComp, displayDurationUs, 2);
                    long start = startTimeOfComp + displayDurationUs - animation.getDisplayDurationUs();
                    animation.setStartTimeOfCompInternal(start);
                    layerEndAnimation = animation;
                    animations.add(layerEndAnimation);

                    return layerEndAnimation;
                } catch (Exception e) {
                    LSOLog.e(" addAnimationAtLayerEnd. jsonPath is " + abspath, e);
                    return null;
                }
            } else {
                LSOLog.e("addAnimationAtLayerEnd error, file is not exist.");
                return null;
            }
        }
    }

    /**
     * 设置图层入场的动画,如果这之前有入场动画,会先移出之前的动画.
     *
     * @param abspath 动画的路径
     * @return .
     */
    public LSOAnimation setAnimationAtLayerHead(String abspath) {
        // Flags any earlier head animation for removal and starts the new one at the layer's start
        // time.
        synchronized (lock) {
            if (FileUtils2.fileExist(abspath)) {
                if (layerHeadAnimation != null && animations != null && animations.contains(layerHeadAnimation)) {
                    LSOLog.w("setAnimationAtLayerHead . remove last head animation(移出上一个入场动画)");
                    layerHeadAnimation.requestReset();
                }
                try {
                    LSOAnimation animation = new LSOAnimation(abspath, startTimeOfComp, displayDurationUs, 1);
                    animation.setStartTimeOfCompInternal(startTimeOfComp);
                    layerHeadAnimation = animation;
                    animations.add(layerHeadAnimation);
                    return layerHeadAnimation;
                } catch (Exception e) {
                    LSOLog.e(" addAnimationAtLayerHead error jsonPath is " + abspath, e);
                    return null;
                }
            } else {
                LSOLog.e("addAnimationAtLayerHead error, file is not exist.");
                return null;
            }
        }
    }

    // ===============================常用的设置函数===================================
    public void setAudioVolume(float volume) {
    }

    /**
     * 美白,磨皮.
     *
     * @param level 磨皮级别,为0时表示关闭此滤镜..
     */
    public void setBeautyLevel(float level) {
        // Creates the beauty chain at asset size on first use; a level of exactly 0 disables it
        // instead of removing it, so a later non-zero level uses the same chain.
        synchronized (lock) {
            if (beautyFilter == null) {
                beautyFilter = new BeautyFilterChain(assetWidth, assetHeight);
            }
        }

        if (level == 0) {
            beautyFilter.disable();
        } else {
            beautyFilter.setBeautyLevel(level);
        }
    }

    public void setBluePercent(float percent) {
        if (transform != null) {
            transform.setOverlayBlue(percent);
        }
    }

    /**
     * 亮度滤镜
     *
     * @param value 0,1,2; 1代表没有变化;0--1; 变暗;1-2 变亮;
     */
    public void setBrightnessPercent2X(float value) {
        ensureColorFilter();
        if (colorFilterChain != null) {
            colorFilterChain.setBrightness(value);
        }
    }

    /**
     * 设置图层的中心在preview view中的位置...
     */
    public void setCenterPositionInView(float cx, float cy) {
        // The inverse of getCenterPositionInView: with display width 720 and view width 1280, cx
        // 360 becomes 640 before setPosition is called.
        float x = cx * viewWidth / displayWidth;
        float y = cy * viewHeight / displayHeight;
        setPosition(x, y);
    }

    /**
     * 设置对比度.
     *
     * @param value 0,1,2; 1代表没有变化;0--1.变小;1-2 变大;
     */
    public void setContrastFilterPercent2X(float value) {
        ensureColorFilter();
        if (colorFilterChain != null) {
            colorFilterChain.setContrast(value);
        }
    }

    /**
     * 设置裁剪的区域, 只有视频图层支持.
     *
     * @param rect x,y,w,h, 其中的x和y是rect左上角.
     */
    public void setCropRect(LSORect rect) {
        if ((layerType == 7) || (layerType == 1)) {

        } else {
            LSOLog.e("setCropRect error. only video layer support.");
        }
    }

    /**
     * Only types 7 and 1 store the cut, and it does not change displayDurationUs.
     */
    public void setCutDurationUs(long cutStartTimeUs, long endTimeUs) {
        if ((layerType == 7) || (layerType == 1)) {
            this.cutStartTimeUs = cutStartTimeUs;
            cutEndTimeUs = endTimeUs;
        } else {
            LSOLog.e("setCutEndTimeUs error. layer type is not video ");
        }
    }

    /**
     * Types 1 and 7 are refused. Others need more than 1,000,000 µs, so exactly 1,000,000 is
     * rejected; an accepted value notifies the listener.
     */
    public void setDisplayDurationUs(long durationUs) {

        if (layerType == 1 || layerType == 7) {
            LSOLog.e(
                    "video layer not support setLayerDurationUs. 视频不支持设置图层时长, 请用setCutStartTimeUs或 setCutEndTimeUs");
        } else if (durationUs > 1000000) {

            this.displayDurationUs = durationUs;
            notifyListener();

        } else {
            LSOLog.e("setLayerDurationUs error. (时长最短是1秒)");
        }
    }

    /**
     * 美颜-曝光
     *
     * @param nvalue 0-2
     */
    public void setExposurePercent2X(float nvalue) {
        ensureColorFilter();
        if (colorFilterChain != null) {
            colorFilterChain.setExposure(nvalue);
        }
    }

    /**
     * Replaces every running filter with the new one. The two blur filter classes each queue two
     * renderers, one for each part they expose, and those render one after the other; null simply
     * clears all filters.
     */
    public void setFilter(LanSongFilter filter) {
        synchronized (lock) {
            if (activeFilters.size() > 0) {
                removedFilters.addAll(activeFilters);
                activeFilters.clear();
            }

            if (filter != null) {

                if (filter instanceof LanSongGaussianBlurFilter) {

                    LanSongGaussianBlurFilter tmpFilter = (LanSongGaussianBlurFilter) filter;

                    addedFilters.add(new FilterRenderer(assetWidth, assetHeight, tmpFilter.getBlurBody1()));
                    addedFilters.add(new FilterRenderer(assetWidth, assetHeight, tmpFilter.getBlurBody2()));
                } else if (filter instanceof LanSongBlurFilter) {
                    LanSongBlurFilter tmpFilter = (LanSongBlurFilter) filter;
                    addedFilters.add(new FilterRenderer(assetWidth, assetHeight, tmpFilter.getBlurTime1()));
                    addedFilters.add(new FilterRenderer(assetWidth, assetHeight, tmpFilter.getBlurTime2()));
                } else {
                    addedFilters.add(new FilterRenderer(assetWidth, assetHeight, filter));
                }
            }
        }
    }

    public void setGreenPercent(float percent) {
        if (transform != null) {
            transform.setOverlayGreen(percent);
        }
    }

    /**
     * 设置色相.
     *
     * @param value 0,1,2; 1代表没有变化;0--1.变小;1-2 变大;
     */
    public void setHueFilterPercent2X(float value) {
        ensureColorFilter();
        if (colorFilterChain != null) {
            colorFilterChain.setHue(value);
        }
    }

    /**
     * 设置镜像
     *
     * @param mirrorX 水平镜像
     * @param mirrorY 垂直镜像
     */
    public void setLayerMirror(boolean mirrorX, boolean mirrorY) {
        if (transform != null) {
            this.mirrorX = mirrorX;
            this.mirrorY = mirrorY;
            transform.setFlip(mirrorX, mirrorY);
        }
    }

    /**
     * 是否循环播放, 拼接图层不支持循环.
     *
     * @param value .
     */
    public void setLooping(boolean value) {
        // Types 1 and 2 only log and leave looping unchanged.
        if (layerType == 1 || layerType == 2) {
            LSOLog.w("concat layer not support looping. (拼接图层不支持循环)");
        } else {
            looping.set(value);
        }
    }

    /**
     * Sends the same value to the red, green, blue and alpha overlay channels; the value is stored
     * only when the transform exists.
     */
    public void setOpacityPercent(float value) {
        if (transform != null) {
            opacityPercent = value;
            transform.setOverlayRed(value);

            transform.setOverlayGreen(value);
            transform.setOverlayBlue(value);
            transform.setOverlayAlpha(value);
        }
    }

    /**
     * 设置图层的中心距合成的左上角距离.
     *
     * @param x .x
     * @param y .y
     */
    public void setPosition(float x, float y) {
        // A direct call resets layerPosition to NONE, but a call from the enum overload keeps the
        // enum; the flag is then cleared so that the next direct call resets again. The transform
        // must exist here.
        positionX = x;
        positionY = y;
        if (!positionSetByEnum) {
            layerPosition = LSOLayerPosition.NONE;
        }
        positionSetByEnum = false;
        transform.setTouchPoint(x, y);
    }

    /**
     * 设置显示的位置.
     *
     * @param position
     */
    public void setPosition(LSOLayerPosition position) {
        // Places the layer center so that its edges touch the chosen side. LEFT_TOP with a 400x300
        // layer gives (200, 150), and RIGHT_BOTTOM in 1280x720 gives (1080, 570). null and NONE
        // store the value but leave the position as it is.
        this.layerPosition = position;

        positionSetByEnum = true;

        if (position == null) {
            return;
        }

        float x = viewWidth / 2f;
        float y = viewHeight / 2f;
        switch (position) {
            case LEFT_TOP:
                x = layerWidth / 2;
                y = layerHeight / 2;
                break;
            case RIGHT_TOP:
                x = viewWidth - layerWidth / 2;
                y = layerHeight / 2;
                break;
            case LEFT_BOTTOM:
                x = layerWidth / 2;
                y = viewHeight - layerHeight / 2;
                break;
            case RIGHT_BOTTOM:
                x = viewWidth - layerWidth / 2;
                y = viewHeight - layerHeight / 2;
                break;
            case LEFT:
                x = layerWidth / 2;
                y = viewHeight / 2f;
                break;
            case RIGHT:
                x = viewWidth - layerWidth / 2;
                y = viewHeight / 2f;
                break;
            case TOP:
                x = viewWidth / 2f;
                y = layerHeight / 2;
                break;
            case BOTTOM:
                x = viewWidth / 2f;
                y = viewHeight - layerHeight / 2;
                break;
            case CENTER:
                x = viewWidth / 2f;
                y = viewHeight / 2f;
                break;
            case NONE:
                return;
            default:
                return;
        }
        setPosition(x, y);
    }

    public void setRedPercent(float percent) {
        if (transform != null) {
            transform.setOverlayRed(percent);
        }

    }

    /**
     * 设置旋转角度。
     *
     * @param angle 旋转角度
     */
    public void setRotation(float angle) {
        // Brings the angle into the range [0, 360) for the transform, so 450 becomes 90 and -30
        // becomes 330; the rotation field keeps the angle as given.
        float normalized = angle;
        while (normalized >= 360) {
            normalized = normalized - 360;
        }
        while (normalized < 0) {
            normalized = normalized + 360;
        }
        if (transform != null) {
            this.rotation = angle;
            transform.setRotation(normalized);
        }
    }

    /**
     * 饱和度
     *
     * @param value 0,1,2; 1代表没有变化;0--1.变小;1-2 变大;
     */
    public void setSaturationFilterPercent2X(float value) {

        ensureColorFilter();
        if (colorFilterChain != null) {
            colorFilterChain.setSaturation(value);
        }

    }

    /**
     * 设置图层缩放的比例倍数.
     *
     * @param factor factor.
     */
    public void setScaleFactor(float factor) {
        // Multiplies the base set by setScaleType, or the asset size when none was set: an asset
        // of 1920x1080 with factor 0.5 gives 960x540.
        if (transform != null) {
            // 为0是避免用户未通过LSOLayer::set方式改变原始宽高.
            if (scaleBaseWidth == 0 || scaleBaseHeight == 0) {
                scaleBaseWidth = assetWidth;
                scaleBaseHeight = assetHeight;
            }
            setScaledValue(scaleBaseWidth * factor, scaleBaseHeight * factor);
        }
    }

    /**
     * 设置图层的缩放类型
     *
     * @param scale LSOScaleType
     */
    public void setScaleType(LSOScaleType scale) {
        // VIDEO_SCALE_TYPE and CROP_FILL_COMPOSITION get their size from helpers, FILL_COMPOSITION
        // uses the view size and any other value keeps the asset size; the result also becomes the
        // base for later setScaleFactor calls.
        Point pt;
        if (scale == LSOScaleType.VIDEO_SCALE_TYPE) {
            pt = ByteArrayUtils.getVideoScaleSize(this.assetWidth, this.assetHeight, viewWidth, viewHeight);
        } else if (scale == LSOScaleType.CROP_FILL_COMPOSITION) {
            pt = ByteArrayUtils.getCropFillSize(this.assetWidth, this.assetHeight, viewWidth, viewHeight);
        } else if (scale == LSOScaleType.FILL_COMPOSITION) {
            pt = new Point(viewWidth, viewHeight);
        } else {
            pt = new Point(this.assetWidth, this.assetHeight);
        }

        scaleBaseWidth = pt.x;
        scaleBaseHeight = pt.y;
        setScaledValue(pt.x, pt.y);
    }

    /**
     * 设置图层放大后的宽高的值..
     *
     * @param width  宽
     * @param height 高
     */
    public void setScaledValue(float width, float height) {
        // Updates the layer size that the rect, mosaic and enum-position methods read; before
        // initAsset nothing changes.
        if (transform != null) {
            transform.setOverlaySize(width, height);
            layerWidth = width;
            layerHeight = height;

            scaledWidth = width;
            scaledHeight = height;
        }
    }

    /**
     * 设置当前图层是否被选中.
     *
     * @param value 选中则为true.
     */
    public void setSelected(boolean value) {
        // The selection overlay follows the selected state whenever the transform exists.
        selected.set(value);
        if (this.transform != null) {
            transform.setOverlayVisible(value);
        }
    }

    /**
     * 锐化
     *
     * @param nvalue 0-2. 1代表没变.
     */
    public void setSharpFilterPercent2X(float nvalue) {
        ensureColorFilter();
        if (colorFilterChain != null) {
            LSOLog.e("后期提供 lsdelete.");
        }
    }

    /**
     * A negative start is ignored without logging; a valid one notifies the listener.
     */
    public void setStartTimeOfComp(long startTime) {
        if (startTime >= 0) {
            this.startTimeOfComp = startTime;
            notifyListener();
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * 设置图层是否支持touch事件的..
     *
     * @param value true or false
     */
    public void setTouchEnable(boolean value) {
        // Disabling touch also hides the selection overlay; enabling it does not show the overlay
        // again.
        touchEnable.set(value);
        if (value == false) {
            if (transform != null) {
                transform.setOverlayVisible(false);
            }
        }
    }

    public void setTouching(boolean value) {
        touching.set(value);
    }

    /**
     * 设置转场的时长,注意该时长是算入图层显示时间.
     *
     * @param durationUs
     */
    public void setTransitionDurationUs(long durationUs) {
        // Clamps the duration to 5,000,000 µs and then to the display duration: with display
        // 3,000,000, a request of 8,000,000 becomes 5,000,000 and then 3,000,000. The value is
        // applied only while a transition is running.
        if (durationUs > 5000000) { // 最长5秒
            durationUs = 5000000;
        }
        if (durationUs >= displayDurationUs) {
            LSOLog.w("setTransitionDurationUs error.  duration  bigger than  display duration.");
            durationUs = displayDurationUs; // 如果大于,则为相同。
        }
        if (transition != null && transition.isRunning()) {
            transition.setTimeoutUs(durationUs);
            transitionDurationUs = durationUs;
            notifyListener();
        } else {
            LSOLog.e("setTransitionDurationUs error  transition is disable");
        }
    }

    /**
     * 设置转场效果的遮罩图.
     *
     * @param path .
     * @return 是否设置成功
     */
    public boolean setTransitionMaskPath(String path) {
        // Only types 1 and 2 accept a mask. Configs are cached by path, so a later call with the
        // same path resets and reuses the cached one, and a new path is checked for validity and
        // added to the cache. Either way the transition starts with a duration of 1,000,000.
        boolean ret = false;
        if (layerType == 1 || layerType == 2) {
            if (FrameSourceCache.getInstance().hasSource(path)) {
                EffectConfig config;
                if (transition == null) {
                    transition = new VideoFrameSync();
                }
                config = FrameSourceCache.getInstance().getSource(path);
                config.reset();
                this.transitionDurationUs = 1000000L;
                transition.start(config);
                ret = true;
                notifyListener();
            } else {
                EffectConfig config = new EffectConfig(path);
                if (config.isValid()) {
                    if (transition == null) {
                        transition = new VideoFrameSync();
                    }
                    // A mask larger than 544x960 only logs an error; it is still cached and used.
                    if ((config.getWidth() * config.getHeight()) > (544 * 960)) {
                        LSOLog.e("遮罩请不要使用大于544x960分辨率. 以免内存过大;");
                    }
                    FrameSourceCache.getInstance().addSource(path, config);
                    this.transitionDurationUs = 1000000L;
                    transition.start(config);
                    ret = true;

                    notifyListener();
                } else {
                    LSOLog.e("setTransitionMaskPathAndDuration error. mask path path is:" + path);
                }
            }
        } else {
            LSOLog.e(" only concat layer support transition;");
        }
        return ret;
    }

    public void setVideoReverse(boolean flag) {
        if ((layerType == 7) || (layerType == 1)) {

        } else {
            LSOLog.e("set video reverse error. only video support video reverse.(只是视频支持倒序) ");
        }
    }

    public void setVideoSpeed(float speed) {
        if (layerType == 7 || (layerType == 1)) {

        } else {
            LSOLog.e("set video speed error. only video support video speed.(只是视频支持调速) ");
        }
    }

    /**
     * Any value other than VISIBLE or INVISIBLE, View.GONE for example, is stored as VISIBLE.
     */
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE || visibility == View.INVISIBLE) {
            this.visibility.set(visibility);
        } else {
            this.visibility.set(View.VISIBLE);
        }
    }

    public void setVisibility(boolean value) {
        setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设置白平衡.
     *
     * @param nvalue 0,1,2; 1代表没有变化;0--1.变小;1-2 变大;
     */
    public void setWhiteBalanceFilterPercent2X(float nvalue) {
        ensureColorFilter();
        if (colorFilterChain != null) {
            colorFilterChain.setWhiteBalance(nvalue);
        }
    }

    @Override
    public String toString() {
        return "Layer Size: " + getLayerWidth() + " x " + getLayerHeight() + "\n position:" + getPositionX() + " x "
                + getPositionY();
    }

    /**
     * Runs the full check, so it may also clamp currentTimeUs and call onDisplayHidden.
     */
    public boolean isDisplayAtCurrentTime() {
        return checkDisplayAtCurrentTime();
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    public boolean isRemovedFromComp() {
        return removedFromComp.get();
    }

    /**
     * Only types 1 and 2 with a listener set report changes; for all other types the timing
     * setters change state without a callback.
     */
    protected final void notifyListener() {
        if (layerListener != null) {
            if (layerType == 1 || layerType == 2) {
                layerListener.onLayerChanged();
            }
        }
    }

}
