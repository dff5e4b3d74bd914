/*
 * Shows a video as a layer by taking decoded RGBA frames from a VideoFrameCache and uploading them
 * to an OpenGL texture, paced by the pad's clock. The constructor reads the video's size, duration
 * and frame rate, starts the cache and allocates the pixel buffer. setupLayer builds the renderer
 * and signals frameLock, which waitForSetup waits on. For each new pad time, hasFrame lets
 * updateFrame run: it reads the next cached frame if none is pending, decides from elapsed times
 * whether to show it, and fills the texture that drawToPad draws. At the end of the frames,
 * endMode chooses to loop, hide the layer or stop.
 */
package com.lansosdk.box;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.View;

import java.nio.ByteBuffer;

public class MVCacheLayer extends Layer {



    private final QuadVertexBuffers quad;
    private final Object frameLock = new Object();


    private LayerRenderer filter;
    private int textureId = -1;
    private float[] mvpMatrix = new float[16];
    

    private ByteBuffer pixelBuffer = null;

    /**
     * Set and signalled under frameLock by setupLayer; volatile so waitForSetup sees the write.
     */
    private volatile boolean frameReady = false;
    /**
     * Media time, in microseconds, of the frame last shown; the base for the next frame's wait.
     */
    private long playbackPosition=0;


    private MVLayerENDMode endMode=MVLayerENDMode.LOOP;
    /**
     * Expected microseconds between frames, 1,000,000 / frame rate: 25 fps gives 40,000.
     */
    private long frameInterval=0;
    /**
     * Presentation time of the frame held in pixelBuffer and not yet uploaded; -1 means
     * updateFrame must read a new one.
     */
    private long nextFrameTime=-1;
    protected AudioFileSource videoSource;

    private boolean ended=false;
    private boolean unusedFlag=false;
    /**
     * Pad time of the last upload; -1 until the first frame, which is shown at once.
     */
    private long lastSyncTime=-1;
    

    private boolean stopped=false;
    private int frameIndex=0;
    private long duration;
    private VideoFrameCache frameCache;



    public MVCacheLayer(String mvVideoPath,String mvCacheFolder, int width, int height, DrawPadUpdateMode updateMode) {
        super(width,height,null,updateMode);
        quad=new QuadVertexBuffers(GLConstants.DEFAULT_QUAD);
        layerRenderer=new LayerTransform2(quad);


        videoSource=new AudioFileSource(mvVideoPath);
        if(videoSource.prepare()){
            layerWidth=videoSource.vWidth;
            layerHeight=videoSource.vHeight;
            // Seconds to microseconds: 4.5 becomes 4,500,000.
            duration=(long)(videoSource.vDuration*1E06F);

            frameInterval= (long) (1E06F/videoSource.vFrameRate);

            frameCache =new VideoFrameCache(mvVideoPath,mvCacheFolder,videoSource.getWidth(),videoSource.getHeight());
            frameCache.startCaching();
            // Multiplication binds before the shift, so this is width × height × 4 RGBA bytes: 640
            // × 360 gives 921,600.
            pixelBuffer=ByteBuffer.allocate(layerWidth*layerHeight<<2);
        }else{
            // With a failed prepare, frameCache and pixelBuffer stay null.
            LSOLog.e("source video videoPath  is error. please check video infomation!! file info:"+videoSource.toString());
        }
    }



