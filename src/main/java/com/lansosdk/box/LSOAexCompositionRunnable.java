/*
 * Runs an AEX composition on its own render thread, drawing a video layer, an MV layer and one
 * image layer per composition drawable to a preview surface, or encoding them to an MP4 with mixed
 * audio. addAeModule loads the module, works out the duration and adds audio layers. setSurface
 * supplies the window, and setup starts run() and blocks until GL is ready (state 605). run()
 * idles until startPreview moves the state to 606, then decodes images, and alternates between the
 * preview loop and the export loop until cancel sets the flag and the thread frees everything.
 * Caller threads and the render thread share the state, paused, seeking, exporting and cancelled
 * flags, and hand off through the lock monitor.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.Surface;

import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.aex.drawable.AeDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步多线程的渲染器
 */
public class LSOAexCompositionRunnable  extends LSOAexCompositionFeedback  implements Runnable{
	
	 /**
	  * Shared by all instances and set by each cancel, so only the latest cancel thread is kept;
	  * updateDrawPadSize joins it and then clears it.
	  */
	 static Thread cancelThread=null;

	/** Every composition made and not yet cleared (weakly held); AeCancelRunnable cancels them all. */
	private static final java.util.Set<LSOAexCompositionRunnable> instances =
			java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

	/**
	 * Runs under the class monitor that the constructor also takes, so the registry does not
	 * change during the loop; instances never set up ignore the call because cancel requires state
	 * 602 or above.
	 */
	static synchronized void cancelAll() {
		for (LSOAexCompositionRunnable runnable : instances) {
			runnable.cancel();
		}
	}

	/**
	 * After this, cancelAll reaches none of the compositions registered earlier.
	 */
	static synchronized void clearInstance() {
		instances.clear();
	}

	/**
	 * Monitor for the ready and render-done handshakes between caller threads and the render
	 * thread.
	 */
	final Object lock = new Object();
	 /**
	  * Set by markRenderDone when run() ends, on either the normal or the error path;
	  * waitRenderDone polls it.
	  */
	 volatile boolean renderDone=false;

    /**
     * setup clears it before starting the thread; run() sets it after GL setup or in the catch
     * block, so awaitReady returns even when setup fails.
     */
    private volatile boolean ready = false;

    private boolean prepared = false;

    /**
     * True while playback is halted; resume only acts when it is true, and isPlaying requires it
     * to be false.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);

    // 601:未启动, 602:启动中, 605:就绪, 606:预览中
    private AtomicInteger state = new AtomicInteger(601);

    /**
     * Set by cancel or by a failed shader pass; every render loop checks it. run() resets it to
     * false after freeing resources, so the same object can be set up again.
     */
    AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * run() builds the window surface only while this is true, and runPreviewLoop skips its
     * initial makeCurrent when it is false.
     */
    private AtomicBoolean surfaceReady = new AtomicBoolean(false);


    private Surface surface = null; 
	
	/**
	 * Preview viewport size; prepareLayers passes it to every layer as the viewport.
	 */
	private int surfaceWidth; 

    private int surfaceHeight;
    
    
    /**
     * Layer canvas size, and the export size whenever exportWidth or exportHeight is still 0.
     */
    private int drawPadWidth;

    
    private int drawPadHeight;

    /**
     * Created and released only by the render thread; image decoders, the video slice and the
     * export encoder all receive it.
     */
    private EglCore eglCore;
    private EglWindowSurface eglSurface;
    
    private Context context;

    
    /**预览是否要循环播放
     * 默认不循环
     */
    private AtomicBoolean previewLooping =new AtomicBoolean(false);
    /**
     * 总时长,单位微秒.
     */
    private long durationUs;
    /**
     * Preview redraws only after the clock passes currentTimeUs by more than this interval;
     * addAeModule sets it to 1e6 divided by the JSON frame rate, for example 30 fps gives 33333.
     */
    private long frameIntervalUs = 40000; // ~25fps for preview

    /**
     * Optional layers that addAeModule builds from the module's videoAsset and mvAsset.
     */
    private VideoLayer videoLayer;
    private MvLayer mvLayer;

    /**
     * One ImageLayer per AeDrawable, built by prepareLayers in the order of aeLayerList and
     * emptied when the thread exits.
     */
    private List<ImageLayer> aeLayers = new ArrayList<>();
    private ArrayList<AeDrawable> aeLayerList = null;
    
   
    /**
     * json中的总帧数.
     */
    private int totalFrames;
    private LSOAexModule aexModule =null;
    private int frameCounter = 0;
    
    
    /**
     * Distance from the touch point to the layer position at touch-down, so that dragging keeps
     * the grabbed spot under the finger.
     */
    private float touchOffsetX = 0f;
    private float touchOffsetY = 0f;
    private ImageLayer touchedLayer;

    /**
     * 当前缩放的比率,默认为1.0
     */
    private float zoom = 1f;
    /**
     * Gesture modes that onTextureViewTouchEvent records: drag after the first finger and pinch
     * after a second finger.
     */
    private final int MODE_NONE = 0;
    private final int MODE_DRAG = 1;
    private final int MODE_PINCH = 2;
    private int touchMode = 0;
    /**
     * Distance and angle between the two fingers, plus the layer's scale and rotation, captured
     * when the second finger goes down.
     */
    private float pinchDistance;
    private float pinchAngle;
    private float savedScaleX;
    private float savedScaleY;
    private float savedAngle;
	
    /**
     * Lets setTouchDown tell a repeat touch on the already selected layer apart from a new
     * selection.
     */
    private BaseLayer previousTouchedLayer = null;

    /**
     * 音频混音器，用于混合多个音频文件
     */
    private AudioMixdown audioMixdown ;
    /**
     * 导出的视频路径
     */
    private String exportPath;
    private boolean pendingStart = false;
    /**
     * Set by startPreview; when false, preview pauses after the first frame is drawn.
     */
    private boolean previewAutoPlay = false;

    /**
     * addAeModule sets prepareCount to the number of leading drawables that report ready, and
     * prepareLayers decodes that many. runPreviewLoop reuses it to count images that still need
     * decoding. preparedCount counts decodes actually issued before a cancel.
     */
    int prepareCount =0; // 准备多少个序列帧了.
    int preparedCount=0; //实际准备多少帧了.
    /**
     * Registration happens under the class monitor, the same one cancelAll and clearInstance use.
     */
    public LSOAexCompositionRunnable(Context context) {
		super();
		this.context =context;
		synchronized (LSOAexCompositionRunnable.class) {
			instances.add(this);
		}
	}

    

