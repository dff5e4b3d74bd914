/*
 * Shows one drawable of an animated asset as a layer, either a still picture or a video, using the
 * transform the drawable gives for each frame. shouldRender maps the timestamp to a frame index
 * and fetches that frame's info, reusing its answer while the time does not change. processFrame
 * applies the info's size, centre, rotation, opacity and visibility, builds the texture and hands
 * it to the base pipeline. finishFrame marks the frame drawn so that reuse can apply.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.aex.drawable.AeDrawable;

final public class ImageLayer extends BaseLayer {

	/**
	 * 接收第一帧的锁.
	 */
	private final Object frameLock = new Object();
	private int  textureId = -1;
	private volatile boolean frameSignaled = false;
	/**
	 * Scales the picture or video frame into a texture of the aligned target size; reset and
	 * releaseResources release it.
	 */
	private OffscreenRenderer renderer=null;
	private int bitmapWidth, bitmapHeight;
	
	private boolean frameDrawn = false;
	private long  lastFrameTime = -1;
	private  int bitmapTexture = -1;
	private YuvRenderer frameRenderer=null;
	/**
	 * Video frame buffer of 1.5 bytes per pixel, allocated once, e.g. 640x480 gives 460,800 bytes.
	 */
	private byte[] pixelBuffer =null;
	
	private String assetPath;
	private AeDrawable asset;
	private com.lansosdk.aex.render.frame.FrameInfo frameInfo;
	private boolean frameReady;
	private int targetWidth, targetHeight;

	public ImageLayer(AeDrawable drawable) {
		super(1);
		
		targetWidth = drawable.width;
		targetHeight = drawable.height;
		this.assetPath = drawable.path;
		
		super.setAsset(null, drawable.width, drawable.height, drawable.durationUs);
		super.setStartOffset(drawable.startTimeUs);
		
		this.asset = drawable;
	}

	@Override
	protected final int initialize() {
		super.initialize();
		synchronized(frameLock){
			frameSignaled = true;
			frameLock.notify();// 释放主线程
		}
		return 0;
	}
	
	public final AeDrawable getAsset() {
		return asset;
	}
	
	@Override
	protected final void releaseResources() {
		super.releaseResources();

		if(renderer!=null){
			renderer.release();
			renderer=null;
		}
		if(frameRenderer!=null){
			frameRenderer.release();
			frameRenderer=null;
		}
		if(bitmapTexture !=-1){
			BufferUtil.deleteTexture(bitmapTexture);
			bitmapTexture=-1;
		}
	}

	@Override
	protected final void drawFrame() {
	}
	
	@Override
	protected final void processFrame() {
		if (frameInfo!=null) {
			
			super.processFrame();
			
	        // Frame scale times drawable size, e.g. scaleX 0.5 on a 400-wide drawable gives 200.
	        setSize(frameInfo.scaleX*targetWidth, frameInfo.scaleY*targetHeight);
	        // Adds the offset kept by setPosition, so a user move survives the per-frame centre.
	        setCenter(frameInfo.centerX+movedX,frameInfo.centerY+movedY);
	        setRotation(frameInfo.rotation);

	        setOpacity(frameInfo.opacity);

			if(frameInfo.visible){
				setPlayState(0);
			}else{
				setPlayState(4);
			}
			frameReady= true;
			
			if(asset.imageSource!=null){// 如果是序列图, 
				
				// The slot's picture, decoded when it was set, is uploaded only while bitmapTexture
				// is -1; releaseResources resets it, so a hidden-then-visible layer reloads.
				if(bitmapTexture==-1){
					Bitmap bmp = asset.imageSource.getBitmap();
					bitmapWidth =bmp.getWidth();
					bitmapHeight=bmp.getHeight();
					bitmapTexture = BufferUtil.loadBitmapTexture(bmp,bitmapTexture,false);
				}
				
				if(renderer==null){
					int w= ByteArrayUtils.alignDimension(targetWidth);
					int h= ByteArrayUtils.alignDimension(targetHeight);
					// Runs only when the renderer is first made, so later frames reuse this
					// textureId; delFlag true deletes the uploaded bitmap texture after drawing.
					renderer  = new OffscreenRenderer(bitmapWidth, bitmapHeight,w,h);
					renderer.applyScale(asset.option.scaleType);
					textureId = renderer.drawTexture(bitmapTexture, true);
					renderer.releaseBuffer();
				}
			}else if(asset.videoSource!=null){// 如果是MP4图层
				
				if(frameRenderer==null){
					int w = asset.getVideoWidth();
					int h= asset.getVideoHeight();
					frameRenderer=new YuvRenderer(w, h,asset.getVideoRotation());
					
					if(pixelBuffer==null){
						pixelBuffer = ByteArrayUtils.allocate(w*h*3/2);
						ByteArrayUtils.clearYuv(pixelBuffer, w, h);
					}
				}
				// The drawable's own clock starts at its startTimeUs.
				long mediaTimeUs=timeUs-asset.startTimeUs;
				asset.readVideoFrame(pixelBuffer, mediaTimeUs);
				
				// Rotates by 360 minus the video rotation, e.g. 90 gives 270.
				frameRenderer.update(pixelBuffer, 360 - asset.getVideoRotation(), true);// 按视频角度旋转回来.
				frameRenderer.draw();
				textureId = frameRenderer.getTexture();
				if(renderer==null){
					int w= ByteArrayUtils.alignDimension(targetWidth);
					int h= ByteArrayUtils.alignDimension(targetHeight);
					
					renderer  = new OffscreenRenderer(frameRenderer.getWidth(), frameRenderer.getHeight(),w,h);
					renderer.applyScale(LSOScaleType.ORIGINAL);
				}
				textureId = renderer.drawTexture(textureId, false);
			}
			
			setFrameResult(textureId);
			super.processFrame();
		} else{
			return ;// 不提供帧
		}
	}


	@Override
	protected final void reset() {
		super.reset();
		if(renderer!=null){
			renderer.release();
			renderer=null;
		}
	}

	/**
	 * 不停的调用,在目前时间戳下,返回是否可以绘制.
	 * 
	 */
	@Override
	protected final boolean shouldRender() {
		// Same timestamp after a drawn frame reuses the previous answer without refetching.
		if(frameDrawn && lastFrameTime== timeUs){
			return  frameInfo!=null;
		}
		frameDrawn = false;// 重置.
		lastFrameTime= timeUs;
		
		if(asset==null)  return false;
		
		if(!asset.isReady() || timeUs < asset.startTimeUs){
			return false;
		}
		int frame = (int)(((float)timeUs/asset.durationUs)*asset.frameCount);
		frameInfo = asset.getFrameInfo(frame);
		if(frameInfo==null){
			return false;
		}else{
			if(asset.imageSource!=null||asset.videoSource!=null){// 如果是序列帧,或者MP4, 
				if(frameInfo.visible){// 可见时保持显示
					return true;
				}else{// 不可见时释放上次的资源
					if(frameReady){
						releaseResources();
						frameReady= false;
					}
				}
			}
		}
		return false;
	}
	

	@Override
	protected final void finishFrame() {
		super.finishFrame();
		frameDrawn = true;
	}

}
