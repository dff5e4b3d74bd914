/*
 * Renders an input texture through a mask-blend filter into an offscreen RGBA texture; the
 * filter's bitmap comes from an EffectConfig frame chosen by index. drawFrame sets up the shader
 * program and a framebuffer at the requested size on first use, and rebuilds them when that size
 * changes. It then draws a full-screen quad and returns the offscreen texture id. Without a
 * source, or with the filter disabled, the input texture id is returned untouched. destroy frees
 * the GL objects, hands the source back to FrameSourceCache and destroys the filter.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;

import java.nio.FloatBuffer;

/**
 * 通过遮罩混合滤镜, 把资源中的图片绘制到离屏纹理上.
 */
public final class IndexedLayerRenderer {
    /**
     * Full-screen quad in clip space, paired vertex by vertex with texture corners from 0 to 1.
     */
    private static final float VERTEX_COORDS[] =  {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private static final float TEXTURE_COORDS[] =  {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    private static final FloatBuffer VERTEX_BUFFER = BufferUtil.createFloatBuffer(VERTEX_COORDS);
    private static final FloatBuffer TEXTURE_BUFFER = BufferUtil.createFloatBuffer(TEXTURE_COORDS);
    private EffectConfig source;
    private LanSongMaskBlendFilter filter;
    private int height;
    private int width;
    private int programId = -1;
    /**
     * One framebuffer with its color texture and renderbuffer; drawFrame creates them together and
     * releaseFramebuffer frees them together.
     */
    private int[] framebuffers;
    private int[] textureIds;
    private int[] renderbuffers;
    private FloatBuffer textureCoordBuffer;
    private FloatBuffer vertexBuffer;
    private int positionAttrib;
    private int texCoordAttrib;
    private boolean initialized;

    private int coordsPerVertex = 2;
    /**
     * 2 floats × 4 bytes gives an 8-byte stride, and vertexCount is 8 / 2 = 4.
     */
    private int vertexStride = coordsPerVertex << 2;
    private int vertexCount = VERTEX_COORDS.length / coordsPerVertex;
    /**
     * Equals 8 and is used as the byte stride of the texture-coordinate attribute, i.e. two 4-byte
     * floats.
     */
    private int texCoordStride = TEXTURE_COORDS.length;

    public IndexedLayerRenderer() {
        filter = new LanSongMaskBlendFilter();
        initialized = false;
        this.textureCoordBuffer = TEXTURE_BUFFER;
        this.vertexBuffer= VERTEX_BUFFER;
    }

    /**
     * Does nothing before the first initialization. Clearing initialized makes the next drawFrame
     * rerun its whole setup block.
     */
    private void releaseFramebuffer() {
        if (!initialized) {
            return;
        }
        if (framebuffers != null) {
            GlUtil.glDeleteFramebuffers(1, framebuffers, 0);
            framebuffers = null;
        }
        if (textureIds != null) {
            GlUtil.deleteTextures(1, textureIds);
            textureIds = null;
        }
        if (renderbuffers != null) {
            GlUtil.glDeleteRenderbuffers(1, renderbuffers, 0);
            renderbuffers = null;
        }
        initialized = false;
    }

    /**
     * Returns the source's frame count, or 20 when no source is set.
     */
    public int getFrameCount() {
        if(source!=null){
            return source.getFrameCount();
        }else{
            return 20;
        }
    }
    /**
     * currentPosition selects the source bitmap to upload; width and height set the size of the
     * offscreen target.
     */
    protected  int drawFrame(int textureId, int width, int height, int currentPosition) {
        // A disabled filter passes the input through with no GL work.
        if (filter != null && filter.disableFilter) {
            return textureId;
        }
        
        // A size change frees the old framebuffer, so the setup block below allocates one at the
        // new size.
        if (this.height != height || this.width != width) {
            this.width = width;
            this.height = height;
            releaseFramebuffer();
        }
        
        if (!initialized) {
            
            if (!filter.disableFilter) {
                if (filter.canDestroy()) {
                    filter.onDestroy();
                }

                // A program is compiled only for a filter that is not yet initialized; an
                // initialized filter supplies its own program. usedRetain is called in both cases.
                if (filter.isInited() == false) {
                    programId = LayerShader.maskBlendProgram(); 
                    filter.init(programId);
                    filter.onOutputSizeChanged(this.width, this.height);                    
                }else{
                    programId = filter.getProgramId();
                }
                filter.usedRetain();
                positionAttrib = GlUtil.getAttribLocation(programId, "position");
                texCoordAttrib = GlUtil.getAttribLocation(programId, "inputTextureCoordinate");
            }
            int w= this.width;
            int h=this.height;
            
            if (framebuffers != null) {
                GlUtil.glDeleteFramebuffers(1, framebuffers, 0);
                framebuffers = null;
            }
            if (textureIds != null) {
                GlUtil.deleteTextures(1, textureIds);
                textureIds = null;
            }
            if (renderbuffers != null) {
                GlUtil.glDeleteRenderbuffers(1, renderbuffers, 0);
                renderbuffers = null;
            }
            framebuffers = new int[1];
            textureIds = new int[1];
            renderbuffers = new int[1];

            GlUtil.genFramebuffers(framebuffers, 0);
            GlUtil.genRenderbuffers(renderbuffers);
            GlUtil.genTextures(1, textureIds, 0);
            GlUtil.bindFramebuffer(framebuffers[0]);
            GlUtil.activeTexture(GLES20.GL_TEXTURE0);
            GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            // Passing null data reserves w×h RGBA storage with no contents.
            GlUtil.texImage2D(GLES20.GL_RGBA, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            FrameBufferUtil.setupFramebuffer(w, h, textureIds[0], renderbuffers[0]);
            initialized = true;
        }
        
        
        if(source!=null) {
            Bitmap bmp=source.getBitmap(currentPosition);  //根据当前位置, 获取需要显示的bitmap图片.
            if(bmp != null){
               filter.setBitmapOnGPU(bmp,false);
            }
            FrameBufferUtil.bind(framebuffers[0]);
            FrameBufferUtil.setViewport(this.width ,this.height);
            
            GlUtil.useProgram(programId);
            if(filter !=null){
                filter.runPendingOnDrawTasks();
            }
            
            GlUtil.activeTexture(GLES20.GL_TEXTURE0);
            // The caller's texture is bound to unit 0 as the draw's input.
            GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureId);
            
            GlUtil.enableVertexAttribArray(positionAttrib);
            GlUtil.glVertexAttribPointer(positionAttrib, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, VERTEX_BUFFER);
            
            GlUtil.enableVertexAttribArray(texCoordAttrib);
            GlUtil.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, texCoordStride, textureCoordBuffer);
            if(filter !=null){
                // The output size is passed to the filter on every draw, not only at setup.
                filter.onOutputSizeChanged(width, height);
                filter.onDrawArraysPre();
            }
          
            LayerShader.drawArrays(vertexCount);
            if(filter !=null){
                filter.onDrawArraysAfter();
            }
                
            GlUtil.disableVertexAttribArray(positionAttrib);
            GlUtil.disableVertexAttribArray(texCoordAttrib);
            
             
            GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
            GlUtil.useProgram(GLES20.GL_NONE);
            FrameBufferUtil.unbind();

            // From here on the result is the offscreen texture instead of the input.
            textureId = textureIds[0];
        }
        return textureId;
    }

    protected void setSource(EffectConfig src) {
        this.source = src;
    }
    
    /**
     * Frees the framebuffer and removes source from FrameSourceCache, which releases it once its
     * count allows. It then destroys the filter, so filter is null afterwards.
     */
    protected void destroy() {
        if (programId == -1) {
            GlUtil.glDeleteProgram(programId);
            programId = -1;
        }
        releaseFramebuffer();
        FrameSourceCache.getInstance().removeSource(source);;
        if(filter!=null && filter.canDestroy()){
            filter.onDestroy();
        }           
        filter =null;
    }
}