    /**
     * 在指定坐标位置查找图层（返回最后一个命中的图层）
     * @param x 图像纹理上的X坐标
     * @param y 图像纹理上的Y坐标
     * @return 命中的图层，未命中返回null
     */
 
    private ImageLayer findLayerAt(float x, float y) {
    	// Scans every layer and keeps the last hit, so where layers overlap, the one later in
    	// aeLayers wins; for example, if indexes 0 and 1 both contain the point, index 1 is
    	// returned.
    	ImageLayer layer = null;
    	for (ImageLayer l : aeLayers) {
    		if (containsPoint(l, x, y)) {
    			layer = l;
    		}
    	}
    	return layer;
    	}


    /**判断点是否命中图层
     * @param layer 图层
     * @param x 图像纹理上的X坐标
     * @param y 图像纹理上的Y坐标
     * @return 是否命中
     */
    private boolean containsPoint(BaseLayer layer, float x, float y) {
    	// Bounds are inclusive on every edge, and hidden or non-rendering layers never match. For
    	// example, with x=100 and width=50, a point at x=150 hits and one at x=150.1 misses.
    	synchronized (this) {
    		if (layer != null) {
    			LSORect b = layer.getBounds();
    			if (x >= b.x && x <= b.x + b.width && y >= b.y && y <= b.y + b.height && layer
    					.shouldRender() && layer.isVisible()) {
    				return true;
    			} else {
    				return false;
    			}
    		} else {
    			return false;
    		}
    	}
    }

    /**
     * 准备每一个图层的数据.
     * @throws Exception
     */
    private void prepareLayers() throws Exception {
        // The video slice gets the preview listener and starts decoding on the render thread's EGL
        // context before the layer is sized and initialized.
        if (videoLayer != null) {
        	VideoSliceSource videoSlice=videoLayer.getVideoSource();
        	videoSlice.setFrameListener(new PreviewListener(this));
        	videoSlice.startEncoding(eglCore);
            videoLayer.setCanvas(drawPadWidth, drawPadHeight, durationUs);
            videoLayer.setViewport(surfaceWidth, surfaceHeight);
            videoLayer.initialize();
            
        }
        if (mvLayer != null) {
        	
        	// Reports both preparation counters with message 20 before the MV layer is
        	// initialized.
        	postMessage(20, preparedCount,prepareCount);
        	
        	mvLayer.setCanvas(drawPadWidth, drawPadHeight, durationUs);
            mvLayer.setViewport(surfaceWidth, surfaceHeight);
            mvLayer.initialize();
            
        }
        
        if(aeLayerList!=null){
        	for(int i=0;i<aeLayerList.size();i++)
        	{
        		AeDrawable aedrawable=aeLayerList.get(i);
        		
        		// Each drawable is wrapped in a new ImageLayer sized to the canvas and the preview
        		// viewport, keeping drawable order.
        		ImageLayer layer = new ImageLayer(aedrawable);
        		layer.setCanvas(drawPadWidth, drawPadHeight, durationUs);
        		layer.setViewport(surfaceWidth, surfaceHeight);
        		layer.initialize();
        		aeLayers.add(layer);
        	}
        }
        // Decodes only the first prepareCount drawables, the leading run that addAeModule found
        // ready, and stops issuing decodes as soon as cancel is seen.
        preparedCount=0;
        for(int i=0;i<prepareCount;i++)
    	{
        	//尝试通知他去解码,
    		
    		AeDrawable drawable=aeLayerList.get(i);
    		
    		if(cancelled.get()){
    			break;
    		}
    		preparedCount++;
    		drawable.decode(eglCore, new DecodeCallback(this));
    	}
        // Waits on each drawable's decode, so layers have their images before images-prepared is
        // posted.
        for(AeDrawable drawable:aeLayerList){
        	drawable.awaitDecode();
        }
        
        if (!cancelled.get()) {
            postImagesPrepared();
        }
    }

    /*
     * 开始渲染
     */
    
	
	@Override
    public void run() {
        try {
        	// Everything below runs on the render thread started by setup; GL objects created here
        	// are used and released only on this thread.
        	BoxUtils.onThreadStart(this.getClass().getName());
            eglCore = new EglCore(1);
            if (surface != null && surfaceReady.get()) {
                eglSurface = new EglWindowSurface(eglCore, surface);
                // If surface creation fails, the core is released and an exception is thrown, so
                // the catch block reports the error and wakes the caller blocked in setup.
                if (!eglSurface.createSurface()) {
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    LSOLog.e("LSOConcatCompositionRender build window surface error.");
                    throw new Exception("LSOConcatCompositionRender build window surface error.");
                }
            }
            eglSurface.makeCurrent();
            GlViewport.set(surfaceWidth, surfaceHeight);
            GlUtil.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
            GlUtil.clear(GLES20.GL_COLOR_BUFFER_BIT);

            LayerShader.setup();
            prepared = true;
            // The state is set to 605 before markReady, so setup reads 605 when it wakes and
            // returns true.
            state.set(605);
            markReady();

          
            // Idles while the state stays at 605, clearing the surface and driving the audio mixer
            // every 10 ms. Only startPreview (605 to 606) or cancel ends this loop, and
            // startExport needs 606, so export cannot start from here.
            while (state.get() == 605 && !cancelled.get()) {
            	//等待开始预览或导出.
            	eglSurface.makeCurrent();
             	GlViewport.set(surfaceWidth, surfaceHeight);
                GlUtil.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
                GlUtil.clear(GLES20.GL_COLOR_BUFFER_BIT);
            	audioMixer.process();
            	 BoxUtils.sleepMs(10);
            } // 如果进入了预览或者导出的循环,在这个循环中就不会停留了.
            
            // Image layers are built and decoded only after the first startPreview, not during
            // setup.
            prepareLayers();
            
            audioMixer.process(); //再次驱动混音.
            // The preview loop returns when export is requested or on cancel, and export then
            // runs. Afterwards the state goes back to 605, so the preview loop restarts only when
            // resume or startPreview sets 606 again.
            while (!cancelled.get()) {
            	//预览循环
            	if(state.get()==606){ 
            		runPreviewLoop();
            	}
            	//导出循环.
            	if(exporting.get() && !cancelled.get()){
            		runExportLoop(); 
            	}
            	
            	state.set(605);
            	
            	// The first pass after a loop ends pauses playback (layers, clock and mixer);
            	// later passes only sleep, to avoid spinning.
            	if(!paused.get()){ //这里的作用是在预览到结束时,暂停播放.
            		pause();
            	}else{
            		BoxUtils.sleepMs(20);
            	}
            }

             
            /** 一旦跳出循环,释放所有的资源 */
            if(videoLayer!=null){
        		// Teardown on cancel: layers, drawables, mixer and EGL objects are freed in this
        		// order while the context is still current.
        		videoLayer.reset();
        		videoLayer.releaseResources();
        	}
        	if(aeLayers!=null){
        		for(ImageLayer layer:aeLayers){
                    layer.reset();
                    layer.releaseResources();
                }
        	}
        	// Emptied so that a later setup and prepareLayers do not keep layers from the previous
        	// run.
        	aeLayers.clear();
        	for(AeDrawable drawable:aeLayerList){
        		drawable.release();
        	}
        	if(mvLayer!=null){
    			mvLayer.reset();
    		}
        	audioMixer.release();  //音频混合器,只有在真正退出的时候才释放.
            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
            
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            
            // Back to 601 with the flags reset, so setup can start a fresh render thread on this
            // same object.
            state.set(601);
            cancelled.set(false);
            paused.set(false);
            seeking.set(false);

            BoxUtils.onThreadEnd(this.getClass().getName());
            
            markRenderDone();  //通知渲染线程已结束.
            
        } catch (Exception e) {
        	 // Error path: posts 1200, sets state 601 so that setup returns false, wakes both
        	 // waiters and frees shader, mixer and EGL resources.
        	 LSOLog.e("AEX Render run is error!!!", e);
        	 postError(1200);
        	 state.set(601);
        	 markReady();
        	 markRenderDone();
        	 LayerShader.release();
        	 audioMixer.release();
             if (eglSurface != null) {
                 eglSurface.release();
                 eglSurface = null;
             }

             if (eglCore != null) {
                 eglCore.release();
                 eglCore = null;
             }
             e.printStackTrace();
        }
    }
	
