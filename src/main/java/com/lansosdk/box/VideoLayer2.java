/*
 * Renders one stretch of a source video, from option.startTimeUs for du microseconds, into a
 * temporary encoded file in 40 ms steps, then serves frames from that file by time. encode runs on
 * the caller's GL context and advances progressUs. readFrameAt does nothing until finished is set,
 * then opens a native decoder on first use. readFrameAt and release synchronize on the instance.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import com.lansosdk.LanSongAe.decoder.NativeFrameReader;
import com.lansosdk.aex.LSOAexOption;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 将视频中的一段渲染并编码到临时文件, 之后按时间从该文件读取帧.
 */
final public class VideoLayer2 extends ProgressTrackedSource {
	private AudioFileSource asset;

	private AtomicBoolean running = new AtomicBoolean(false);
	private LSOAexOption option;
	private String tempFile;
	private long progressUs = 0;

	// 根据duration和option生成一个有时间限制的视频段落.
	private long startUs, endUs;
	private int width, height;
	private long decoderHandle =0 ;
	private long lastSeekUs =-1;

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public VideoLayer2(AudioFileSource source, LSOAexOption op, long du, int w, int h) {

		asset = source;
		option = op;
		this.startUs = option.startTimeUs;
		this.endUs = startUs + du;

		// Aligned once here; the encoder and the renderer both use these sizes.
		width = ByteArrayUtils.alignSize(w);
		height = ByteArrayUtils.alignSize(h);

		setDurationUs(du);
	}

	public final synchronized int readFrameAt(byte[] rgbaBuffer, long timeUs) {

		// 时间不超过当前已编码的进度.
		if (timeUs >= progressUs) {
			timeUs = progressUs;
		}

		if (timeUs < 0) {
			timeUs = 0;
		}

		if (!finished.get() || tempFile == null) {
			return 0;
		}

		if (decoderHandle ==0) {
			decoderHandle =LayerShader.openDecoder(tempFile);
		}
		
		// Seeks only when the request is 40 ms or more from the last frame read, so a request at
		// 1,030,000 after 1,000,000 reads nothing and rgbaBuffer keeps the previous frame.
		if(lastSeekUs==-1 || ByteArrayUtils.abs(timeUs-lastSeekUs)>=40000){
			
			long  frameUs=   NativeFrameReader.readFrame(decoderHandle, timeUs, rgbaBuffer);
			// Keeps reading forward until a frame, the sought one included, lands within 40 ms of
			// the target or LayerShader.isDecoderEnd returns true.
			while((frameUs<0 || ByteArrayUtils.abs(frameUs-timeUs)>=40000) && !LayerShader.isDecoderEnd(decoderHandle)) {
				 frameUs = NativeFrameReader.readFrame(decoderHandle, -1L, rgbaBuffer);
				 if(frameUs>=0){
					 if(ByteArrayUtils.abs(frameUs-timeUs)<40000) {// 相差在40ms内,说明取到最近的帧,
						 break;
					 }
				 }
			}
			// May be negative when no frame was decoded, which forces a read on the next call.
			lastSeekUs= frameUs;
		}
		return 0;
	}

	public final void encode(EglCore eglCore) throws Exception {
		if (finished.get()) {
			return;
		}

		// 只生成从startUs到endUs的这一段.而非全部.

		VideoEncoder videoEncoder =     new VideoEncoder();
		videoEncoder.prepare();
		tempFile = FileUtils2.createTempPath();
		videoEncoder.setup(eglCore, width, height, width * height * 4, 25, tempFile);
		videoEncoder.start();
		videoEncoder.makeCurrent();
		
		VideoFrameLayer render = new VideoFrameLayer(this.asset.getWidth(),this.asset.getHeight(), width,height, DrawPadUpdateMode.AUTO_FLUSH);
		LSOVideoOption op = new LSOVideoOption(this.asset.filePath);
		op.setCutDurationUs(startUs, endUs);
		render.setVideoOption(op);
		
		render.prepare();
		render.start();
		render.setScaleType(this.option.scaleType);
		
		running.set(true);
		
		FrameBufferUtil.setViewport(width, height);
		FrameBufferUtil.unbind();
		GlUtil.clearColor(0f, 0f, 0f, 0f);
		GlUtil.clear(GLES20.GL_COLOR_BUFFER_BIT);
		LayerShader.setup();
		
		long du =endUs-startUs;
		long dstTimeUs = 0; //相对于截取段的开始

		boolean completed = false;

		// With du 1,000,000 frames go out at 0 through 1,000,000, 26 in all, unless reportProgress
		// returns true or an error stops the loop.
		while (running.get() && !completed && dstTimeUs <= du) {
			// Encoder error -2 still lets this frame finish; the loop ends at its next check.
			if (videoEncoder.getErrorCode() == -2) {
				running.set(false);
			}
			render.updateFrame(dstTimeUs);
			
			FrameBufferUtil.setViewport(width, height);
			FrameBufferUtil.unbind();
			GlUtil.clearColor(0f, 0f, 0f, 0f);
			GlUtil.clear(GLES20.GL_COLOR_BUFFER_BIT);
			if(!LayerShader.begin(0f, 0f, 0f, 0f,	3)) {
				running.set(false);
				// Returns without setting finished, so readFrameAt keeps returning without
				// decoding; the renderer and encoder are released first.
				render.release();
				videoEncoder.release();
				return;
			}
			render.draw();
			render.finishDraw();
			LayerShader.end();
			
			videoEncoder.encodeFrame(dstTimeUs);// 一边保存, 一边绘制.

			/**
			 * 调用,并报告状态.
			 */
			if (reportProgress(dstTimeUs)) {
				completed = true;
			}
			dstTimeUs += 40 * 1000;

			// readFrameAt never asks for a time past this value.
			progressUs = dstTimeUs;
		}

		// 强制做下绘制.
		LayerShader.release();
		videoEncoder.stop();
		// When positive, the encoder's final duration replaces the stepped value as the read
		// limit.
		long lastDuration = videoEncoder.getDurationUs();
		if (lastDuration > 0) {
			progressUs = lastDuration;
		}

		render.release();	
		videoEncoder.release();
		// Set only after the file is complete, which is what opens readFrameAt.
		finished.set(true);
		running.set(false);
	}

	@Override
	public final synchronized void release() {
		running.set(false);
		LayerShader.closeDecoder(decoderHandle);
		decoderHandle = 0;
		FileUtils2.deleteFile(tempFile);
	}
}