    @Override
    protected final int setupLayer() {
        super.setupLayer();

        if(layerWidth>0&&layerHeight>0){
            filter = new LayerRenderer();
            layerRenderer.setDefaultColor();
            // Coordinates run from 0 to padWidth and 0 to padHeight in pixels; translating by half
            // the pad size then centres the layer.
            Matrix.orthoM(mvpMatrix, 0, 0, padWidth, 0, padHeight, -1, 1);
            layerRenderer.setScale(layerWidth, layerHeight);
            layerRenderer.setTranslation(padWidth/2,padHeight/2);
            filter.setTextureSize(layerWidth, layerHeight);
        }
        afterSetup();

        setLayerSize(layerWidth, layerHeight);

        // Signalled even when the size is unknown, so waitForSetup does not wait out its timeout.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();
        }
        return 0;
    }

    @Override
    protected final  void releaseTexture() {
        deleteTexture(textureId);
        super.releaseTexture();
    }

    @Override
    protected final  void drawToPad() {
        // textureId is set only after updateFrame has uploaded a first frame.
        if(isVisible() && !isStopped()&& textureId!=-1){
            layerRenderer.drawWithMatrix(filter, mvpMatrix, getOutputTexture());
        }else{
            LSOLog.e("mv layer  draw error. id:"+textureId);
        }
    }

    @Override
    protected final void releaseLayer() {
        super.releaseLayer();
        if (filter != null) {
            filter.release();
            filter = null;
        }
        if(frameCache !=null){
            frameCache.release();
            frameCache=null;
        }
    }

    @Override
    protected final boolean waitForSetup() {
        synchronized (frameLock) {
            // True if setupLayer has signalled, before or within the 500 ms wait.
            try {
                // A single timed wait rather than a loop: after a wakeup or a timeout, the current
                // frameReady is returned as is.
                if (!frameReady) frameLock.wait(500);
            } catch (Exception e) {
                LSOLog.e("mvlayer  init timeout...");
            }
        }
        return frameReady;
    }

    @Override
    protected final void updateTexture() {
        super.updateTexture();
    }

    @Override
    protected final void stopLayer() {
        synchronized(this){
            stopped=true;
        }
    }

    @Override
    protected final boolean isStopped() {
        return stopped;
    }

    @Override
    public void setAlphaPercent(float a) {
        if(filter !=null){
            // Each channel value is clamped to 0..1; before setupLayer creates the filter, the
            // call has no effect.
            if(a>1.0f)
                a=1.0f;
            if(a<0)
                a=0;
            filter.setAlpha(a);
        }
    }

    @Override
    public void setBluePercent(float b) {
        if(filter !=null){
            if(b>1.0f)
                b=1.0f;
            if(b<0)
                b=0;
            filter.setBlue(b);
        }
    }

    public void setEndMode(MVLayerENDMode m) {
        synchronized(this){
            endMode=m;
            // Clearing ended lets a layer that stopped at its end resume updating.
            ended = false;
        }
    }

    @Override
    public void setGreenPercent(float g) {
        if(filter !=null){
            if(g>1.0f)
                g=1.0f;
            if(g<0)
                g=0;
            filter.setGreen(g);
        }
    }

    public void setLooping(boolean loop) {
        if(loop){
            synchronized(this){
                endMode=MVLayerENDMode.LOOP;
                ended = false;
            }
        }else{
            synchronized(this){
                endMode=MVLayerENDMode.INVISIBLE;
                ended = false;
            }
        }
    }

    @Override
    public void setRGBAPercent(float value) {
        if(filter !=null){
            if(value>1.0f)
                value=1.0f;
            if(value<0)
                value=0;
            filter.setRed(value);
            filter.setGreen(value);
            filter.setBlue(value);
            filter.setAlpha(value);
        }
    }

    @Override
    public void setRedPercent(float r) {
        if(filter !=null){
            if(r>1.0f)
                r=1.0f;
            if(r<0)
                r=0;
            filter.setRed(r);
        }
    }

    @Override
    public void setScale(float v) {
        if(layerRenderer!=null){
            // Scale applies to the source size, not to the current size: 0.5 on 640 × 360 gives
            // 320 × 180.
            float tmp_w= layerWidth *v;
            float tmp_h= layerHeight *v;
            layerRenderer.setScale(tmp_w,tmp_h);
        }
    }

    @Override
    public void setVisibleCircle(float smoothSizePercent, PointF circlePoint) {
        if(filter !=null){
            filter.setCircle(smoothSizePercent,circlePoint);
        }
    }

    @Override
    public void setVisibleCircleBorder(float hPadding, float percent, float R, float G, float B) {
        if(filter !=null){
            filter.setBlurParams (hPadding, percent, R, G ,B);
        }
    }

    @Override
    public void setVisibleRect(float left, float top, float right, float bottom) {
        if(filter !=null){
            filter.setRect(left,right,top,bottom);
        }
    }

    @Override
    public void setVisibleRectBorder(float spreadWidth, float alpha, float R, float G, float B) {
        if(filter !=null){
            filter.setBlur(spreadWidth,alpha,R,G,B);
        }
    }




    private long updatedTimeUs = -1;

    /** True once for each new time of the pad's clock, by which updateFrame paces the frames. */
    @Override
    protected boolean hasFrame() {
        // Once ended, the layer reports no frames until setEndMode or setLooping clears the flag.
        if (ended || updatedTimeUs == currentTimeUs) {
            return false;
        }
        updatedTimeUs = currentTimeUs;
        return true;
    }

    protected final void updateFrame(){
         if(ended)
             return;

         if(isVisible()){
            // A new frame is read only after the last one was uploaded; a frame still waiting for
            // its time is kept.
            if(nextFrameTime==-1){
                if(frameCache !=null){
                    if(frameCache.isEndOfFrames(frameIndex)){
                        if(endMode ==MVLayerENDMode.LOOP){
                            onLoopRestart();
                            // Restarting at frame 0: the post-increment below reads index 0 and
                            // leaves frameIndex at 1.
                            frameIndex=0;
                            nextFrameTime=frameCache.getFrameTimeUs();
                            frameCache.readFrame(frameIndex++,pixelBuffer.array());
                        }else if(endMode == MVLayerENDMode.INVISIBLE){
                            // Hidden layers skip this whole block, so nothing more is read until
                            // the layer is made visible again.
                            setVisibility(View.INVISIBLE);
                        }else{
                            // Any other mode sets ended, which also stops hasFrame from returning
                            // true.
                            ended=true;
                        }
                    }else{
                        nextFrameTime=frameCache.getFrameTimeUs();
                        frameCache.readFrame(frameIndex++, pixelBuffer.array());
                    }
                }
            }

            if(nextFrameTime>=0){
                long presentationTimeUs=nextFrameTime;
                boolean doRender = false;
                if (lastSyncTime == -1) {
                    lastSyncTime= currentTimeUs;
                    doRender = true;
                } else {
                    // The wait for this frame is its time minus the last shown position, then
                    // limited: negative becomes 0, over 10 s becomes 5 s, and over one interval
                    // plus 5 ms becomes one interval.
                    long elapsed = presentationTimeUs - playbackPosition;
                    if (elapsed < 0) {
                        elapsed = 0;
                    } else if (elapsed != 0) {
                        if (elapsed > 10000000L) { // 10s
                            elapsed = 5000000L;
                        } else if (elapsed > frameInterval + 5000L) { // 5ms
                            elapsed = frameInterval;
                        }
                    }

                    long delta = currentTimeUs - lastSyncTime;
                    // Shown when the pad has moved past the wait or is within 1 ms of it. Example:
                    // a 40,000 µs interval and a frame at 80,000 after one shown at 40,000 give a
                    // 40,000 wait. A pad step of 33,333 keeps waiting; the next step, at 66,666,
                    // shows the frame and moves playbackPosition to 80,000.
                    if (delta > elapsed || Math.abs(elapsed - delta) < 1000L) { // 1
                        // ms
                        doRender = true;
                        lastSyncTime= currentTimeUs;
                        playbackPosition += elapsed;
                    }
                }

                if (doRender) {
                    int[] textures = new int[1];
                    // The first upload allocates the texture with texImage2D; later frames reuse
                    // it through texSubImage2D.
                    if (textureId == -1) {
                        GlUtil.genTextures(1, textures, 0);
                        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                        GlUtil.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                        GlUtil.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                        GlUtil.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                        GlUtil.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                        GlUtil.texImage2D(GLES20.GL_RGBA, layerWidth, layerHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                    } else {
                        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureId);
                        GlUtil.texSubImage2D(layerWidth, layerHeight, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                        textures[0] = textureId;
                    }
                    textureId=textures[0];
                    setOutputTexture(textureId);
                    // Marks the frame as used, so the next call reads a new one.
                    nextFrameTime=-1;
                }
            }
        }
    }

}