	////////////////////////////////////LSPAexImpl///////////////////////////////////////////

    public LSOAexImage getCurrentImageInfo(){
    	// Needs addAeModule to have run. Converts the time to seconds and returns the first image
    	// whose inclusive range holds it, so at a shared edge the earlier image wins; with images
    	// [0,2] and [2,4], 2.0 s returns the first. Returns null when no range matches.
    	long pts=getCurrentTimeUs();
    	List<LSOAexImage> list=aexModule.getAexImageList();
    	float currentS=BoxUtils.usToSeconds(pts);
    	for (int j = 0; j < list.size(); j++) {
			LSOAexImage image=list.get(j);
			if (currentS >= image.startTimeS && currentS <= (image.startTimeS + image.durationS))
			{
				return image;
			}
		}
    	LSOLog.e(" getCurrentImageInfo  error. return null");
    	return null;
    }
    /**通过view传入过来的touch事件.
     * 
     * 在按下(MotionEvent.ACTION_DOWN)的时候,我们会找到这个图层,然后记录.<br/>
     * 在第二个手指按下(MotionEvent.ACTION_POINTER_DOWN)的时候,记录两指的距离和角度.
     * @param event 触摸事件.
     * @return 消费了这个事件.
     */
    public boolean onTextureViewTouchEvent(MotionEvent event) {
		// Masking strips the pointer index bits. Only first-finger and second-finger down are
		// handled; moves and ups arrive through the separate setTouch methods. The event is always
		// reported as consumed.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchMode = MODE_DRAG;
			setTouchDown(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			touchMode = MODE_PINCH;
			setTouchPointerDown(event);
			// For fingers at (0,0) and (3,4), the distance is 5 and the angle is atan2(-4,-3),
			// about -126.87 degrees.
			pinchDistance = (float) Math.sqrt((event.getX(0) - event.getX(1))
					* (event.getX(0) - event.getX(1))
					+ (event.getY(0) - event.getY(1))
					* (event.getY(0) - event.getY(1)));
			pinchAngle = (float) Math.toDegrees(Math.atan2(
					event.getY(0) - event.getY(1), event.getX(0)
							- event.getX(1)));
			// If the first finger hit nothing, the hit test is retried at the primary pointer.
			if(touchedLayer==null){
				setTouchDown(event.getX(), event.getY());  //和Down事件一样.
			}
			if (touchedLayer != null) {
				// These act as the baseline against which a pinch is measured.
				savedScaleX = touchedLayer.scaledWidth;
				savedScaleY = touchedLayer.scaledHeight;
				savedAngle = touchedLayer.rotation;
			} else {
				LSOLog
						.e("MotionEvent.ACTION_POINTER_DOWN error: touch layer is null ");
			}
			break;
		}
		return true;
	}

    /**
     * Uses the primary pointer's position; it reselects like setTouchDown but does not track the
     * previous layer.
     */
    public void setTouchPointerDown(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// 找到被点击到的Layer.
		touchedLayer = findLayerAt(x, y); //查找下触摸的图层. ImageLayer类
		for (BaseLayer l : aeLayers) {
			l.setSelected(false);
		}
		if (touchedLayer != null) {
			touchedLayer.setSelected(true); // 是否被选中.
			LSOPoint p = touchedLayer.getPosition();
			touchOffsetX = x - p.x;
			touchOffsetY = y - p.y;
		}
	}

    /**
     * 按下事件
     * @param x 触摸点在纹理上的绝对X坐标
     * @param y 触摸点在纹理上的绝对Y坐标
     */
    public void setTouchDown(float x, float y) {
    	
    	// The previous layer is remembered only if it is still selected, so a deselected layer
    	// counts as a new selection when touched again.
    	previousTouchedLayer = touchedLayer;
    	if (touchedLayer != null && (touchedLayer.isSelected() == false)) {
    		previousTouchedLayer = null;
    	}
    	touchedLayer = findLayerAt(x, y); //查找下触摸的图层. ImageLayer类
    	// deselect previous layer
    	for (BaseLayer l : aeLayers) {
    		l.setSelected(false);
    	}
    	if (touchedLayer != null) {
    		touchedLayer.setSelected(true); // 是否被选中.
    		LSOPoint p = touchedLayer.getPosition();
    		touchOffsetX = x - p.x;
    		touchOffsetY = y - p.y;
    		// A repeat touch on the same layer only logs; a different layer searches the module's
    		// image list for the entry whose imageBody equals the layer's asset.
    		if ((previousTouchedLayer != null && previousTouchedLayer == touchedLayer)) {
    			LSOLog.i("touch some layer. no send selected message.");
    		} else { //选择了一个新的layer.
    			ImageLayer layer = touchedLayer;
    			List<LSOAexImage> list=aexModule.getAexImageList();
    			for (int j = 0; j < list.size(); j++) {
    				LSOAexImage image=list.get(j);
    				if (layer.getAsset().equals(image.imageBody)) {
    					break;
    				}
    			}
    		}
    	}
    }

