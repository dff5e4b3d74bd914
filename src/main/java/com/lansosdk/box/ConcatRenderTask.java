/*
 * Renders a list of layers one after another into frames on a worker thread and stores each frame
 * with its time in a FrameFileCache, which readFrame later looks up by time. The constructor takes
 * size and frame interval from the first layer; start launches run, which builds an offscreen GL
 * context, prepares every layer, and renders until the layers finish, release clears running, or
 * the frame cap is reached. The running flag is shared by start, release and run, and also decides
 * which side releases the frame store.
 */
package com.lansosdk.box;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConcatRenderTask implements Runnable {
		
	/**
	 * signalCompletion sets completionSignal and wakes one thread waiting on this lock, once after
	 * preparation and again at the end or on failure.
	 */
	private final Object notifyLock = new Object();
	private volatile boolean completionSignal = false;
	
	private List<ConcatLayer> layers;
	private FrameFileCache frameStore;
	private long frameDurationUs;
	private long frameTimeUs;
	private AtomicBoolean running = new AtomicBoolean(false);
	private OffscreenEglCore renderContext;
	private PixelReader renderTarget=null;
	private byte[] frameBytes=null;
	private int width=0;
	private int height=0;
	private int frameCount=0;
	
	private boolean ready=false;
	
	private AtomicBoolean completed=new AtomicBoolean(false);
	private AtomicBoolean allLayersDone=new AtomicBoolean(false);
	private int errorCount=0;
 
	/**
	 * The list must hold at least one element, since an empty list makes get(0) throw; with a null
	 * first layer the size and interval stay zero.
	 */
	public ConcatRenderTask(List<ConcatLayer> layers, int frameCount) {
		this.layers = layers; 
		this.frameCount = frameCount;
		if(layers!=null){
			ConcatLayer layer=layers.get(0);
			if(layer!=null){ 
				this.width  = layer.getInfo().getWidth();
				this.height = layer.getInfo().getHeight();
				this.frameDurationUs = layer.getInfo().getFrameIntervalUs();
			}
		}
	}
	
	public final boolean start(){
		 
		// No second thread starts while one is running or after one has completed.
		if(!this.running.get() && !this.completed.get()){
			this.running.set(true); 
			new Thread(this).start();
		}
		return ready;
	}
 
	/** 读取指定时间点的数据,返回给 byte[]
	 * @param data
	 * @param presentationTimeUs
	 * @return
	 */
	public final synchronized boolean readFrame(byte[] data,long presentationTimeUs){
	
		String path=null;
		if(frameStore!=null){
			// With no store, or no path for the time, the method returns false without touching
			// data.
			path=frameStore.getFramePath(presentationTimeUs);
		} 
		
		if(path!=null){ 
			try { 
					InputStream input = new BufferedInputStream(new FileInputStream(path));
					input.read(data);
					FileUtils2.closeQuietly(input);
					return true;
			} catch (Exception e) {
				e.printStackTrace(); 
			} 
		}
		return false;
	}
	
	public final void release(){
		
		// While the worker runs, only the flag is cleared. run() releases frameStore when it ends
		// or fails and sees running false; the flag is read and cleared at once on both sides.
		if(this.running.getAndSet(false)){ 
			this.running.set(false); //置为false, 正在准备的线程 会判断这个变量,来进入
		}else if(frameStore!=null){
			frameStore.release();
			frameStore=null;
		}
		
		 this.running.set(false);
	}
	 
	@Override
	public final void run(){
		int currentFrameIndex=0;
		try {  
	            renderContext = new OffscreenEglCore();
	            renderContext.createPbufferSurface( width, height);
	            renderContext.makeCurrent();
	        	
	        	this.ready=true;
	        	
	        	LayerShader.setup();
	        	GlViewport.set(width, height);
	  
		        renderTarget = new PixelReader(width, height);
				// One frame buffer holds stride times height bytes, and the same stride is also
				// handed to the cache as its capacity argument.
				frameBytes = new byte[renderTarget.getStride()*height]; 
				int capacity=renderTarget.getStride();
				frameStore= new FrameFileCache(width,height,capacity);
				frameStore.setYuvOutput(true);
				frameStore.start(); 
				 
				for (ConcatLayer layer :layers) {
					layer.prepare();
				}
				
				this.ready=true;
				this.errorCount=0;
				
				signalCompletion(); //通知其他锁.已经准备好, 可以解锁了.
				 
				for (ConcatLayer layer :layers) {  
					while (running.get() && !layer.isFinished()) {
						if(frameStore==null){
							continue;
						}
						
						currentFrameIndex++;  
						// Frames are stamped from zero: with a 40000 us interval, frame 1 is at 0
						// and frame 3 at 80000.
						frameTimeUs = frameDurationUs*(currentFrameIndex-1);	
						
						if(!LayerShader.begin(0f,0f,0f,0f,3)){
							throw new IOException("AE build layer error. maybe not Permission");
						}
						
						/*
						 * 核心处理的地方.把一个图层渲染出来.
						 */
						layer.advanceFrame();
						layer.beginDraw();
						layer.drawContent();
						layer.drawAt(0);
						layer.endDraw();
				
						LayerShader.end();
						writeFrame();
						// This check ends the current layer once the index has gone past
						// frameCount; the outer check below stops moving on to the next layer once
						// the index has reached it.
						if(currentFrameIndex >frameCount){ //限制最多渲染的帧数.
							break;
						}
					}
					if(currentFrameIndex >=frameCount){//限制最多渲染的帧数.
						break;
					}
				} 
				
				// After the loop the pixels are read once more and stored at the next slot time,
				// e.g. after 5 frames of 40000 us at 200000.
				frameTimeUs = frameDurationUs*currentFrameIndex;  
				writeFrame(); 
				allLayersDone.set(true);
				
				if(renderTarget!=null) {
					renderTarget=null;
				}
			  	for (ConcatLayer layer : layers) {
				  layer.release();
			    }
			 	if(frameStore!=null) {
			 		frameStore.finish();
			 	}
			 	
				if(!running.getAndSet(false)){ //如果需要break, 表示已经调用了release函数, 释放frameStore
					frameStore.release();
				}
			 	if(renderContext!=null) {
					renderContext.release();
					renderContext=null;
				}
			 	
				this.running.set(false);
				this.completed.set(true);
				signalCompletion(); //重新通知,
	    }catch (Exception e) {
			// As at the end: a release() that came first left frameStore to this thread.
			if(!this.running.getAndSet(false) && frameStore!=null){
				frameStore.release();
			}
	    	e.printStackTrace();	
	    	LSOLog.e("ConcatRender run is error:",e);
		  	for (ConcatLayer layer : layers) {
			  layer.release();
		    }
		 	if(renderContext!=null) {
				renderContext.release();
				renderContext=null;
			}
	    	signalCompletion(); //重新通知,
	    } 
	}
		
	private void writeFrame() {
			boolean res=false;
			// Failed reads are counted and logged only after more than two; the frame is then
			// skipped, not retried.
			res=renderTarget.readPixels(frameBytes);
			if(res){
				if(frameStore!=null){
					frameStore.putFrame(frameBytes, frameTimeUs);
				}
			}else{
				if(errorCount>2){
					LSOLog.e("AERender read data error....");
				}
				errorCount++;
			}
		} 
	
	private void signalCompletion(){
	    synchronized (notifyLock) {
	        this.completionSignal = true;
	        notifyLock.notify();
	    }
	}
}
