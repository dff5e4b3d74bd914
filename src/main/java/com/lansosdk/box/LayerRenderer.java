/*
 * Draws one textured quad with a program from LayerShader, sending it per-channel tint values, an
 * optional rectangle or circle region, and a set of border values as uniforms. The setters and
 * draw share state under the object lock. Setters store values and draw uploads them before it
 * binds the texture and vertex data. A uniform found missing at construction keeps a handle of -1,
 * and its setter or upload is then skipped. Rectangle and circle modes exclude each other, because
 * enabling one clears the other's flag. Border values are uploaded only after a setter has marked
 * them dirty.
 */
package com.lansosdk.box;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public final class LayerRenderer implements TextureProgram {
	private int programHandle;

	private int positionHandle;

	private int texCoordHandle;

	private int projectionMatrixHandle;

	private int textureMatrixHandle;

	private int texMatrix2Handle;

	/**
	 * Fixed to GL_TEXTURE_2D by the constructor; draw uses it both to bind the input texture and
	 * to unbind it afterwards.
	 */
	private int textureTarget;

	/**
	 * Set by setTextureSize; aspect and blurSizeY are derived from them only when both are
	 * positive.
	 */
	private int texWidth;
	private int texHeight;

	private PointF center;
	/**
	 * aspect is height divided by width and is sent as uAspect; a 1080x1920 texture gives 1920 /
	 * 1080 = 1.7778. circleRadius is sent as uRadius.
	 */
	private float circleRadius, aspect;
	private int circleCenterHandle = -1;
	private int circleRadiusHandle = -1;
	private int circleScaleHandle = -1;

	private float rectX0, rectX1, rectY0, rectY1;// rect坐标.
	/*
	 * 可以认为是boolean类型,,只是用float型便传递处理.
	 */
	private float rectEnabled, circleEnabled;

	private int rectLeftHandle = -1;
	private int rectTopHandle = -1;
	private int rectRightHandle = -1;
	private int rectBottomHandle = -1;
	private int rectEnabledHandle = -1;
	private int circleEnabledHandle = -1;

	

	/**
	 * blurSize goes to uBorderX and blurSizeY to uBorderY; blurSizeY is blurSize scaled by width /
	 * height.
	 */
	private float blurSize;
	private float blurSizeY;

	/**
	 * Sent as uCircleBorder; only setBlurParams changes it.
	 */
	private float blurWeight;

	/**
	 * Sent in order as uBorderAlpha, uBorderRed, uBorderGreen and uBorderBlue.
	 */
	private float coef1;
	private float coef2;
	private float coef3;
	private float coef4;
	/**
	 * Uniform handles for the border values; draw uploads the whole group only when
	 * blurAspectHandle and maskRegionHandle are both found.
	 */
	private int blurSizeHandle=-1;
	private int blurOffsetHandle =-1;
	private int blurAspectHandle=-1;
	private int maskRegionHandle =-1;
	private int maskOffsetXHandle =-1;
	private int maskOffsetYHandle =-1;
	private int maskScaleHandle =-1;

	/**
	 * Channel multipliers, 1.0 by default; the setters accept only values in [0, 1].
	 */
	private float alphaValue;
	private float redValue;
	private float greenValue;
	private float blueValue;
	
	private int alphaHandle;// 主要衔接shader的handle;
	private int redHandle; // 主要衔接redhandle;
	private int greenHandle;
	private int blueHandle;
	
	/**
	 * Set by setBlur and setBlurParams and cleared by draw after the upload. It starts false, so
	 * the border uniforms keep their shader defaults until a setter runs.
	 */
	private boolean dirty;


	public LayerRenderer() {

		alphaHandle=-1;
		alphaValue=1.0f;
		redHandle=-1;
		redValue=1.0f;
		greenHandle=-1;
		greenValue=1.0f;
		blueHandle=-1;
		blueValue=1.0f;

		center = new PointF(0.5f, 0.5f);
		circleRadius = 0.2f;
		aspect = 1.0f;
		circleCenterHandle = -1;
		circleRadiusHandle = -1;
		circleScaleHandle = -1;
		rectLeftHandle = -1;
		rectTopHandle = -1;
		rectRightHandle = -1;
		rectBottomHandle = -1;
		rectEnabledHandle = -1;
		circleEnabledHandle = -1;

		rectX0 = 0.25f;
		rectX1 = 0.75f;
		rectY0 = 0.25f;
		rectY1 = 0.75f;
		rectEnabled = 0.0f;
		circleEnabled = 0.0f;

		textureTarget = GLES20.GL_TEXTURE_2D;

		this.blurSize = 0.02f;
		this.blurSizeY = 0.01f;

		this.blurWeight = 0.01f;

		this.coef1 = 1.0f;
		this.coef2 = 0.0f;
		this.coef3 = 0.0f;
		this.coef4 = 1.0f;
		this.dirty = false;

		// A result of 0 means no program: only an error is logged, and the handles preset to -1
		// above stay -1, so draw skips the uniform writes guarded by them.
		programHandle = LayerShader.createProgramHandler(0);
		if (programHandle == 0) {
			LSOLog.e("Unable to get value1 or value2");
		} else {

			positionHandle = GlUtil.getAttribLocation(programHandle, "aPosition");
			texCoordHandle = GlUtil.getAttribLocation(programHandle, "aTextureCoord");
			projectionMatrixHandle = GlUtil.glGetUniformLocation(programHandle, "uMVPMatrix");
			textureMatrixHandle = GlUtil.glGetUniformLocation(programHandle, "uTexMatrix");
			texMatrix2Handle = GlUtil.glGetUniformLocation(programHandle, "uTexMatrix2");
			alphaHandle = GlUtil.glGetUniformLocation(programHandle, "uAlpha");
			// A negative location means the uniform is absent; it is normalised to -1 because
			// every guard in this class compares with -1 exactly.
			if (alphaHandle < 0) {
				alphaHandle = -1;
			}
			redHandle = GlUtil.glGetUniformLocation(programHandle, "uRed");
			if (redHandle < 0) {
				redHandle = -1;
			}
			
			greenHandle = GlUtil.glGetUniformLocation(programHandle, "uGreen");
			if (greenHandle < 0) {
				greenHandle = -1;
			}
			
			blueHandle = GlUtil.glGetUniformLocation(programHandle, "uBlue");
			if (blueHandle < 0) {
				blueHandle = -1;
			}
			
			circleCenterHandle = GlUtil.glGetUniformLocation(programHandle, "uCenter");
			circleRadiusHandle = GlUtil.glGetUniformLocation(programHandle, "uRadius");
			circleScaleHandle = GlUtil.glGetUniformLocation(programHandle, "uAspect");
			rectLeftHandle = GlUtil.glGetUniformLocation(programHandle, "uLeft");
			rectTopHandle = GlUtil.glGetUniformLocation(programHandle, "uTop");
			rectRightHandle = GlUtil.glGetUniformLocation(programHandle, "uRight");
			rectBottomHandle = GlUtil.glGetUniformLocation(programHandle, "uBottom");
			rectEnabledHandle = GlUtil.glGetUniformLocation(programHandle, "uRectOn");
			circleEnabledHandle = GlUtil.glGetUniformLocation(programHandle, "uCircleOn");
			blurSizeHandle=GlUtil.glGetUniformLocation(programHandle, "uBorderX");
			blurOffsetHandle=GlUtil.glGetUniformLocation(programHandle, "uBorderY");
			blurAspectHandle=GlUtil.glGetUniformLocation(programHandle, "uCircleBorder");
			maskRegionHandle =GlUtil.glGetUniformLocation(programHandle, "uBorderAlpha");
			maskOffsetXHandle =GlUtil.glGetUniformLocation(programHandle, "uBorderRed");
			maskOffsetYHandle =GlUtil.glGetUniformLocation(programHandle, "uBorderGreen");
			maskScaleHandle =GlUtil.glGetUniformLocation(programHandle, "uBorderBlue");
		}
	}

	/**
	 * Deletes the GL program, so it must run on the thread whose GL context created it; the
	 * uniform handles are left as they are.
	 */
	public final void release() {
		
		GlUtil.glDeleteProgram(programHandle);
		programHandle = -1;
	}

	
	/**
	 * Writes one value into all four channels, so it overrides any earlier setRed, setGreen or
	 * setBlue. A value outside [0, 1] is logged and ignored, and nothing happens if uAlpha is
	 * missing.
	 */
	public final void setAlpha(float percent){
		if(alphaHandle == -1) {
			return;
		}
		else
		{
			synchronized (this) {
				if(percent >= 0.0F && percent <= 1.0F)
				{
					this.alphaValue=percent;
					this.redValue=percent;
					this.greenValue=percent;
					this.blueValue=percent;
				}else
				{
					LSOLog.w("percent is INVALID VALUE, not work.!!!!");
				}
			}
		}
	}
	
	/**
	 * Changes only the red multiplier; ignored when uRed is missing or the value is outside [0,
	 * 1].
	 */
	public final void setRed(float percent){
		if(redHandle == -1) {
			return;
		}
		else
		{
			synchronized (this) {
				if(percent >= 0.0F && percent <= 1.0F){
					redValue=percent;
				}else
				{
					LSOLog.w("percent is INVALID VALUE, not work.!!!!");
				}
			}
		}
	}
	
	public final void setGreen(float percent){
		if(greenHandle == -1) {
			return;
		}
		else
		{
			synchronized (this) {
				if(percent >= 0.0F && percent <= 1.0F)
				{
					greenValue=percent;
				}else
				{
					LSOLog.w("percent is INVALID VALUE, not work.!!!!");
				}
			}
		}
	}
	
	public final void setBlue(float percent){
		if(blueHandle == -1) {
			return;
		}
		else
		{
			synchronized (this) {
				if(percent >= 0.0F && percent <= 1.0F)
				{
					blueValue=percent;
				}else
				{
					LSOLog.w("percent is INVALID VALUE, not work.!!!!");
				}
			}
		}
	}
	
	/**
	 * Parameters are ordered left, right, top, bottom, and the call needs r >= l and b >= t; the
	 * defaults are 0.25, 0.75, 0.25, 0.75. Only the left and bottom handles are checked. On a
	 * missing handle or an inverted rectangle, both region modes are switched off.
	 */
	protected final void setRect(float l, float r, float t, float b) {
		if ((this.rectLeftHandle == -1) || (this.rectBottomHandle == -1))
		{
			this.rectEnabled = 0.0F;
			this.circleEnabled = 0.0F;
			LSOLog.e("set rect image error!");
		}
		else
		{
			if ((r < l) || (b < t))
			{
				this.rectEnabled = 0.0F;
				this.circleEnabled = 0.0F;
				LSOLog.e("set rect image error!");
			}
			else
			{
				synchronized (this) {
					this.rectX0 = l;
					this.rectX1 = r;
					this.rectY0 = t;
					this.rectY1 = b;

					this.rectEnabled = 1.0F;
					this.circleEnabled = 0.0F;
				}
			}
		}
	}

	/**
	 * Rejects a negative radius, a null centre or a centre with x or y at or below 0, and then
	 * leaves both modes as they were. The centre is copied, so the caller may reuse its PointF
	 * afterwards.
	 */
	protected final void setCircle(float r, PointF cen) {
		if ((this.circleCenterHandle == -1) || (r < 0.0F) || (cen == null) || (cen.x <= 0.0F) || (cen.y <= 0.0F)) {
			LSOLog.e("set circle image error!");
		}else
		{
			synchronized (this) {
				this.center = new PointF(cen.x, cen.y);
				this.circleRadius = r;

				this.circleEnabled = 1.0F;
				this.rectEnabled = 0.0F;
			}
		}
	}


	/**
	 * The sizes are stored even when they are not positive, but aspect and blurSizeY are then left
	 * at their previous values.
	 */
	protected final void setTextureSize(int textureWidth, int textureHeight) {
		this.texWidth = textureWidth;
		this.texHeight = textureHeight;
		if ((this.texHeight <= 0) || (this.texWidth <= 0)) {
			return;
		}

		this.aspect = ((float) this.texHeight / this.texWidth);

		// Example: blurSize 0.02 on a 1920x1080 texture gives 0.02 * 1920 / 1080 = 0.0356.
		this.blurSizeY = (this.blurSize * ((float) this.texWidth / this.texHeight));
	}

	/**
	 * useProgram must come first, because every uniform call applies to the current program. Tint
	 * values, region values and dirty border values are uploaded in that order, then the texture,
	 * matrices and attributes are set up, the quad is drawn, and the state is reset.
	 */
	public final void draw(float[] projectionMatrix, FloatBuffer vertexBuffer, int vertexCount, int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride) {
		GlUtil.useProgram(this.programHandle);

		if(this.alphaHandle !=-1){
			
			synchronized(this){
				GlUtil.uniform1f(this.alphaHandle, this.alphaValue);
			}
			
		}
		
		if(this.redHandle !=-1){
			
			synchronized(this){
				GlUtil.uniform1f(this.redHandle, this.redValue);
			}
		}
		if(this.greenHandle !=-1){
			
			synchronized(this){
				GlUtil.uniform1f(this.greenHandle, this.greenValue);
			}
		}
		if(this.blueHandle !=-1){
			
			synchronized(this){
				GlUtil.uniform1f(this.blueHandle, this.blueValue);
			}
		}
		
		
		// All region uniforms are sent together on every frame whenever the centre and radius
		// exist, and the two enable flags tell the shader which region applies.
		if ((this.circleCenterHandle != -1) && (this.circleRadiusHandle != -1)) {
			synchronized (this) {
				float[] cenV = { this.center.x, this.center.y };

				GlUtil.uniform2fv(this.circleCenterHandle, cenV);
				
				GlUtil.uniform1f(this.circleRadiusHandle, this.circleRadius);
				
				GlUtil.uniform1f(this.circleScaleHandle, this.aspect);

				GlUtil.uniform1f(this.rectLeftHandle, this.rectX0);
				
				GlUtil.uniform1f(this.rectTopHandle, this.rectY0);
				
				GlUtil.uniform1f(this.rectRightHandle, this.rectX1);
				GlUtil.uniform1f(this.rectBottomHandle, this.rectY1);

				GlUtil.uniform1f(this.rectEnabledHandle, this.rectEnabled);
				
				GlUtil.uniform1f(this.circleEnabledHandle, this.circleEnabled);
			}

		}

		// dirty is cleared even when the border handles are missing, so those values are not sent
		// again on later frames.
		synchronized (this) {
			if (this.dirty) {
				if ((this.blurAspectHandle != -1) && (this.maskRegionHandle != -1)) {
					GlUtil.uniform1f(this.blurAspectHandle, this.blurWeight);
					
					GlUtil.uniform1f(this.blurSizeHandle, this.blurSize);
					
					GlUtil.uniform1f(this.blurOffsetHandle, this.blurSizeY);
					
					GlUtil.uniform1f(this.maskRegionHandle, this.coef1);
					
					GlUtil.uniform1f(this.maskOffsetXHandle, this.coef2);
					
					GlUtil.uniform1f(this.maskOffsetYHandle, this.coef3);
					
					GlUtil.uniform1f(this.maskScaleHandle, this.coef4);
				}

				this.dirty = false;
			}
		}

		// No sampler uniform is set here. GL samplers default to unit 0, which is the unit the
		// input texture is bound to.
		GlUtil.activeTexture(GLES20.GL_TEXTURE0);
		
		GlUtil.bindTexture(this.textureTarget, textureId);
		
		GlUtil.uniformMatrix4fv(this.projectionMatrixHandle, projectionMatrix);
		
		GlUtil.uniformMatrix4fv(this.textureMatrixHandle, texMatrix);

		GlUtil.enableVertexAttribArray(this.positionHandle);
		
		GlUtil.glVertexAttribPointer(this.positionHandle, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);

		GlUtil.enableVertexAttribArray(this.texCoordHandle);
		
		// Texture coordinates are read as two floats per vertex, with the stride the caller
		// passes.
		GlUtil.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);

		LayerShader.drawArrays(vertexCount);

		// Attributes, texture and program are reset so that the next pass starts from unbound
		// state.
		GlUtil.disableVertexAttribArray(this.positionHandle);
		
		GlUtil.disableVertexAttribArray(this.texCoordHandle);
		GlUtil.bindTexture(this.textureTarget, 0);
		GlUtil.useProgram(0);
	}

	/**
	 * blurSizeY is recalculated only when the texture size is already known; otherwise
	 * setTextureSize derives it later from this blurSize.
	 */
	protected final void setBlur(float sizeX, float alpha, float red, float green, float blue) {
		synchronized (this) {
			this.blurSize = sizeX;
			if ((this.texWidth > 0) && (this.texHeight > 0)) {
				this.blurSizeY = (this.blurSize * ((float) this.texWidth / this.texHeight));
			}
			this.coef1 = alpha;
			this.coef2 = red;
			this.coef3 = green;
			this.coef4 = blue;

			this.dirty = true;
		}
	}
	
	
	/**
	 * Changes the weight and the four colour coefficients but keeps blurSize and blurSizeY; it
	 * also marks the values dirty.
	 */
	protected final void setBlurParams(float weight, float alpha, float red, float green, float blue) {
		synchronized (this) {
		
			this.blurWeight = weight;
			this.coef1 = alpha;
			this.coef2 = red;
			this.coef3 = green;
			this.coef4 = blue;
			this.dirty = true;
		}
	}
}