    public void setTouchActionUp() {
    }

    /**
     * 滑动事件
     * @param x 触摸点在纹理上的绝对X坐标
     * @param y 触摸点在纹理上的绝对Y坐标
     */
    public void setTouchActionMove(float x, float y) {
    	// For example, a layer at (100,200) touched at (130,260) gets offset (30,60); moving the
    	// finger to (150,300) puts the layer at (120,240). Moves are ignored when no layer is
    	// touched.
    	if (touchedLayer != null) {
			float newX = x - touchOffsetX;
			float newY = y - touchOffsetY;
			touchedLayer.setPosition(newX, newY);
		}
    	}

    public void setTouchActionCancel() {
    	
    }
    

    /**
     * 异步的方式预览
     * @param autoPlay  是否准备好后自动播放?
     */
    public void startPreview(boolean autoPlay){
		// Requires a valid surface, otherwise posts 1206. Preview is refused while exporting. From
		// 605 the switch to 606 frees run() from its idle loop; in any other state, a paused
		// composition is resumed.
		if (this.surface == null || this.surface.isValid() == false) {
			notifyError(1206);
			return;
		}
		previewAutoPlay=autoPlay;
		if(exporting.get()){
    		LSOLog.e("startPreview error.  exporting.  code is 20013");
    		return;
    	}
		if( state.get()==605){ //如果是准备就绪.
			state.set(606);  //修改为预览状态.
		}else{
			if(isPlaying()==false){
				resume();
			}else{
				LSOLog.e("startPreview play error.  code is 20013");
			}
		}
    	
	}
    /**
     *异步的方式导出
     * @param w 指定导出宽
     * @param h 指定导出高
     */
   public void startExport(int w,int h){
	    // A non-positive width or height ignores the whole call, including the export start.
	    if(w>0 && h>0){
	    	this.exportWidth=w;
	    	this.exportHeight=h;
	    	startExport();
	    }
   }
   
   public void startExport(){
	   if(exporting.get()){
		   return;
	   }
	   // Export can only start from the preview state 606; the exporting flag makes runPreviewLoop
	   // return so that run() enters runExportLoop.
	   if(state.get()==606){
    		exporting.set(true);
     	}else{
    		LSOLog.e("play error.  code is 20014");
     	}
   }
    
    public boolean isPlaying() {
    	// True only in state 606 while not paused; isRunning below is true for 605 and 606.
    	return state.get() > 605 && (paused.get() == false);
    	}

    public boolean isRunning() {
    	return state.get() > 602;
    }

    /**
     * 启动渲染线程,并等待其准备就绪.
     * @return 是否准备就绪
     */
    public boolean setup() {
    	// Only state 601 starts a thread; the call then blocks until run() signals and reports
    	// whether GL reached 605. In any later state, for example a second call during preview, it
    	// returns true without starting a thread.
    	if (state.get() == 601) {
    		state.set(602);
    		ready = false;
    		new Thread(this).start();
    		awaitReady();
    		return state.get() == 605;
    	}
    	return state.get() > 601;
    }

	
    /**
     * 暂停当前播放.
     */
    public void pause() {
        // Notifies each layer that play ended, then pauses the clock and the mixer. Seeks and the
        // end of preview call this too.
        paused.set(true);
        if (videoLayer != null) {
            videoLayer.onPlayEnd();
        }
        if(mvLayer!=null){
        	mvLayer.onPlayEnd();
        }
        for(ImageLayer layer:aeLayers){
        	layer.onPlayEnd();
        }
        playbackClock.setPaused(true);
        audioMixer.setPaused(true);
    }

    /**
     * 恢复暂停,继续播放. 如果有seek指令在暂停期间,会把当前时间设置到指令指定. 
     */
    public void resume() {
    	// Does nothing while exporting or when not paused. A pending seek is copied into
    	// currentTimeUs before the layers restart, and seeking is cleared.
    	if(exporting.get()  ){//如果正在导出,直接返回;
    		return;
    	}
    	
        if (playbackClock != null && paused.get()) {
        	state.set(606);
            if (seeking.get() && pendingSeekUs >= 0) {
                currentTimeUs = pendingSeekUs;
                pendingSeekUs = -1;
            }
            if (videoLayer != null) {
                videoLayer.onPlayStart();
            }
            if(mvLayer!=null){
            	mvLayer.onPlayStart();
            }
            for(ImageLayer layer:aeLayers){
            	layer.onPlayStart();
            }
            seeking.set(false);
            paused.set(false);
            playbackClock.setPaused(false);
            audioMixer.setPaused(false);
        }
    }

    /**
     *  预览模式下是否循环播放,默认false.
     * @param loop true时，循环播放
     */
    public void setPreviewLooping(boolean loop) {
    	previewLooping.set(loop);
    }
	
	/**
     * 查询当前播放时间
     * @return 当前播放时间(单位：微秒)
     */
    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

	/**
     * 获取本合成的总时长
     * @return 本合成的总时长(单位：微秒)
     */
    public long getDurationUs() {
        return durationUs;
    }

    /**
     * 取消操作，会中断渲染线程.
     */
    public void cancel() {
        if (state.get() >= 602) {
            // The flag is set before the cancel thread starts, so the render loops exit at their
            // next check.
            cancelled.set(true);
            // The cancel work runs on its own thread, stored in the static cancelThread so that
            // updateDrawPadSize can join it. The call is ignored before setup().
            cancelThread=new Thread(new CancelRunnable(this));
            cancelThread.start();
        }
    }

    @Override
    public void release() {
        cancel();
    }


    @Override
    public void finalize() {
        // Collection of a composition that was set up therefore also runs cancel.
        release();
    }
	

