/*
 * Holds the shared state of a composited layer: canvas, content and asset sizes, placement,
 * timing, play state, and a locked set of filter, animation and effect stages. A subclass supplies
 * a frame texture through setFrameResult. processFrame passes it through applyEffects and then the
 * preview renderer, and finishFrame draws the result through the pipeline. setAsset creates the
 * renderer, so it must run before initialize and setCenter. Until then setRotation, setSize,
 * setOpacity and setSelected change nothing. shouldRender decides, for each timestamp, whether the
 * layer is inside its start offset and length.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseLayer {
	
	/**
	 * Layer kind passed by the subclass constructor; markFinished refuses kinds 1 and 2.
	 */
	private int layerType;
	/**
	 * 画布尺寸,也就是图层填充输出画布的大小.
	 */
	private int canvasWidth=0, canvasHeight=0;
	
	/**
	 * 源图片尺寸. 这是决定后面缩放倍数的依据.
	 */
	protected int assetWidth, assetHeight;
	
	/**
	 * 内容尺寸. 这是决定中心点和传入坐标的依据.
	 */
	private int contentWidth=0, contentHeight=0;
	/**
	 * 画布的总时长.
	 */
	private long totalTimeUs; // 
	
	/**
	 * Created by setAsset at the asset size; it takes the layer's size, rotation, centre, opacity
	 * and selection overlay, and renders the texture in processFrame.
	 */
	private PreviewRenderer renderer;  /// 预览
	/**
	 * Created in the constructor; initialize and setViewport size it, and finishFrame draws
	 * resultFrame through it.
	 */
	private GLRenderSetup pipeline;

	private String label =null;
	private String assetName = null;
	
	/**
	 * 当前的显示尺寸.
	 */
	protected float scaledWidth, scaledHeight;
	/**
	 * Starts as the asset size in setAsset and changes with setSize; getBounds and toString read
	 * it.
	 */
	private float layerWidth, layerHeight;// 显示后的尺寸
	private float centerX, centerY;// 中心点
	/**
	 * 当前的角度.
	 */
	protected float rotation;
	/**
	 * How far setPosition has moved the layer from the centre its own frames give it.
	 */
	protected float movedX, movedY;
	
	/**
	 * 0 means playing and 4 stopped; setPlayState maps any other value to 0, updateTime reports
	 * playing only at 0, and shouldRender returns false at 4.
	 */
	private AtomicInteger playState = new AtomicInteger(0);
	protected long timeUs = 0;
	
	/**
	 * 图层的时长.
	 */
	protected  long duration;
	/**
	 * Together with length, the window in microseconds that shouldRender uses to decide whether
	 * the layer shows.
	 */
	private long startOffset = 0;
	private long length;
	
	private long lastSeekTime = 0;
	/**
	 * Set by markFinished; once true, shouldRender no longer checks the end of the window.
	 */
	private AtomicBoolean endReached = new AtomicBoolean(false);
	private long initialDuration=0;
	
	private long cachedTime =0;
	private AtomicBoolean selected = new AtomicBoolean(false);
	private AtomicBoolean visible=new AtomicBoolean(true);// 缺省是可见的.
	private AtomicBoolean stopRequested = new AtomicBoolean(false);
	
	private AtomicBoolean initialized = new AtomicBoolean(false);
	
	private LayerListener layerListener = null;
	private PlaybackListener playbackListener = null;
	private AtomicBoolean wasActive = new AtomicBoolean(false);
	
	private LSOLayerPosition position = LSOLayerPosition.NONE;
	private boolean positionLocked=false;

	private boolean hidden=false;
	private float opacity=1.0f;
	
	
	/**
	 * Guards the three filter lists and the animation and effect lists while applyEffects or reset
	 * walk them.
	 */
	private Object effectLock = new Object();
	/**
	 * Filters queued to join or leave activeEffects; applyEffects applies both queues at the start
	 * of the next frame, removals first.
	 */
	private List<FilterRenderer> pendingAdd = new ArrayList<FilterRenderer>();
	private List<FilterRenderer> pendingRemove = new ArrayList<FilterRenderer>();
	private List<FilterRenderer> activeEffects = new ArrayList<FilterRenderer>();
	
	private List<LSOEffect> effects = new ArrayList<LSOEffect>();
	private List<LSOAnimation> animations = new ArrayList<LSOAnimation>();
	private LSOAnimation inAnimation = null;
	private LSOAnimation outAnimation = null;
	
	private  VideoFrameSync transition = null;
	private  AtomicBoolean finishRequested = new AtomicBoolean(false);
	private  boolean effectsEnabled = true;
	/**
	 * Texture id that moves through one frame: set by setFrameResult, replaced in processFrame,
	 * drawn in finishFrame.
	 */
	private int resultFrame;
	
	protected BaseLayer(int layerType) {
		this.layerType = layerType;
		pipeline = new GLRenderSetup();
	}

	/**
	 * Applies the queued filter changes, then chains the texture through every active filter,
	 * every animation and every effect in that order, each stage taking the previous stage's
	 * output id; a queued removal is destroyed even when it was never active.
	 */
	private int applyEffects(int textureId) {
		synchronized (effectLock) {

			if (pendingRemove.size() > 0) {
				for (FilterRenderer f : pendingRemove) {
					if (activeEffects.contains(f)) {
						activeEffects.remove(f);
					}
					f.destroy();
				}
				pendingRemove.clear();
			}

			if (pendingAdd.size() > 0) {
				for (FilterRenderer f : pendingAdd) {
					if (!activeEffects.contains(f)) {
						activeEffects.add(f);
					}
				}
				pendingAdd.clear();
			}

			if (activeEffects.size() > 0) {
				for (FilterRenderer f : activeEffects) {
					textureId = f.renderTexture(textureId);
				}
			}

			if (animations != null && animations.size() > 0) {
				// Walks backward so dropping an entry does not skip the one after it; items
				// flagged for reset are released and removed before anything is drawn.
				for (int i = animations.size() - 1; i >= 0; --i) {
					LSOAnimation a = animations.get(i);
					if (a.isPendingReset()) {
						a.release();
						animations.remove(a);
					}
				}
				for (LSOAnimation a : animations) {
					textureId = a.drawFrame(assetWidth, assetHeight, textureId, timeUs);
				}
			}

			if (effects != null && effects.size() > 0) {
				for (int i = effects.size() - 1; i >= 0; --i) {
					LSOEffect p = effects.get(i);
					if (p.isPendingReset()) {
						p.release();
						effects.remove(p);
					}
				}
				for (LSOEffect p : effects) {
					textureId = p.drawFrame(assetWidth, assetHeight, textureId, timeUs);
				}
			}
			return textureId;
		}
	}

	protected abstract void drawFrame();

	protected String getSourcePath() {
		return null;
	}
	
	/**
	 * Runs once until reset clears initialized; a repeat call returns 0 without work. It uses
	 * renderer, so setAsset must already have run.
	 */
	protected int initialize() {
		if (initialized.get()) {
			return 0;
		}
		initialized.set(true);
		
		renderer.setViewport(canvasWidth, canvasHeight);
		pipeline.setSize(contentWidth, contentHeight);
		
		return 0;
	}
	
	/**
	 * 设置图层的旋转角度.对中央点的旋转角度.
	 * 
	 * @param rotation
	 */
	public final void setRotation(float rotation) {
		// Folds the angle into [0, 360) for the renderer, e.g. 450 gives 90 and -30 gives 330; the
		// rotation field keeps the value as passed.
		float angle = rotation;
		while (angle >= 360) {
			angle -= 360;
		}
		while (angle < 0) {
			angle += 360;
		}
		if (renderer != null) {
			this.rotation = rotation;
			renderer.setRotation(angle);
		}
	}

	/**
	 * 将内容坐标换算为画布坐标后设置中心点.
     * 
     * @param x  
     * @param y
     */
	public final void setPosition(float x, float y) {
		
		// Scales content coordinates to canvas coordinates: with a 720-wide canvas and 360-wide
		// content, x = 100 gives 200.
		float newX = canvasWidth * 1.0f * x / contentWidth;
		float newY = canvasHeight * 1.0f * y / contentHeight;
		// The change from the current centre accumulates, so a subclass that recomputes the centre
		// every frame can add this user offset back.
		movedX += newX - centerX;
		movedY += newY - centerY;
		setCenter(newX, newY);
	}

	protected final void setFrameResult(int textureId) {
		this.resultFrame =textureId;
	}

	protected final void setContentSize(int w, int h) {
		contentWidth = w;
		contentHeight = h;
	}

	protected final void setCanvas(int w, int h, long totalTimeUs) {
		canvasWidth = w;
		canvasHeight = h;

		// Recentres the layer on the new canvas, overwriting any earlier setPosition or setCenter.
		this.centerX = w / 2.0f;
		this.centerY = h / 2.0f;
		
		this.totalTimeUs = totalTimeUs;
	}
	/**
	 * Picks the display size: ByteArrayUtils results for VIDEO_SCALE_TYPE and
	 * CROP_FILL_COMPOSITION, the whole canvas for FILL_COMPOSITION, the asset size otherwise, then
	 * applies it through setSize.
	 */
	final public void applyScaleType(LSOScaleType scaleType){
		Point sPoint;
		if(scaleType ==LSOScaleType.VIDEO_SCALE_TYPE){
			sPoint = ByteArrayUtils.getVideoScaleSize(assetWidth,assetHeight,canvasWidth,canvasHeight);
		}else if(scaleType==LSOScaleType.CROP_FILL_COMPOSITION){
			sPoint = ByteArrayUtils.getCropFillSize(assetWidth,assetHeight,canvasWidth,canvasHeight);
		}else if(scaleType==LSOScaleType.FILL_COMPOSITION){
			sPoint = new Point(canvasWidth,canvasHeight);
		}else{
			sPoint =new Point(assetWidth,assetHeight);
		}
		this.fitWidth =sPoint.x;
		this.fitHeight=sPoint.y;

		this.setSize(sPoint.x, sPoint.y);// 设置好显示的尺寸.
	}
	private float fitWidth, fitHeight;
	
	/**
	 * 设置图层的尺寸,缺省尺寸是资源的尺寸.
	 * @param assetName
	 * @param width
	 * @param height
	 * @param du
	 */
	protected final void setAsset(String assetName,int width,int height,long du) {
		
		this.assetName = assetName;
		assetWidth = width;
		assetHeight = height;

		duration = du;
		// initialDuration keeps the starting value, and length also starts at du to close the
		// window in shouldRender.
		initialDuration = duration;
		
		LSOLog.d(" asset size is :" + width + " x " + height+" duration:"+this.duration);
		
		layerWidth = width;// 被显示后的尺寸.
		layerHeight = height;

		rotation = 0f;
		length =  du;

		// Every setter that checks renderer for null is ignored before this line runs.
		renderer = new PreviewRenderer(width, height);
	}

	/**
	 * 设置图层是否被选中, 选中时画出边框.
	 * @param selected
	 */
	public final void setSelected(boolean selected) {
		this.selected.set(selected);
		if (renderer != null) {
			renderer.setOverlayVisible(selected);
		}
	}

	/**
	 * 内部函数,设置当前播放帧的时间戳,并返回当前是否处于播放状态.
	 * @param desUs
	 * @return
	 */
	protected final boolean updateTime(long desUs) {

		timeUs = desUs;
		
		
		return playState.get() == 0;
	}

	/**
	 * 设置不透明度,起始值是1.0f.
	 * @param opacity
	 */
	public final void setOpacity(float opacity) {
		// The same value goes to the overlay's red, green, blue and alpha.
		if (renderer != null) {
			this.opacity=opacity;
			renderer.setOverlayRed(opacity);
			renderer.setOverlayGreen(opacity);
			renderer.setOverlayBlue(opacity);
			renderer.setOverlayAlpha(opacity);
		}
	}
	
	/**
	 * 是否被选中;
	 * @return
	 */
	public final boolean isSelected() {
		return selected.get();
	}
	
	
	/**
	 * 是否可见
	 * @return
	 */
	public final boolean isVisible() {
		return visible.get();
	}

	/**
	 * 设置图层的尺寸
	 * @param width
	 * @param height
	 */
	public final void setSize(float width, float height) {
		// Before setAsset the size is dropped; afterwards layerWidth feeds getBounds and
		// scaledWidth is visible to subclasses.
		if (renderer != null) {
			renderer.setOverlaySize(width, height);

			layerWidth = width;
			layerHeight = height;

			scaledWidth = width;
			scaledHeight = height;
		}
	}

	protected void releaseResources(){
	
	}
	protected void onPlayStart(){
	
	}
	protected void onPlayEnd(){
		
	}
	
	/**
	 * 播放状态
	 * 
	 * @param playState 0为播放, 4为停止, 其它值按播放处理
	 */
	public final void setPlayState(int playState) {
		if(playState== 4 || playState== 0){
			this.playState.set(playState);
		}else{
			this.playState.set(0);
		}
	}

	/**
	 * 设置渲染区的尺寸.
	 * @param wid
	 * @param height
	 */
	protected final void setViewport(int wid, int height) {
		// Keeps contentWidth and contentHeight, used by setPosition, getPosition and getBounds, in
		// step with the pipeline size.
		setContentSize(wid, height);
		pipeline.resize(wid, height);
	}

	/**
	 * 设置多少时间开始显示. 负值忽略.
	 */
	public final void setStartOffset(long offset) {
		if (offset >= 0) {
			this.startOffset = offset;
		}
	}

	/**
	 * 设置中心点.
	 * 
	 * @param x
	 * @param y
	 */
	public final void setCenter(float x, float y) {
		this.centerX = x;
		this.centerY = y;

		// An explicit centre clears any named position and its lock.
		position = LSOLayerPosition.NONE;
		positionLocked = false;
		// 反向y
		float newY = canvasHeight- y;
		renderer.setTouchPoint(x, newY);
	}
	
	/**
	 * Base layers log an error and report 1.0; MvLayer overrides this with its own volume.
	 */
	public float getAudioVolume(){
		LSOLog.e("get Audio  Volume error. use parent LSOLayer method");
		return 1.0f;
	}
	

	/**
	 * The input is whatever setFrameResult last stored; with effects disabled, resultFrame passes
	 * through unchanged.
	 */
	protected void processFrame() {
		if(effectsEnabled)
		{
			this.resultFrame = applyEffects(this.resultFrame);
			this.resultFrame = renderer.renderFrame(this.resultFrame);
		}
	}
	/**
	 * Destroys the filters queued for removal and the active ones, and releases every animation
	 * and effect. It then clears initialized so the next initialize runs again; pendingAdd is left
	 * as it is.
	 */
	protected void reset(){
		synchronized (effectLock) {
			for (FilterRenderer f : pendingRemove) {
				f.destroy();
			}
			pendingRemove.clear();

			for (FilterRenderer f : activeEffects) {
				f.destroy();
			}
			activeEffects.clear();

			if (animations != null && animations.size() > 0) {
				for (int i = animations.size() - 1; i >= 0; --i) {
					LSOAnimation a = animations.get(i);
					a.release();
				}
			}

			if (effects != null && effects.size() > 0) {
				for (int i = effects.size() - 1; i >= 0; --i) {
					LSOEffect p = effects.get(i);
					p.release();
				}
			}
		}
		initialized.set(false);
	}
	
	/**
	 * timeUs is first clamped to totalTimeUs. The window opens 5 ms early and closes 5 ms late
	 * unless endReached, e.g. startOffset 2,000,000 and length 3,000,000 show from 1,995,001 to
	 * 5,005,000 µs.
	 */
	protected boolean shouldRender() {
		
		//当已经停止了播放,返回false;
		
		if (playState.get() ==  4) {
			return false;
		}
		
		if(this.timeUs>this.totalTimeUs){
			timeUs=this.totalTimeUs;
		}
		
		// 当前时间在播放时间内
		if (
				((timeUs >= startOffset) || ((startOffset-timeUs)<5000)) && 
				(endReached.get() || (timeUs <= startOffset + length+5*1000))
		) {
			wasActive.set(true);
			return true;
		} else {
			if (wasActive.get()) {
				wasActive.set(false);
			}
			return false;
		}
	}

	/**
	 * Draws resultFrame through the pipeline only while effects are enabled.
	 */
	protected void finishFrame() {
		if(effectsEnabled){
			this.pipeline.drawFrame(this.resultFrame);
		}
	}

	/**
	 * 获取当前图层的播放时长.
	 * @return
	 */
	public final long getDuration() {
		return duration;
	}

	/**
	 * 获取设置的开始时间，等同于delay.开始显示时间.
	 * @return
	 */
	public final long getStartOffset() {
		return startOffset;
	}
	
	/**
	 * 设置后图层在开始时间之后一直显示; 图片层和拼接图层不支持.
	 */
	public final void markFinished() {
		// Kinds 1 and 2 only log a warning; ImageLayer passes 1.
		if(layerType ==1 || layerType == 2){
			LSOLog.w("concat layer not support looping. (拼接图层不支持循环)");
		}else{
			endReached.set(true);
		}
	}
	
	
	/**
	 * 获取当前图层的中心点.
	 * @return
	 */
	public final LSOPoint getPosition() {

		// Inverse of setPosition: centre 200 on a 720-wide canvas with 360-wide content gives 100.
		float newX = centerX * contentWidth / canvasWidth;
		float newY = centerY * contentHeight / canvasHeight;

		return new LSOPoint(newX, newY);
	}
	
	/**
	 * 获取当前图层在内容坐标下的显示区域.
	 * @return
	 */
	public final LSORect getBounds() {

		// The box's corner is the centre minus half the layer size in canvas units, then every
		// value scales by content over canvas; canvas 720x1280, content 360x640, layer 200x100 at
		// (360,640) gives left 130, top 295, size 100x50.
		float percentWidth = (float) (contentWidth * 1.0f / canvasWidth);// 屏幕宽度的倍数
		float percentHeight = (float) (contentHeight * 1.0f / canvasHeight);// 屏幕高度的倍数

		float left = (centerX - layerWidth / 2);
		float top = (centerY - layerHeight / 2);

		float newWidth = (layerWidth * percentWidth);
		float newHeight = (layerHeight * percentHeight);

		left = left * percentWidth;
		top = top * percentHeight;

		return new LSORect(left, top, newWidth, newHeight);
	}
	
	
	public final void markStopRequested(){
		this.stopRequested.set(true);
	}
	
	@Override
	public String toString() {
		return "Layer Size: " +layerWidth+" x "+layerHeight + "\n position:"+centerX+" x "+centerY;
	}

}
