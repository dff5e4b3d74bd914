/*
 * Draws an input texture through a mask-blend filter into an offscreen framebuffer owned by this
 * pass and returns that framebuffer's colour texture. The framebuffer, its texture and its
 * renderbuffer are created on the first applyMask call and created again whenever the requested
 * size changes. The filter's program is either built from LayerShader or taken from a filter that
 * is already initialised. An optional mask bitmap is uploaded before each draw. While the filter
 * is disabled, the input texture id is returned unchanged.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;

import java.nio.FloatBuffer;

public final class MaskBlendPass {

	/**
	 * The four corners of clip space in strip order, with two floats per vertex.
	 */
	private static final float[] VERTEX_COORDS = { -1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F };

	/**
	 * Texture coordinates from 0 to 1 that match the vertex corners one for one.
	 */
	private static final float[] TEXTURE_COORDS = { 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F };

	private static final FloatBuffer VERTEX_BUFFER = BufferUtil.createFloatBuffer(VERTEX_COORDS);

	private static final FloatBuffer TEXTURE_BUFFER = BufferUtil.createFloatBuffer(TEXTURE_COORDS);

	private int programHandle = -1;
	private LanSongMaskBlendFilter maskFilter = new LanSongMaskBlendFilter();

	private int positionHandle;
	private int texCoordHandle;
	private int[] fboIds;
	private int[] textureIds;
	private int[] renderbufferIds;
	private int viewWidth;
	private int viewHeight;
	/**
	 * True only while fboIds, textureIds and renderbufferIds hold GL objects created by applyMask.
	 */
	private boolean initialized = false;

	
	private FloatBuffer texBuffer;
	private FloatBuffer vertBuffer;

	private int coordsPerVertex;
	private int vertexStride;
	private int vertexCount;
	private int texStride;

	public MaskBlendPass() {

		this.initialized = false;

		this.texBuffer = TEXTURE_BUFFER;
		this.vertBuffer = VERTEX_BUFFER;
		this.coordsPerVertex = 2;
		// Stride is 2 floats * 4 bytes = 8, and vertexCount is 8 coordinates / 2 = 4 vertices.
		this.vertexStride = (this.coordsPerVertex << 2);
		this.vertexCount = (VERTEX_COORDS.length / this.coordsPerVertex);
		this.texStride = (4 << 1);
	}

	/**
	 * Does nothing unless applyMask has created the objects.
	 */
	private void releaseFramebuffer() {
		if (!this.initialized) {
			return;
		}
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

	
	/**
	 * The returned texture belongs to this pass and is drawn over on the next call, so callers
	 * must use it before they call again.
	 */
	protected final int applyMask(int texID, int width, int height, Bitmap mask) {

		
		if(maskFilter != null &&  maskFilter.disableFilter){
			return texID;
		}
	
		// The stored size starts at 0, so the first call always takes this branch;
		// releaseFramebuffer does nothing at that point because nothing is initialised yet.
		if ((this.viewHeight != height) || (this.viewWidth != width)) {
			this.viewWidth = width;
			this.viewHeight = height;

			releaseFramebuffer();
		}
		if (!this.initialized) {
			if(!maskFilter.disableFilter){

				// Filter state is destroyed first when the filter allows it. If the filter still
				// reports that it is initialised, its program id is reused; otherwise a new
				// program is built and the filter is initialised with it.
				if (maskFilter.canDestroy()) {
					maskFilter.onDestroy();
				}
				if (!maskFilter.isInited())
				{
					programHandle=LayerShader.maskBlendProgram();
					
					maskFilter.init(programHandle);
					maskFilter.onOutputSizeChanged(this.viewWidth, this.viewHeight);
				}else{
					this.programHandle = maskFilter.getProgramId();
				}
			
				// Runs each time the framebuffer objects are rebuilt.
				maskFilter.usedRetain();
				
				
				this.positionHandle = GlUtil.getAttribLocation(this.programHandle, "position");
				this.texCoordHandle = GlUtil.getAttribLocation(this.programHandle, "inputTextureCoordinate");

			}
	
			
			// Any objects still held are deleted before the new ones are generated.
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
			
			// Allocates an empty RGBA texture of the requested size, which becomes the colour
			// target of the framebuffer.
			GlUtil.texImage2D(GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			
			FrameBufferUtil.setupFramebuffer(width, height, this.textureIds[0], this.renderbufferIds[0]);
			
			this.initialized = true;
			
		}
		// A null mask skips the bitmap upload for this frame.
		if (mask != null) {
			maskFilter.setBitmapOnGPU(mask,false);
		}
		// Rendering goes into this pass's own framebuffer, with a viewport of the stored size.
		FrameBufferUtil.bind(this.fboIds[0]);
		FrameBufferUtil.setViewport(this.viewWidth, this.viewHeight);

		GlUtil.useProgram(this.programHandle);
		
		if(maskFilter!=null){
			maskFilter.runPendingOnDrawTasks();
		}

		GlUtil.activeTexture(GLES20.GL_TEXTURE0);
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, texID);
		GlUtil.enableVertexAttribArray(this.positionHandle);
		GlUtil.glVertexAttribPointer(this.positionHandle, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertBuffer);
		GlUtil.enableVertexAttribArray(this.texCoordHandle);
		GlUtil.glVertexAttribPointer(this.texCoordHandle, 4, GLES20.GL_FLOAT, false, texStride, texBuffer);
		if(maskFilter!=null){
			// The output size is passed to the filter on every draw, before its pre-draw hook
			// runs.
			maskFilter.onOutputSizeChanged(this.viewWidth, this.viewHeight);
			maskFilter.onDrawArraysPre();
		}
		
		LayerShader.drawArrays(vertexCount);
		
		if(maskFilter!=null){		
			maskFilter.onDrawArraysAfter();
		}
		
		
		
		GlUtil.disableVertexAttribArray(this.positionHandle);
		GlUtil.disableVertexAttribArray(this.texCoordHandle);
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtil.useProgram(0);
		FrameBufferUtil.unbind();
		// Always the same texture id for as long as the size stays unchanged.
		return this.textureIds[0];
	}

	/**
	 * Deletes the program only if one was created here. The framebuffer objects are freed only if
	 * they were initialised. The filter is then dropped.
	 */
	protected final void release() {

		if (this.programHandle != -1) {
			GlUtil.glDeleteProgram(this.programHandle);
			this.programHandle = -1;
		}
		releaseFramebuffer();
				
		if (maskFilter != null && maskFilter.canDestroy()) {
			maskFilter.onDestroy();
		}
		this.maskFilter = null;
	}

	
}