    /**
     * 跳转到指定的时间,微秒us.
     * @param us 微秒.1000微秒等于1毫秒;
     */
    public void seekToTimeUs(long us) {
        if (playbackClock != null) {
            // Playback is paused first. The target is kept in pendingSeekUs, and resume or the
            // preview loop's seek check copies it into currentTimeUs.
            if (!paused.get()) {
                pause();
            }
            playbackClock.seekTo(us);
            seeking.set(true);
            pendingSeekUs = us;
         
        }
    }

    public void seekToAexImage(LSOAexImage image){
    	// Images not in the module's list are ignored. The seek lands mid-image: start 2 s and
    	// duration 3 s give (2+1.5)*1e6 = 3,500,000 us.
    	if(playbackClock==null || (aexModule.getAexImageList().contains(image) == false)) {
    		return;
    	}
    	if (!paused.get()) {
    		pause();
    	}
    	long seekUs=(long) ((image.startTimeS+image.durationS/2)*1000*1000);
    	playbackClock.seekTo(seekUs);
    	seeking.set(true);
    	pendingSeekUs = seekUs;
		currentImage=image;
    	// matching index for currentImage
		for(int i=0;i<aexImageList.size();i++) {
			LSOAexImage listed=aexImageList.get(i);
				if (listed.equals(currentImage)) {
					currentImageIndex = i;
					break;
				}
			}
			postCurrentImage(currentImageIndex, currentImage);
			
    	postProgress(pendingSeekUs);
    	// Matching lastRenderedTimeUs keeps the preview loop from posting this same time again.
    	lastRenderedTimeUs = seekUs;  //避免后续render重复.
        postCurrentTime(lastRenderedTimeUs); 
    }
	
    private long currentTimeUs = 0L;
    /**
     * True from a seek until its target is applied by resume or the preview loop.
     */
    public AtomicBoolean seeking = new AtomicBoolean(false);
    private AtomicBoolean exporting =new AtomicBoolean(false);
    /**
     * 0 means use the drawpad size at export time.
     */
    private int exportWidth =0;
    private int exportHeight =0;
    /**
     * Drives preview timing; addAeModule gives it the duration, and its ended flag marks the end
     * of preview.
     */
    private PreviewClock playbackClock = new PreviewClock();
    /**
     * Playback mixer; addAeModule adds its layers, and runExportLoop copies them into the offline
     * mixdown.
     */
    private AudioMixer audioMixer = new AudioMixer();

    /**
     * -1 means no frame has been drawn yet, so the first frame's time is always posted.
     */
    private long lastRenderedTimeUs = -1;
    private LSOAexImage currentImage = null;
    private List<LSOAexImage> aexImageList;
    /**
     * The preview loop does no current-image lookup while the time is before this image's start.
     */
    private LSOAexImage firstImage = null;
    private int currentImageIndex = 0;
    /**
     * A value of 0 falls back to 25 fps in both the encoder setup and the frame times.
     */
    private int exportFps=25;
    
    /**
     * -1 means no seek is pending.
     */
    private long pendingSeekUs = -1;
    private int bitRate =3145728;
    /**
     * addAeModule sets it to true when the first drawable is named "image_0"; only the preview
     * loop reads it, drawing image layers from last to first.
     */
    private boolean drawReverse=true;
	/**
	 * 标记surface不再可用.
	 */
	 public void cancelSurface() {
	        surfaceReady.set(false);
	    }
	 
	 public void setSurface(Surface s,int width,int height) {
	        // Must come before setup, because run() reads the surface and its size only once at
	        // start.
	        this.surface = s;
	        surfaceReady.set(true);
	        this.surfaceWidth =width;
	        this.surfaceHeight =height;
	    }
    
    /**
     * 阻塞调用线程,直到渲染线程准备就绪.
     */
    private void awaitReady() {
        // Waits in 200 ms slices and rechecks the flag, so a missed notify costs at most one
        // slice; interrupts are ignored.
        synchronized (lock) { // 等待准备
            while (ready == false) {
                try {
                    lock.wait(200);
                } catch (InterruptedException ie) { /* not expected */ }
            }
        }
    }

    private void markReady() {
        synchronized (lock) {
            ready = true;
            lock.notify();
        }
    }

    private void markRenderDone() {
        synchronized (lock) {
            renderDone = true;
            lock.notify();
        }
    }

    /**
     * 阻塞调用线程,直到渲染线程结束.
     */
    void waitRenderDone() {
        // The flag is cleared before waiting and again after, so each call waits for a new
        // markRenderDone and leaves the flag false for the next caller.
        renderDone = false;
        synchronized (lock) {
            while (!renderDone) {
                try {
                    lock.wait(200);
                } catch (InterruptedException ie) { /* not expected */ }
            }
        }
        renderDone = false;
    }
    
