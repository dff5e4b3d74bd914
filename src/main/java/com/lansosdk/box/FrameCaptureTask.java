/*
 * Renders one image source into an offscreen OpenGL surface on its own thread, reads the pixels
 * back into a bitmap and keeps the key returned by FileUtils2.saveBitmap. startTracked or
 * startDirect block until the worker has its GL context current, and getCacheKey then blocks until
 * the worker signals the end. The two threads hand off through one ready flag guarded by lock.
 * cancel makes the worker skip the remaining drawing and saving.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 用于对图片或视频预览时，获取帧图片并生成cacheKey。
 * 
 */
final public class FrameCaptureTask implements Runnable {

	private ImageFileSource source;

	private  final Object lock  = new Object();
	/**
	 * A single pending signal, not a counter: notifyReady sets it and awaitReady consumes it.
	 */
	private  volatile boolean readyFlag = false;
	
	private float offset = 0.0f;
	private boolean finished = false;
	/**
	 * True only after a run that saved a key; then the start methods and getCacheKey return
	 * without waiting.
	 */
	private AtomicBoolean completed = new AtomicBoolean(false);
	
	private boolean running=false;
	private PixelReader frameBuffer = null;
	private String cacheKey = null;
	private boolean heavy= false;
	
	private int sourceWidth, sourceHeight;
	private int targetWidth, targetHeight;
	private static AtomicInteger activeHeavyCount = new AtomicInteger(0);
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	/**
	 * True only when more than five captures of large sources are in flight. startTracked
	 * increments the shared count and run decrements it when it finishes or fails.
	 */
	public static boolean isBusy() { return activeHeavyCount.get() > 5; }
	
	public FrameCaptureTask(ImageFileSource s,int w, int h) {
		source = s;

		sourceWidth = source.getWidth();
		sourceHeight = source.getHeight();

		targetWidth  = w;
		targetHeight =  h;
	}
	
	/**
	 * Takes one notifyReady, one that came before this call too, so none is lost. Interrupts are
	 * swallowed and the wait continues.
	 */
	private void awaitReady() {
		synchronized (lock) {
			while (!readyFlag) {
				try {
					lock.wait();
				} catch (InterruptedException ex) {
				}
			}
			readyFlag = false;
		}
	}
	private void notifyReady() {
		synchronized (lock) {
			readyFlag = true;
			lock.notify();
		}
	}

	/**
	 * Copies the framebuffer into a targetWidth x targetHeight ARGB_8888 bitmap, rewinding the
	 * buffer to its start first; a null read or a cancel leaves no key.
	 */
	private void captureFrame() {
		ByteBuffer buffer = frameBuffer.read();
		if (buffer != null) {
			Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
			buffer.rewind();
			bitmap.copyPixelsFromBuffer(buffer);
			if(!cancelled.get()){// 如果已经被cancel了，就不再获取key.
				cacheKey = FileUtils2.saveBitmap(bitmap);
			}
		}
	}

	public final void startTracked() {
		if (!completed.get() && !running) {

			// Sources above 1920x1080 count as heavy: 2560x1440 = 3,686,400 pixels does, 1920x1080
			// itself does not.
			int pixels = sourceWidth * sourceHeight;
			if (pixels > 1920 * 1080) {
				activeHeavyCount.incrementAndGet();
				heavy = true;
			} else {
				heavy = false;
			}
			running = true;
			new Thread(this).start();
			awaitReady();
		}
	}
	//取消
	public final void cancel(){
		cancelled.set(true);
	}
	
	/**
	 * Same start as startTracked, but never counted toward isBusy.
	 */
	public final void startDirect() {
		if (!completed.get() && !running) {
			running = true;
			new Thread(this).start();
			awaitReady();
		}
	}

	/**
	 * While the worker still runs, waits for its final signal; the key is null if the capture
	 * failed or was cancelled.
	 */
	public final String getCacheKey() {
		if (!completed.get() && running) {
			awaitReady();
		}
		return cacheKey;
	}

	@Override
	public final void run() {
		try {
			// Aligned before the surface is created, and captureFrame uses the same fields, so
			// bitmap and pixel buffer sizes match.
			targetWidth =  ByteArrayUtils.alignSize(targetWidth);
			targetHeight =  ByteArrayUtils.alignSize(targetHeight);

			/**
			 * 单独创建一个离屏的OpenGL环境.
			 */
			OffscreenEglCore glCore = new OffscreenEglCore();
			glCore.createPbufferSurface(targetWidth, targetHeight);
			glCore.makeCurrent();
			finished = true;
			running = true;
			// First signal: the context is current, so the starting thread resumes while drawing
			// continues here.
			notifyReady();
			FrameBufferUtil.setViewport(targetWidth, targetHeight);
			FrameBufferUtil.unbind();
			frameBuffer = new PixelReader(targetWidth, targetHeight);
			BitmapLayer v = null;
			if(!cancelled.get()){ // 如果已经被cancel了，就不再操作.
				 v = new BitmapLayer(source.getBitmap(),targetWidth, targetHeight, null,DrawPadUpdateMode.AUTO_FLUSH);
				if(!cancelled.get()){// 如果已经被cancel了，就不再操作.
					v.prepare();
					v.setRotate(0f);// 取消旋转。
					v.setScaledValue(targetWidth, targetHeight);
					v.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
					source.release();
				}
			}
			LayerShader.begin(0, 0, 0, 0, 4);
		
			if(!cancelled.get() && v!=null){
				v.uploadTexture();// 以纹理的方式将图片发送到 GPU. 
				v.drawLayer(); // 绘制单个layer.
				v.endDraw();
				LayerShader.end();
		    }
			if(!cancelled.get() && v!=null){
				captureFrame();
				captureFrame();
				running = false;
				v.release();
			}

			glCore.release();
			running = false;
			// Without a saved key, completed stays false and a later start call runs the capture
			// again.
			completed.set(cacheKey != null);

			if (heavy) {
				activeHeavyCount.decrementAndGet();
			}
		
			// Second signal, which releases getCacheKey.
			notifyReady();
		} catch (Exception e) {
			// Waiters are still released here, so startTracked and getCacheKey do not block
			// forever, and a heavy capture leaves the count.
			if (heavy) {
				activeHeavyCount.decrementAndGet();
			}
			running = false;
			notifyReady();
			e.printStackTrace();
		}
	}

	
}
