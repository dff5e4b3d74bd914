/*
 * Runs an input texture through one LanSongFilter into an off-screen framebuffer this renderer
 * owns, and returns that framebuffer's colour texture. The first renderTexture call does all the
 * setup: it picks or compiles the shader program, looks up attribute and uniform locations, and
 * allocates a framebuffer, renderbuffer and RGBA texture of the size fixed at construction. Later
 * calls only bind that framebuffer, upload uniforms, draw the quad and unbind. destroy releases
 * the GL objects and the filter. All calls issue GLES20 work and need a current GL context on the
 * calling thread.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LSOXMaskBlendFilter;
import com.lansosdk.LanSongFilter.LanSongBeautyFilter;
import com.lansosdk.LanSongFilter.LanSongBeautyWhiteFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;
import com.lansosdk.LanSongFilter.LanSongTransformFilter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class FilterRenderer {
	/**
	 * Full clip-space quad with corners in the order bottom-left, bottom-right, top-left,
	 * top-right, matched pair by pair by TEXCOORDS.
	 */
	private static final float[] VERTICES;
	private static final float[] TEXCOORDS = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };
	private static final FloatBuffer VERTEX_BUFFER;
	private static final FloatBuffer TEXCOORD_BUFFER = BufferUtil.createFloatBuffer(TEXCOORDS);
	private FloatBuffer texCoordBuffer;
	private FloatBuffer vertexBuffer;
	private int texStride;
	private int coordsPerVertex;
	private int vertexStride;
	private int vertexCount;
	private int[] frameBuffers;
	private int[] renderBuffers;
	private int[] outputTextures;
	private int positionAttrib;
	private int texCoordAttrib;
	/**
	 * Set once setup in renderTexture has run and cleared by destroy, so setup happens once for
	 * each set of GL objects.
	 */
	private boolean initialized;
	/**
	 * Prepended to every fragment source this class compiles, which gives that source default
	 * float precision and the inputImageTexture sampler.
	 */
	private final String shaderHeader = "precision mediump float;\n" + "uniform sampler2D inputImageTexture;\n";
	private int programId = -1;
	protected LanSongFilter filter;

	/**
	 * A null filter stays null here and is replaced by a plain LanSongFilter on the first render.
	 * Width and height are never changed after construction.
	 */
	public FilterRenderer(int width, int height, LanSongFilter filter) {
		this.filter = null;
		this.initialized = false;
		// Each colour uniform starts absent (-1) with a factor of 1.0; the factor is uploaded only
		// when the program declares that uniform.
		this.alphaLocation = -1;
		this.alphaPercent = 1.0f;
		this.redLocation = -1;
		this.redPercent = 1.0f;
		this.greenLocation = -1;
		this.greenPercent = 1.0f;
		this.blueLocation = -1;
		this.bluePercent = 1.0f;
		this.width = width;
		this.height = height;
		this.texCoordBuffer = FilterRenderer.TEXCOORD_BUFFER;
		this.vertexBuffer = FilterRenderer.VERTEX_BUFFER;
		// Two floats per vertex give an 8-byte stride and 8 / 2 = 4 vertices; texStride is
		// likewise two 4-byte floats.
		this.coordsPerVertex = 2;
		this.vertexStride = 4 * this.coordsPerVertex;
		this.vertexCount = 8 / this.coordsPerVertex;
		this.texStride = 8;
		this.initialized = false;
		if (filter != null) {
			this.filter = filter;
		}
	}

	private int alphaLocation;
	private float alphaPercent;
	private int redLocation;
	private float redPercent;
	private int greenLocation;
	private float greenPercent;
	private int blueLocation;
	private float bluePercent;
	private int width;
	private int height;

	/**
	 * A disabled filter gets the input texture back untouched, with no GL work, even before setup.
	 * Every other path returns outputTextures[0].
	 */
	protected final int renderTexture(int inputTexture) {
		if (this.filter != null && this.filter.disableFilter) {
			return inputTexture;
		}

		if (!this.initialized) {
			if ((this.filter == null) || (!this.filter.disableFilter)) {
				if (this.filter == null) {
					this.filter = new LanSongFilter();
				}

				if ((this.filter != null) && (this.filter.canDestroy())) {
					this.filter.onDestroy();
				}

				if (this.programId == -1) {
					GlUtil.glDeleteProgram(this.programId);
					this.programId = -1;
				}

				// Known filter types get prebuilt programs, and both mask-blend filters share maskBlendProgram.
				// Any other filter is compiled from its own vertex source plus the header and its
				// fragment source. An already-initialised filter reuses its program.
				if (!this.filter.isInited()) {
					int programId = 0;

					if ((this.filter instanceof LanSongBeautyWhiteFilter)) { // 美白特技。
						programId = FrameBufferUtil.createBeautyWhiteProgram();
					} else if ((this.filter instanceof LanSongBeautyFilter)) {
						programId = FrameBufferUtil.createBeautyProgram();
					} else if ((this.filter instanceof ToneCurveFilter)) {
						programId = LayerShader.toneCurveProgram();
					} else if ((this.filter instanceof SharpenFilter)) {
						programId = LayerShader.sharpenProgram();
					} else if ((this.filter instanceof GrayscaleFilter)) {
						programId = LayerShader.grayscaleProgram();
					} else if ((this.filter instanceof LanSongMaskBlendFilter)) {
						programId = LayerShader.maskBlendProgram();
					}else if ((this.filter instanceof LSOXMaskBlendFilter)) {
						programId = LayerShader.maskBlendProgram();
					}else if ((this.filter instanceof OverlayFilter)) {
						programId = LayerShader.overlayProgram();
					} else {
						String fragmentShader = this.shaderHeader + this.filter.getFragmentShader();
						programId = BufferUtil.createProgram(this.filter.getVertexShader(), fragmentShader);
					}
					// The filter receives the program id through init and is told the output size
					// before its first draw.
					this.programId = programId;
					this.filter.init(this.programId);
					this.filter.onOutputSizeChanged(this.width, this.height);
				} else {
					this.programId = this.filter.getProgramId();
				}
				this.filter.usedRetain();

				// A -1 from the uniform lookups marks a uniform the program lacks, and its upload
				// is skipped at draw time.
				this.positionAttrib = GlUtil.getAttribLocation(this.programId, "position");
				this.texCoordAttrib = GlUtil.getAttribLocation(this.programId, "inputTextureCoordinate");
				this.alphaLocation = GlUtil.glGetUniformLocation(this.programId, "alphaPercent");
				this.redLocation = GlUtil.glGetUniformLocation(this.programId, "redPercent");
				this.greenLocation = GlUtil.glGetUniformLocation(this.programId, "greenPercent");
				this.blueLocation = GlUtil.glGetUniformLocation(this.programId, "bluePercent");
			}

			int width = this.width;
			int height = this.height;
			// Objects from an earlier setup are deleted before new ones are generated.
			if (this.frameBuffers != null) {
				GlUtil.glDeleteFramebuffers(1, this.frameBuffers, 0);
				this.frameBuffers = null;
			}
			if (this.outputTextures != null) {
				GlUtil.deleteTextures(1, this.outputTextures);
				this.outputTextures = null;
			}
			if (this.renderBuffers != null) {
				GlUtil.glDeleteRenderbuffers(1, this.renderBuffers, 0);
				this.renderBuffers = null;
			}
			this.frameBuffers = new int[1];
			this.outputTextures = new int[1];
			this.renderBuffers = new int[1];
			GlUtil.genFramebuffers(this.frameBuffers, 0);
			GlUtil.genRenderbuffers(this.renderBuffers);
			GlUtil.genTextures(1, this.outputTextures, 0);
			GlUtil.bindFramebuffer(this.frameBuffers[0]);
			GlUtil.activeTexture(GLES20.GL_TEXTURE0);
			GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, this.outputTextures[0]);
			// Null data only allocates storage: RGBA with unsigned bytes takes 4 bytes a pixel, so
			// 1280×720 needs 3,686,400 bytes.
			GlUtil.texImage2D(GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			FrameBufferUtil.setupFramebuffer(
					width, height, this.outputTextures[0],
					this.renderBuffers[0]);

			this.initialized = true;
		}

		// Every draw targets the owned framebuffer, with a viewport covering its full width ×
		// height.
		FrameBufferUtil.bind(this.frameBuffers[0]);
		FrameBufferUtil.setViewport(this.width, this.height);
		FloatBuffer vertexBuffer;
		
		// For transform filters, y is scaled by height/width on every frame. For example, 1280×720
		// gives 0.5625, so y spans ±0.5625. The shared buffer's position is reset before and after
		// get(), which advances it.
		if (this.filter != null && (this.filter instanceof LanSongTransformFilter)) {
			float scale = (float) this.height / (float) this.width;
			float[] VERTICES_SCALE  = new float[8];
			
			((Buffer) this.vertexBuffer).position(0);
			((Buffer) this.vertexBuffer.get(VERTICES_SCALE)).position(0);
			
			VERTICES_SCALE[1] *= scale;
			VERTICES_SCALE[3] *= scale;
			VERTICES_SCALE[5] *= scale;
			VERTICES_SCALE[7] *= scale;
			// The scaled copy goes into a fresh native-order direct buffer each frame, so
			// VERTEX_BUFFER itself stays unscaled.
			vertexBuffer = ByteBuffer.allocateDirect(VERTICES_SCALE.length *4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			((Buffer) vertexBuffer.put(VERTICES_SCALE)).position(0);
		}else{
			vertexBuffer = VERTEX_BUFFER;
		}

		
		// Changed custom shader sources are recompiled before drawing. If the vertex source is
		// null the old program is kept, but the change flag is cleared either way. A replaced
		// program is deleted unless the filter owns it, and the locations are looked up anew.
		if (this.filter instanceof CustomShaderFilter) {
			CustomShaderFilter csf = (CustomShaderFilter) this.filter;
			if (csf.isShaderChanged()) {
				String fragment = this.shaderHeader + csf.getFragmentSource();
				String vertex = csf.getVertexSource();
				if (fragment != null && vertex != null) {
					int programId = BufferUtil.createProgram(csf.getVertexSource(), fragment);
					if (this.programId != csf.getProgramId()) {
						GlUtil.glDeleteProgram(this.programId);
					}
					this.programId = programId;
					this.positionAttrib = GlUtil.getAttribLocation(programId, "position");
					this.texCoordAttrib = GlUtil.getAttribLocation(programId, "inputTextureCoordinate");
					this.alphaLocation = GlUtil.glGetUniformLocation(programId, "alphaPercent");
					this.redLocation = GlUtil.glGetUniformLocation(programId, "redPercent");
					this.greenLocation = GlUtil.glGetUniformLocation(programId, "greenPercent");
					this.blueLocation = GlUtil.glGetUniformLocation(programId, "bluePercent");
				}
				csf.clearShaderChanged();
			}
		}

		// Non-custom filters draw with the program the filter reports. Custom-shader filters, or a
		// null filter, use this.programId, which the recompile above may have replaced. If that id
		// is -1, nothing is drawn and the output texture is returned with its earlier contents.
		int program = -1;
		if ((this.filter != null) && (!(this.filter instanceof CustomShaderFilter))) {
			program = this.filter.getProgramId();
		} else {
			if (this.programId == -1) {
				LSOLog.w("open gl render error code 601");
				FrameBufferUtil.unbind();
				return this.outputTextures[0];
			}
			program = this.programId;
		}

		GlUtil.useProgram(program);

		if (this.alphaLocation != -1) {
			GlUtil.uniform1f(this.alphaLocation, this.alphaPercent);
		}

		if (this.redLocation != -1) {
			GlUtil.uniform1f(this.redLocation, this.redPercent);
		}

		if (this.greenLocation != -1) {
			GlUtil.uniform1f(this.greenLocation, this.greenPercent);
		}

		if (this.blueLocation != -1) {
			GlUtil.uniform1f(this.blueLocation, this.bluePercent);
		}

		// Queued filter tasks run after useProgram and before the input texture and attributes are
		// bound.
		if (this.filter != null) {
			this.filter.runPendingOnDrawTasks();
		}
		GlUtil.activeTexture(GLES20.GL_TEXTURE0);
		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
		GlUtil.enableVertexAttribArray(this.positionAttrib);
		GlUtil.glVertexAttribPointer(this.positionAttrib, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
		GlUtil.enableVertexAttribArray(this.texCoordAttrib);
		GlUtil.glVertexAttribPointer(this.texCoordAttrib, 2, GLES20.GL_FLOAT, false, texStride, texCoordBuffer);
		// The size is sent to the filter on every frame, not only at setup, just before its
		// pre-draw hook.
		if (this.filter != null) {
			this.filter.onOutputSizeChanged(this.width, this.height);
			this.filter.onDrawArraysPre();
		}
		// Draws vertexCount (4) vertices from the attributes bound above.
		LayerShader.drawArrays(vertexCount);

		if (this.filter != null) {
			this.filter.onDrawArraysAfter();
		}

		// Attributes, texture, program and framebuffer are all unbound afterwards, so later
		// drawing on this context starts from neutral state.
		GlUtil.disableVertexAttribArray(this.positionAttrib);
		GlUtil.disableVertexAttribArray(this.texCoordAttrib);

		GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtil.useProgram(0);
		FrameBufferUtil.unbind();
		return this.outputTextures[0];
	}

	/**
	 * Deletes the program first, then the framebuffer objects if setup ran, then lets the filter
	 * destroy itself if it allows. With the filter cleared and initialized false, a later
	 * renderTexture sets up again with a new default LanSongFilter.
	 */
	protected final void destroy() {
		if (this.programId != -1) {
			GlUtil.glDeleteProgram(this.programId);
			this.programId = -1;
		}
		if (this.initialized) {
			if (this.frameBuffers != null) {
				GlUtil.glDeleteFramebuffers(1, this.frameBuffers, 0);
				this.frameBuffers = null;
			}
			if (this.outputTextures != null) {
				GlUtil.deleteTextures(1, this.outputTextures);
				this.outputTextures = null;
			}
			if (this.renderBuffers != null) {
				GlUtil.glDeleteRenderbuffers(1, this.renderBuffers, 0);
				this.renderBuffers = null;
			}
			this.initialized = false;
		}
		if ((this.filter != null) && (this.filter.canDestroy())) {
			this.filter.onDestroy();
		}

		this.filter = null;
	}

	static {
		VERTICES = new float[] { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
		VERTEX_BUFFER = BufferUtil.createFloatBuffer(VERTICES);
	}
}