    /**向当前所有的图层,添加一个AEX模块
     * @param module 解析到的aex模块
     * @throws Exception
     */
	public void addAeModule(LSOAexModule module)throws Exception{
		// Rejects a null module, a missing composition, an empty image list or a null drawable
		// list.
		if(module==null || module.composition==null || module.getAexImageList()==null || module.getAexImageList().size()<=0 || module.composition.getAeDrawable().getDrawableList()==null) {
			throw new Exception("addAeModule error module json is null");
		}
		this.aexModule=module;
		this.aexImageList=module.getAexImageList();
		List<LSOAexImage> list=module.getAexImageList();
		this.firstImage=list.get(0);
		this.aeLayerList=module.composition.getAeDrawable().getDrawableList();
		this.totalFrames=module.composition.getTotalFrame();
		// For example, a 25 fps JSON gives 40000 us per frame.
		frameIntervalUs = (long) ((float) 1000000 / module.composition.getJsonFrameRate());
		
		long oldDurationUs=this.durationUs;
		this.durationUs = 0;
		int renderPrepareCount=0;
		// Walks the drawables in order up to the first one not ready; the duration ends at the
		// last ready drawable. For example, ready [0,2 s] and [2,4 s] followed by a pending one
		// give 4,000,000 us and prepareCount 2. The first drawable's name also sets drawReverse.
		for(int i=0;i<aeLayerList.size();i++)
    	{
    		AeDrawable drawable= aeLayerList.get(i);
    		if(i==0) {
    			if(("image_0".equals(drawable.name))) {
    				drawReverse=true;
    			}else {
    				drawReverse=false;
    			}
    		}
    		boolean isOk=drawable.isReady(); 
    		if(isOk){
    			renderPrepareCount++;
    			this.durationUs= drawable.startTimeUs+drawable.durationUs;
    		}else{
    			break;
    		}
    	}
		if(renderPrepareCount>aeLayerList.size()) {
			renderPrepareCount=aeLayerList.size();
		}
		this.prepareCount=renderPrepareCount;
		
		
		// When every drawable is ready, the composition's own duration is used, and the result is
		// then capped at that duration.
		if(renderPrepareCount==aeLayerList.size()){
			this.durationUs=aexModule.composition.getDurationUS();
		}
		
		this.durationUs= (durationUs>aexModule.composition.getDurationUS()) ? aexModule.composition.getDurationUS() : durationUs;
		totalDuration=this.durationUs;
		// The inherited totalDuration and the clock receive the same value.
		playbackClock.setDurationUs(this.durationUs);

		if(oldDurationUs!= durationUs) {
			LSOLog.i("updateCompDuration change is :"+this.durationUs);
		}
		if(module.videoAsset!=null){
			LSOVideoAsset   videoAssets=module.videoAsset;
			
	        int rotationDegree =  BoxUtils.getRotation(videoAssets.mediaInfo);
	       
	        VideoSliceSource videoSlice=null;
	        // Video sources are shared through the registry by path; only a new entry applies the
	        // rotation, which is forced to 0 when the asset disables rotation.
	        if(ResourceRegistry.getInstance().hasEntry(videoAssets.videoPath)==false){
	    		String key=videoAssets.videoPath;
	    		videoSlice = new VideoSliceSource(videoAssets,key);
	    		
	    		if(!videoAssets.rotateEnabled){
	    			rotationDegree=0; //纠正旋转为0
	    		}
	    		ResourceRegistry.getInstance().addEntry(videoAssets.videoPath,rotationDegree,videoSlice);
	     	}else{
	    		videoSlice=ResourceRegistry.getInstance().findEntry(videoAssets.videoPath).resource;
	    	}
	        videoLayer=new VideoLayer(videoSlice);
	        
	        if(videoLayer.getSourcePath()!=null){
    			String audioPath=videoLayer.getSourcePath();
    			// An audio layer from the same file starts at composition time 0, is paused unless
    			// playing, and copies the current export flag.
    			LSOAudioLayer alayer=new LSOAudioLayer(
    					audioPath,durationUs, isPlaying() ? false : true);
    			alayer.setStartTimeOfComp(0);
    			if(!isPlaying()){
    				alayer.pause();
    			}
    			alayer.setExporting(exporting.get());
    			this.audioMixer.addLayer(alayer);
    		}  
		}
		if(module.mvAsset!=null){
    		// Same pattern as the video asset: the MV layer's source file also feeds a
    		// paused-unless-playing audio layer.
    		MvLayer layer=new MvLayer(module.mvAsset);
    		this.mvLayer= layer;
			if(mvLayer.getSourcePath()!=null){
				String audioPath=mvLayer.getSourcePath();
				LSOAudioLayer alayer=new LSOAudioLayer(
						audioPath,durationUs, isPlaying() ? false : true);
				alayer.setStartTimeOfComp(0);
				if(!isPlaying()){
					alayer.pause();
				}
				alayer.setExporting(exporting.get());
				this.audioMixer.addLayer(alayer);
				
			}  
		} 
		if(module.audioPath!=null){
			String audioPath=module.audioPath;
			AudioFileSource  mAudioFileSource=new AudioFileSource(audioPath);
			// A separate audio file is added only if it prepares; otherwise it is skipped without
			// error. It loops for the whole composition.
			if(mAudioFileSource.prepare()){
				LSOAudioLayer alayer=new LSOAudioLayer(mAudioFileSource, isPlaying() ? false : true);
				alayer.enableLooping();  //开启循环.
				alayer.setStartTimeOfComp(0);
				if(!isPlaying()){
					alayer.pause();
				}
				alayer.setExporting(exporting.get());
				this.audioMixer.addLayer(alayer);
			}
		}
	    }
	
