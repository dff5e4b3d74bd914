/*
 * Applies a rectangular mosaic filter by drawing the input texture into an offscreen framebuffer
 * of the size given at construction, and returns that framebuffer's texture. While enabled is
 * false or the filter is disabled, nothing is drawn and the input id is returned. The first
 * enabled call builds the program from a fixed header plus the filter's fragment source. It also
 * creates the framebuffer objects and marks the pass initialised; later calls only draw. Pixel
 * width and mosaic rectangle calls are passed on to the filter. release frees the GL objects and
 * drops the filter.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongMosaicRectFilter;

import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MosaicPass {

	private static final float[] VERTEX_COORDS = { -1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F };

	private static final float[] TEXTURE_COORDS = { 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F };

	private static final FloatBuffer VERTEX_BUFFER = BufferUtil.createFloatBuffer(VERTEX_COORDS);

	private static final FloatBuffer TEXTURE_BUFFER = BufferUtil.createFloatBuffer(TEXTURE_COORDS);

	
	/**
	 * Put in front of the filter's fragment source, so the compiled shader starts with a float
	 * precision and the inputImageTexture sampler.
	 */
	private final String fragmentHeader = "precision mediump float;\nuniform sampler2D inputImageTexture;\n";

	private int positionHandle;
	private int texCoordHandle;
	private int programHandle = -1;

	private int[] fboIds;
	private int[] textureIds;
	private int[] renderbufferIds;
	private int viewWidth;
	private int viewHeight;

	private LanSongMosaicRectFilter mosaicFilter = new LanSongMosaicRectFilter();

	private boolean initialized = false;

	/**
	 * An AtomicBoolean, so it can be read and set without the object lock; applyMosaic checks it
	 * on every call.
	 */
	public AtomicBoolean enabled = new AtomicBoolean(false);
	private FloatBuffer vertBuffer; 

	private int coordsPerVertex;
	private int vertexStride;
	private int vertexCount;
	private int texStride;

	/**
	 * The framebuffer size is fixed here, and no method in this class changes viewWidth or
	 * viewHeight later.
	 */
	public MosaicPass(int width, int height) {

		this.vertBuffer = VERTEX_BUFFER;
		this.coordsPerVertex = 2;
		this.vertexStride = (this.coordsPerVertex << 2);
		this.vertexCount = (VERTEX_COORDS.length / this.coordsPerVertex);
		this.texStride = (4 << 1);
		
		this.viewWidth = width;
		this.viewHeight = height;
		
		this.initialized = false;

	}

	/**
	 * 获取马赛克的像素宽度.
	 */
	public final float getPixelWidth() {
		return mosaicFilter.getPixelWidth();
	}

	/**
	 * The returned texture belongs to this pass and is drawn over on the next enabled call.
	 */
	protected final int applyMosaic(int texID) {
		
		if(mosaicFilter != null && mosaicFilter.disableFilter){
			return texID;
		}
	
		if (!enabled.get()) {
			return texID;
		}
	    
		
		// Runs once. Later calls skip it because nothing here sets initialized back to false,
		// except release.
		if (!this.initialized) {
			
			if(!mosaicFilter.disableFilter){
				if (mosaicFilter.canDestroy()) {
					mosaicFilter.onDestroy();
				}
				if (!mosaicFilter.isInited()) {
					
					String f_shader = this.fragmentHeader + mosaicFilter.getFragmentShader();
					this.programHandle = BufferUtil.createProgram(mosaicFilter.getVertexShader(), f_shader);
					
					mosaicFilter.init(this.programHandle);
					mosaicFilter.onOutputSizeChanged(this.viewWidth, this.viewHeight);
				} else {
					this.programHandle = mosaicFilter.getProgramId();
				}
				this.positionHandle = GlUtil.getAttribLocation(this.programHandle, "position");
				this.texCoordHandle = GlUtil.getAttribLocation(this.programHandle, "inputTextureCoordinate");
			}
		
			// The framebuffer takes the size given to the constructor, not the size of the input
			// texture.
			int width=this.viewWidth;
			int height= this.viewHeight;
			
			if (this.fboIds != null) {
				GlUtil.glDeleteFramebuffers(1, this.fboIds, 0);
				this.fboIds = null;
			}
			if (this.textureIds != null) {
				GlUtil.deleteTextures(1, this.textureIds);
				this.textureIds = null;
			}
			if (this.renderbufferIds != null) {
				GlUtil.glDeleteRenderbuffers(1, this.renderbufferIds, 0);
				this.renderbufferIds = null;
			}
			
			this.fboIds = new int[1];
			this.textureIds = new int[1];
			this.renderbufferIds = new int[1];
			GlUtil.genFramebuffers(this.fboIds, 0);
			GlUtil.genRenderbuffers(this.renderbufferIds);
			GlUtil.genTextures(1, this.textureIds, 0);
			
			GlUtil.bindFramebuffer(this.fboIds[0]);
			
			GlUtil.activeTexture(GLES20.GL_TEXTURE0);
			
			GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
			
			GlUtil.texImage2D(GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			
			FrameBufferUtil.setupFramebuffer(width, height, this.textureIds[0], this.renderbufferIds[0]);
			
			
			this.initialized = true;
		}
		// Draws into the pass's own framebuffer, with a viewport of the constructor size.
		FrameBufferUtil.bind(this.fboIds[0]);
		FrameBufferUtil.setViewport(this.viewWidth, this.viewHeight);

		GlUtil.useProgram(this.programHandle);
		
		if(mosaicFilter!=null){
			mosaicFilter.runPendingOnDrawTasks();
		}
		
		GlUtil.activeTexture(GLES20.GL_TEXTURE0);
		
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, texID);
		
		GlUtil.enableVertexAttribArray(this.positionHandle);
		
		GlUtil.glVertexAttribPointer(this.positionHandle, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, VERTEX_BUFFER);
		
		GlUtil.enableVertexAttribArray(this.texCoordHandle);
		
		GlUtil.glVertexAttribPointer(this.texCoordHandle, 4, GLES20.GL_FLOAT, false, texStride, TEXTURE_BUFFER);
	
		if(mosaicFilter!=null){
			mosaicFilter.onOutputSizeChanged(this.viewWidth, this.viewHeight);
			mosaicFilter.onDrawArraysPre();
		}
		
		LayerShader.drawArrays(vertexCount);
		
		if(mosaicFilter!=null){
			mosaicFilter.onDrawArraysAfter();
		}
		
		GlUtil.disableVertexAttribArray(this.positionHandle);
		GlUtil.disableVertexAttribArray(this.texCoordHandle);
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtil.useProgram(0);
		FrameBufferUtil.unbind();
		
		// Always the same texture id once initialised.
		return this.textureIds[0];
	}

	public final void setPixelWidth(float width) {
		mosaicFilter.setPixelWidth(width);
	}

	/**
	 * The program is deleted only if one was built here (otherwise it stays -1). Framebuffer
	 * objects are freed only when they were initialised.
	 */
	protected final void release() {
	
		if (this.programHandle != -1) {
			GlUtil.glDeleteProgram(this.programHandle);
			this.programHandle = -1;
		}

		if (this.initialized) {
			if (this.fboIds != null) {
				GlUtil.glDeleteFramebuffers(1, this.fboIds, 0);
				this.fboIds = null;
			}
			if (this.textureIds != null) {
				GlUtil.deleteTextures(1, this.textureIds);
				this.textureIds = null;
			}
			if (this.renderbufferIds != null) {
				GlUtil.glDeleteRenderbuffers(1, this.renderbufferIds, 0);
				this.renderbufferIds = null;
			}
			this.initialized = false;
		}
		
		if (mosaicFilter != null && mosaicFilter.canDestroy()) {
			mosaicFilter.onDestroy();
		}

		this.mosaicFilter = null;
	}
	/**
	 * 设置马赛克区域.
	 */
	public final void setMosaicRect(float cx,float cy,float width,float height){
		mosaicFilter.setMosaicRect(cx, cy, width, height);
	}

	/**
	 * Returns the live filter object, which is null after release.
	 */
	public final LanSongMosaicRectFilter getFilter(){
		return mosaicFilter;
	}
}
