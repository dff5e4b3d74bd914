/*
 * Plays an asset as a layer by reading an RGBA frame per timestamp into a byte array and uploading
 * it as a texture, looping the asset over the layer's time. initialize waits for the asset's
 * compositor, crop-fills the canvas and marks the layer finished so it keeps showing after it
 * starts.
 */
package com.lansosdk.box;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MV图层: 按时间读取LSOMVAsset的像素并上传为纹理.
 */
final public class MvLayer extends BaseLayer {
	private  final Object frameLock = new Object();
	private int  textureId = -1;
	private volatile boolean frameSignaled = false;
	private LSOMVAsset asset;
	private byte[]  pixels;
	private AtomicBoolean rendered = new AtomicBoolean(false);
	private  AtomicBoolean busy = new AtomicBoolean(false);
	private String audioPath;
	private float   volume=1.0f;

	public MvLayer(LSOMVAsset mvAsset) {
		super(5);
		asset = mvAsset;
		setAsset(mvAsset.getColorPath(),mvAsset.getWidth(),mvAsset.getHeight(),mvAsset.getDurationUs());
		// Four bytes per pixel, e.g. 640x360 needs 921,600 bytes.
		pixels = new byte[(asset.width *asset.height)<<2];

		if(mvAsset.hasAudio()){
			audioPath =mvAsset.getAudioPath();
		}
	}
	
	@Override
	protected final int initialize() {
		super.initialize();
		asset.waitForCompositor();
		applyScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
		markFinished();
		synchronized(frameLock){
			frameSignaled = true;
			frameLock.notify();// 释放主线程
		}
		return 0;
	}
	
	@Override
	protected final void releaseResources() {
		super.releaseResources();
	}
	
	@Override
	final public float getAudioVolume() {
		return this.volume;
	}
	
	@Override
	protected final void drawFrame() {
		rendered.set(true);
	}

	@Override
	protected final void onPlayStart() {
		busy.set(true);
	}
	
	@Override
	protected final void onPlayEnd() {
		busy.set(false);
	}
	
	@Override
	protected final void processFrame() {
		super.processFrame();
		long mediaTimeUs=timeUs-getStartOffset();
		if(mediaTimeUs> duration){
			// Wraps the time into the asset: duration 3,000,000 µs and 7,500,000 µs in gives
			// 1,500,000.
			while(mediaTimeUs>duration){  // 如果资源的时间比这个层要显示的持续时间要短,则循环读取。 
				mediaTimeUs -=duration;
			}
		}
		asset.readFrameAt(mediaTimeUs, pixels);
		textureId = BufferUtil.loadTexture( ByteBuffer.wrap(pixels), assetWidth, assetHeight, textureId);
		setFrameResult(textureId);
	}
	
	@Override
	protected final  String getSourcePath() {
	
		// Null when the asset has no audio.
		return audioPath;
	}
	
	@Override
	protected final void reset() {
		super.reset();
		super.releaseResources();
	}
}
