/*
 * Wraps an AE composition asset as a video source: size, readiness, preparation, seeking, frame
 * reads and release all pass straight to the asset, and each call falls back to a fixed default
 * (false, no action, or 544 by 960) once the asset is null.
 */
package com.lansosdk.box;

/**
 * AE合成的视频源 
 * 
 */
public final class AeCompositionSource extends BaseComponent {
	private LSOAeCompositionAsset compositionFrames=null; 
  
	public AeCompositionSource(LSOAeCompositionAsset compositionAsset) { 
		super();
		this.compositionFrames=compositionAsset;
	}
	
	public final int getWidth(){
		return compositionFrames!=null ? compositionFrames.getWidth() : 544;
	}
	
	public final synchronized boolean seekTo(long timeUs){
		return compositionFrames!=null ? compositionFrames.seekTo(timeUs) : false; 
	}
	public final synchronized boolean readFrame(byte[] data,long timeUs){
		return compositionFrames!=null? compositionFrames.readFrame(data,timeUs) :false;
	}
  
	public final int getHeight(){
		return compositionFrames!=null ? compositionFrames.getHeight() : 960; 
	}
	public final boolean isReady(){
		return compositionFrames!=null ? compositionFrames.isReady()  : false ;
	}
	public final void prepare(){
		if(compositionFrames!=null){
			compositionFrames.prepare();
		}
	} 
	
	@Override
	public final void release(){ 
		if(compositionFrames!=null){
			compositionFrames.release();
			// Clearing the field makes a second release a no-op and sends all later calls to the
			// defaults.
			compositionFrames = null;	
		}
	}
}
