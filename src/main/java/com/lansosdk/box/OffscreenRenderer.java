/*
 * Draws a texture as a quad into its own framebuffer and returns that framebuffer's texture,
 * turning a source of one size into a texture of the destination size. The constructor sets a
 * pixel-space orthographic projection over the destination, centres the quad and sizes it to the
 * source. applyScale may resize the quad before drawTexture, and every call needs a current GL
 * context.
 */
package com.lansosdk.box;

import android.opengl.Matrix;

/**
 * 运行前,必须保证有正确的OPENGL环境.
 * 
 * 给出一个纹理ID,得到一个新的纹理ID
 *
 */
final public class OffscreenRenderer {
	private float[] mvpMatrix = new float[16];
	private LayerTransform2 rect = null;
	private TintBorderProgram shader =null;
	private FrameBuffer outputTarget = null;
	
	private int srcWidth, srcHeight;
	private int dstWidth, dstHeight;
	public OffscreenRenderer(int isrcWidth, int isrcHeight,int idstWidth,int idstHeight) {
		
		srcWidth = isrcWidth;
		srcHeight = isrcHeight;
		
		dstWidth = idstWidth;
		dstHeight = idstHeight;
		
		// Maps 0..dstWidth and 0..dstHeight straight to the viewport, so positions and scales
		// below are in destination pixels.
		Matrix.orthoM(mvpMatrix, 0, 0, dstWidth, 0, dstHeight, -1, 1);

		rect = new LayerTransform2(new QuadVertexBuffers(GLConstants.SPRITE));
		shader = new TintBorderProgram();
		shader.init();
		
		// The centre of a 720x1280 destination is (360, 640).
		rect.setTranslation(dstWidth/2f,dstHeight/2f);
		rect.setScale(srcWidth,srcHeight);
		outputTarget = new FrameBuffer(dstWidth, dstHeight); // 输出大小
		
	}
	
	/**
	 * Renders into the offscreen target, then rebinds framebuffer 0. delFlag deletes the input
	 * texture; the returned id is the target's texture.
	 */
	protected final  int drawTexture(int textureId, boolean delFlag) {
		outputTarget.bind();
		rect.drawTexture(shader, mvpMatrix, textureId);
		GlUtil.bindFramebuffer(0);
		
		if(delFlag){
			GlUtil.deleteTextures(1, new int[] {textureId});
		}
		//解绑
		return outputTarget.getTextureId();
	}
	
	/**
	 * 用于快速回收内存.
	 */
	public final void releaseBuffer(){
		if(outputTarget!=null){
			outputTarget.freeBuffer();
		}
	}
	
	/**
	 * Sizes the quad: ByteArrayUtils results for video-scale and crop-fill, the whole destination
	 * for FILL_COMPOSITION, and the source size for anything else, ORIGINAL included.
	 */
	public final void applyScale(LSOScaleType scaleType ) {
		Point fitPoint;//缩放到合适的尺寸.
		if(scaleType ==LSOScaleType.VIDEO_SCALE_TYPE){
			fitPoint = ByteArrayUtils.getVideoScaleSize(srcWidth,srcHeight,dstWidth,dstHeight);
		}else if(scaleType==LSOScaleType.CROP_FILL_COMPOSITION){
			fitPoint = ByteArrayUtils.getCropFillSize(srcWidth,srcHeight,dstWidth,dstHeight);
		}else if(scaleType==LSOScaleType.FILL_COMPOSITION){
			fitPoint = new Point(dstWidth,dstHeight);
		}else{
			fitPoint =new Point(srcWidth,srcHeight);
		}
		
		rect.setScale(fitPoint.x, fitPoint.y);
	}
	
	public final void release() {
		if (outputTarget != null) {
			outputTarget.release();
			outputTarget = null;
		}
		if (shader != null) {
			shader.release();
			shader=null;
		}
	}

}