	/**
	 * 更改合成导出时宽高的大小,在export导出调用之前可以调用.
	 * @param drawpadWidth 宽度
	 * @param drawpadHeight 高度
	 */
	public void updateDrawPadSize(int drawpadWidth,int drawpadHeight) {
		//等待取消线程结束.
		if(cancelThread!=null) {
			 try {
					 // Waits up to 1 s for a pending cancel thread, so the new size is not set
					 // while a cancel is still running; prepareLayers and runExportLoop read the
					 // size later.
					 cancelThread.join(1000);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
			 
			  cancelThread=null;
		}
       
        this.drawPadWidth = drawpadWidth;
        this.drawPadHeight = drawpadHeight;
	}
	
	/**
	 * Resizes layers to the export size, mixes audio offline, renders and encodes frames at
	 * exportFps, then merges audio into the MP4.
	 */
	private boolean runExportLoop() throws Exception {
    	//修改每个图层的大小.
		if (exportWidth == 0 || exportHeight == 0) {
			// An unset export size falls back to the drawpad size.
			exportWidth = drawPadWidth;
			exportHeight = drawPadHeight;
		}
        if (videoLayer != null) {
        	videoLayer.setViewport(exportWidth, exportHeight);
        }
        for(ImageLayer layer:aeLayers){
            layer.setViewport(exportWidth, exportHeight);
        }
        if(mvLayer!=null ){
        	mvLayer.setViewport(exportWidth, exportHeight);
        }
        
        this.audioMixer.setExporting(true);
        // The mixdown gets each mixer layer's file, original duration, start offset, volume and
        // looping.
        audioMixdown=new AudioMixdown();
        audioMixdown.setDurationUs(durationUs);
        for(LSOAudioLayer layer:audioMixer.layers){
        	FileAudioLayer fileLayer=audioMixdown.addAudio(layer.getFilePath(), layer.getOriginalDurationUs(), layer.getStartTimeOfComp());
			if(fileLayer!=null){
        		fileLayer.setVolume(layer.getAudioVolume());
        		fileLayer.setLooping(layer.isLooping());
        	}
        }
        audioMixdown.mix();

        VideoEncoder  videoEncoder=new  VideoEncoder();
        videoEncoder.prepare();
    
        exportPath=FileUtils2.newMp4Path();//准备导出路径
		// The encoder renders through the render thread's EGL core into a new MP4 path.
		int fps=(exportFps!=0 ?exportFps : 25);
        videoEncoder.setup(eglCore, exportWidth, exportHeight,
                bitRate, fps, exportPath);
       
        videoEncoder.start();
	
        GlViewport.set(exportWidth, exportHeight);
        GlUtil.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtil.clear(GLES20.GL_COLOR_BUFFER_BIT);
        LayerShader.setup();
        
        // Frames are rendered from time 0 while the time is at most the duration; for example,
        // 1,000,000 us at 25 fps gives frames at 0, 40000, and so on up to 1,000,000, which makes
        // 26 frames.
        currentTimeUs=0; //重新开始
        int frameCount=0;
        boolean first=true;
        videoEncoder.makeCurrent();
        while (exporting.get() && !cancelled.get() && currentTimeUs <= durationUs) {

        	postExportProgress( currentTimeUs);
        	
            // Each frame updates every layer's time, processes the frames, then opens a shader
            // pass and draws video, then visible image layers, then MV on top.
            if (videoLayer != null) {
            	videoLayer.updateTime(currentTimeUs);
            }
            
        	if( mvLayer!=null ){
        		mvLayer.updateTime(currentTimeUs);
        	}
        	
        	for(ImageLayer layer:aeLayers){
        		layer.updateTime(currentTimeUs);
            }
            if(videoLayer!=null){
        		videoLayer.processFrame(); 
        	}
        	for(ImageLayer layer:aeLayers){
        		if(layer.shouldRender()){
        			layer.processFrame(); 
        		} 
        	}
        	if(mvLayer!=null){
        		mvLayer.processFrame(); 
        	}
        	// If a shader pass fails, error 1204 is posted and the composition is cancelled,
        	// ending the export.
        	if(false== LayerShader.begin(backgroundRed, backgroundGreen, backgroundBlue,
				backgroundAlpha, 3)){
        		postError(1204);
        		cancelled.set(true);
        		return false;
        	}
           
			GlViewport.set(exportWidth, exportHeight);
            GlUtil.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
            GlUtil.clear(GLES20.GL_COLOR_BUFFER_BIT);
            if (videoLayer != null) {
                videoLayer.finishFrame();
            }
            for(ImageLayer layer:aeLayers){
            	if(layer.shouldRender()){ //当图层显示的时候.
            		layer.finishFrame();
            	}
            }
             
            if(mvLayer!=null){
        		mvLayer.finishFrame();
        	}
            LayerShader.end();
            
            if(currentTimeUs > durationUs){ //保护时间不要超过总时长.
            	currentTimeUs=durationUs;
            }

            videoEncoder.encodeFrame(currentTimeUs);
            // The first frame's error code is not checked; after that, code -2 posts 1200 while
            // encoding continues.
            if(first){
            	first=false;
            }else{
            	if( videoEncoder.getErrorCode()==-2 ){
            		postError(1200);
            	}
            }
            
            frameCount++;
            
            // The time is computed from the frame count rather than summed, so there is no drift:
            // frame 3 at 25 fps is 120000 us.
            currentTimeUs=(exportFps!=0 ?  frameCount*1000000L/exportFps : frameCount*1000000L/25);
        }
        videoEncoder.stop();
        
        LayerShader.release();
        videoEncoder.release();
        // A cancelled export deletes the file and posts nothing. Otherwise, a successful merge
        // deletes the video-only file and posts the merged path; a failed merge or missing audio
        // posts the video-only path.
        exporting.set(false);
        
        if(cancelled.get()){ //当导出过程中调用了release,那么就取消导出.
        	FileUtils2.deleteFile(exportPath);
        }else{
        	String mergePath =audioMixdown.getOutputPath();
			String outputPath=FileUtils2.newMp4Path();
			if(FileUtils2.fileExist(mergePath)){
				if( AudioVideoMerger.mergeAudioVideo(exportPath, mergePath, outputPath)){
					FileUtils2.deleteFile(exportPath);
					postCompleted(outputPath);
				}else{
					postCompleted(exportPath);
				}
			}else{
				postCompleted(exportPath);
			}
        }

        // Returns to run(), which sets state 605 and pauses.
        currentTimeUs=0;
        return true;
    }
    /* <br/>注意: 这个方法会阻塞线程,直到预览循环停止,进入下一步.外部条件有两个,
     * 1:外部调用了 cancel函数; 2:外部调用了startExport导出函数.<br/>
     * */
    private boolean runPreviewLoop() throws Exception {
    	 
    	totalDuration=durationUs;    //获得总时长.
    	// Starts with resume(), which moves the state to 606 and applies any pending seek, then
    	// restarts the clock unpaused.
    	LayerShader.setup(); // an export before this pass released the frame pass.
        resume();
        if(surfaceReady.get() && eglSurface!=null ){
       	 	eglSurface.makeCurrent();
        }
        audioMixer.setExporting(false);
        
        GlViewport.set(surfaceWidth, surfaceHeight);
        GlUtil.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GlUtil.clear(GLES20.GL_COLOR_BUFFER_BIT);

        playbackClock.start();
        playbackClock.setPaused(false);
        audioMixer.setPaused(false);
        
        boolean isPreviewPause_EOFAlready=false;
        boolean isPreviewFirst_showFrameAlready=true; //预览下,第一帧显示.
        while (!cancelled.get() && !exporting.get() ) {
        	// The mixer is driven on every pass, whether or not a frame is drawn.
        	audioMixer.process();
    	    //预览模式下,判断当前时间有没有结束?和结束回调.
        	boolean clockEnded=(playbackClock != null ? playbackClock.ended.get(): false);
        	
        	if(clockEnded){//预览结束..
        		// When looping, the pause, seek to 0 and resume set currentTimeUs back to 0.
        		// Without looping, the end is reported once and playback pauses; later passes
        		// sleep 40 ms until a drawn frame clears the flag.
        		if(previewLooping.get()==true){
        			pause();
            		seekToTimeUs(0);
            		resume();
            	}else{
            		if(isPreviewPause_EOFAlready==false){
            			postProgress(durationUs);
                		postCurrentTime(durationUs);
            			postPreviewCompleted(); // 预览结束.
            			pause();
                		isPreviewPause_EOFAlready=true;
            		}else{
            			BoxUtils.sleepMs(40);  //减少这里的CPU
            		}
            	}
            }else{
            	long renderPtsUs=0;
        		boolean shouldRender=false;

            	if(playbackClock!=null){ 

            		// While paused, a frame is drawn every 10 ms at the clock's time, so seeks
            		// show on screen. While playing, a frame is drawn at clock 0 or once the clock
            		// passes one interval: with 40000 and current 80000, 100000 skips and 120001
            		// draws.
            		renderPtsUs=playbackClock.getTimeUs(); //取得应该渲染的pts 
            		/** 暂停期间仍然持续渲染. */
            		if(paused.get()){
            			currentTimeUs=renderPtsUs; //paused时 ,跟踪currentTimeUs状态,
            			BoxUtils.sleepMs(10);
            			shouldRender=true;
            		}else{
            			if(renderPtsUs==0 ||  renderPtsUs>currentTimeUs+frameIntervalUs){
            				currentTimeUs=playbackClock.getTimeUs(); //resume时, 跟踪时钟pts    					
    						shouldRender=true;
            			}else{
            				shouldRender=false;
            			}
            		}
            	}
	
            	if(shouldRender){ 
            		/**判断图片是否解码好了**/
                	List<LSOAexImage> list= aexModule.getAexImageList();
            		// Before drawing, any image that still needs decoding pauses playback, and
            		// those images are decoded and awaited; prepareCount becomes the number of
            		// such images.
            		prepareCount=0; 
            		boolean shouldPrepare=false;
					for (int j = 0; j < list.size(); j++) {
						LSOAexImage image = list.get(j);
						if (image.imageBody.needsDecode())
						{
							pause();
							prepareCount++;
							shouldPrepare=true;
						}
					}
					if(shouldPrepare){
						for (int j = 0; j < list.size(); j++) {
							LSOAexImage image = list.get(j);
							if (image.imageBody.needsDecode()) {
								image.imageBody.decode(eglCore, new ImageDecodeCallback(this));
							}
						}

						for (int j = 0; j < list.size(); j++) {
							LSOAexImage image = list.get(j);
							image.imageBody.awaitDecode();
						}

						if (!cancelled.get()) { 
							postImagesPrepared(); 
						}
					}
            		
	                // One time snapshot is used for every layer and callback in this frame.
	                long threadRenderTime =  currentTimeUs;  
					if (LayerShader.begin(backgroundRed, backgroundGreen, backgroundBlue,
							backgroundAlpha, 3)) {
						float currentS = BoxUtils.usToSeconds(threadRenderTime); 

						// 时间离开当前图片的范围时,重新查找当前图片.
						if (!(currentS < firstImage.startTimeS)
								&& (currentImage == null || currentS > currentImage.startTimeS + currentImage.durationS || currentS < currentImage.startTimeS)) {
								currentImage = null;
								for (int j = 0; j < aexImageList.size(); j++) {
									LSOAexImage image = aexImageList.get(j);
									 
									if (currentS >= image.startTimeS && currentS <= (image.startTimeS + image.durationS))
									{
										currentImage = image;
										currentImageIndex = j;
										break;
									}
							     }
								//没有找到时,取第一张或最后一张.
								if(currentImage==null){
									if(currentS<=0){
										currentImage=aexImageList.get(0);
										currentImageIndex=0;
									}else{
										if(aexImageList.size()>0){
											currentImage=aexImageList.get( aexImageList.size()-1);
											currentImageIndex=aexImageList.size()-1;
										}
									}
								}
								if (currentImage != null ) {
									postCurrentImage(currentImageIndex, currentImage);
								}  	
						}
						
						// Progress is posted only during normal play; the time is posted only when
						// it changes.
						if (!seeking.get() && !paused.get()) {
							postProgress(threadRenderTime);
						}
						
						if (lastRenderedTimeUs != threadRenderTime) {
							lastRenderedTimeUs = threadRenderTime;
							postCurrentTime(lastRenderedTimeUs); 
						}
						
						audioMixer.updateTimeUs(threadRenderTime);  //更新混音时间.
						
						if( videoLayer!=null ){
            					videoLayer.processFrame();
            					videoLayer.updateTime(threadRenderTime);
						}
						
						for(ImageLayer layer:aeLayers){
							layer.updateTime(threadRenderTime); 
	         				if(layer.shouldRender()){ 
	         					layer.processFrame();
	         				} 
						}
	         			
						if(mvLayer!=null){
							mvLayer.processFrame();
							mvLayer.updateTime(threadRenderTime);
	         			}

						
						// Draws to the window: video first, then visible image layers in the order
						// drawReverse selects, then MV on top; the presentation time is converted
						// from us to ns.
						eglSurface.makeCurrent();
						GlViewport.set(surfaceWidth, surfaceHeight);
	        			GlUtil.clearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
	                    GlUtil.clear(GLES20.GL_COLOR_BUFFER_BIT);
                        if (videoLayer != null) {
                            videoLayer.finishFrame();
                        }

						if (drawReverse) {
							for (int j = aeLayers.size() - 1; j >= 0; j--) {
								ImageLayer layer = aeLayers.get(j);
								if (layer.shouldRender()) { // 当图层显示的时候.
									layer.finishFrame();
								}
							}
						   
						} else {
							for(ImageLayer layer:aeLayers){
								if(layer.shouldRender()){ //当图层显示的时候.
									layer.finishFrame(); 
								}
							}
						}
						
	         			if(mvLayer!=null){
	         				mvLayer.finishFrame();
	         			}

						LayerShader.end();
						
						eglSurface.setPresentationTime(threadRenderTime*1000); 
						eglSurface.swapBuffers();
						
					}else{
						// A failed shader pass posts 1204 and cancels, ending both this loop and
						// run().
						postError(1204);
            			cancelled.set(true);
					}
					
	        		// Without previewAutoPlay, playback pauses right after the first frame is
	        		// drawn.
	        		if(isPreviewFirst_showFrameAlready && !previewAutoPlay) {
	        			pause();
	        			isPreviewPause_EOFAlready=false;
	        			isPreviewFirst_showFrameAlready=false;
	        		}else {
			    			// Any drawn frame clears the end-reported flag, so reaching the end
			    			// again posts completion again.
			    			isPreviewPause_EOFAlready=false;	 
	        		}
			}else{
				//解决视频不更新时,阻塞CPU的问题.
            	BoxUtils.sleepMs(15);
            	isPreviewPause_EOFAlready=false;
            }
		}
        	
		// Slows the loop while seeking or paused.
		if (seeking.get() || paused.get()) {
			BoxUtils.sleepMs(6); //减少CPU.
		}
			
		/**判断seek的时间来决定结束等待.*/ 
		if (seeking.get() && pendingSeekUs >= 0) {
			currentTimeUs = pendingSeekUs;
            pendingSeekUs = -1;
            seeking.set(false);
		}
	}
		
	// Leaving for export or cancel resets the time.
	currentTimeUs=0;
	return true;
}

	
}
