/*
 * Plays a video file onto a drawing pad as a layer. setupLayer creates a texture, wraps it in a
 * SurfaceTexture, starts a VideoDecoder that renders onto it, fits the video inside the pad and
 * then signals ready, which waitForSetup blocks on. onFrameAvailable marks each frame as it
 * arrives; the render side waits in waitForFrame, latches the image with updateFrame or
 * updateTexture, draws it into a pad-sized FrameBuffer and then onto the pad through an
 * orthographic projection. releaseLayer frees the decoder, texture, frame buffer and
 * SurfaceTexture, and clears ready.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.view.Surface;

/**
 * 用视频MP4文件生成的Layer.
 */
public final class SurfaceVideoLayer extends Layer implements SurfaceTexture.OnFrameAvailableListener {

    private Object frameLock = new Object();

    private final QuadVertexBuffers quad = new QuadVertexBuffers(GLConstants.SPRITE);
    private SurfaceTexture surfaceTexture;
    private int[] textureIds = new int[1];
    private float[] texMatrix;
    private float[] projMatrix = new float[16];

    /**
     * Written by setupLayer under frameLock and read by waitForSetup; being volatile, the read
     * after the wait sees the latest value.
     */
    private volatile boolean ready = false;

    private String filePath = null;

    private VideoDecoder decoder = null;
    /**
     * Stays true until the first onFrameAvailable, so both draw steps do nothing before a decoded
     * frame exists.
     */
    private boolean skipFrame = true;

    /**
     * Set by onFrameAvailable and cleared by updateTexture; isFrameUpdated reports it unless the
     * layer is invisible or in AUTO_FLUSH mode.
     */
    private boolean newFrame = false;

    private PtsAdjuster timer = new PtsAdjuster();

    private FrameBuffer frameBuffer = null;

    private TextureDrawer drawer = null;
    private DrawCallback drawerCallback = null;

    private BoxMediaInfo mediaInfo = null;
    private boolean finished = false;

    private long presentationTime = 0;

    private long durationMs = 0;

    private long lastTime = 0;
    private boolean initialized = false;

    private Object waitLock = new Object();
    /**
     * Guarded by waitLock: onFrameAvailable sets it and wakes waitForFrame, and updateFrame clears
     * it before latching the image.
     */
    private boolean frameArrived = false;

    private boolean released = false;

    private onVideoLayerProgressListener progressListener = null;


    private int videoWidth;
    private int videoHeight;

    /**
     * @param resPath             视频的路径
     * @param videoWidth                        生成Layer视频的宽
     * @param videoHeight                       生成Layer视频的高
     * @param padWidth                     画板的宽
     * @param padHeight                     画板的高
     */
    public SurfaceVideoLayer(String resPath, int videoWidth, int videoHeight, int padWidth,
                             int padHeight, DrawPadUpdateMode mode) {
        super(padWidth,padHeight,null,mode);
        filePath = resPath;
        this.videoWidth=videoWidth;
        this.videoHeight=videoHeight;
        layerWidth=videoWidth;  //传递给layer的宽高;
        layerHeight=videoHeight;
        layerRenderer = new LayerTransform2(quad);
    }

    @Override
    protected final void drawLayer(Layer src, long presentationTimeUs) {
    }

    /**
     * Copies the decoder's end flag into finished, which stops both draw steps and hasFrame; it is
     * false while there is no decoder.
     */
    protected final boolean isFinished() {
        if (decoder != null) {
            finished = decoder.isEnd();
            return finished;
        }
        return false;
    }

    @Override
    protected final int setupLayer() {
        super.setupLayer();
        drawer = new TextureDrawer();
        texMatrix = new float[16];
        textureIds[0] = TextureHelper.createTexture();

        surfaceTexture = new SurfaceTexture(textureIds[0]);
        surfaceTexture.setOnFrameAvailableListener(this);

        // A file that BoxMediaInfo cannot prepare gets no decoder, so the layer receives no
        // frames.
        if (filePath != null) {
            mediaInfo = new BoxMediaInfo(filePath);
            if (mediaInfo.prepare()) {
                decoder = new VideoDecoder(new Surface(surfaceTexture), filePath);
                if (decoder.prepare()) {
                    decoder.start();
                } else {
                    LSOLog.e("Video error,may be not support this format!");
                }
            }
        }

        int vs_width = padWidth, vs_height = padHeight;
        // The fit runs on the first setup only; a later setup keeps the scale but still builds a
        // new frame buffer.
        if (!initialized) {
            initialized = true;
            layerRenderer.setQuadScale(1f, 1f);
            layerRenderer.setTranslation(vs_width / 2f, vs_height / 2f);
            Matrix.orthoM(projMatrix, 0, 0, vs_width, 0, vs_height, -1f, 1f);

            // 按视频宽高比适配到画板内
            float videoRatio = (float) videoWidth / videoHeight;
            // Fits the video inside the pad by aspect ratio. For example, 1920x1080 in a 720x1280
            // pad gives 720x405, 1080x1920 in the same pad gives 720x1280, and 720x960 gives
            // 720x960.
            if (videoRatio < (float) vs_width / vs_height) {
                vs_width = (int) ((float) (videoWidth * vs_height) / videoHeight);
            } else if (videoRatio == 1f) {
                if (vs_width > vs_height)
                    vs_width = vs_height;
                else
                    vs_height = vs_width;
            } else {
                vs_height = (int) ((float) (videoHeight * vs_width) / videoWidth);
            }
            // scaleWidth and scaleHeight keep the fitted size that the setScale overloads
            // multiply.
            scaleWidth=vs_width;
            scaleHeight=vs_height;
            layerRenderer.setScale(vs_width,vs_height);
        }
        frameBuffer = new FrameBuffer(padWidth, padHeight);
        afterSetup();
        setLayerSize(videoWidth, videoHeight);
        finished = false;
        // ready is set and notified under frameLock, so a thread in waitForSetup wakes at once
        // instead of at its 3 s timeout.
        synchronized (frameLock) {
            ready = true;
            frameLock.notify();
        }
        return 0;
    }

    @Override
    protected final void drawToFrameBuffer() {
        if (!isVisible()) {
            return;
        }
        if (skipFrame) {
            return;
        }
        if (finished) {
            return;
        }
        // Draws the latest image with its texture transform into the frame buffer, unbinds to the
        // default framebuffer, and passes the frame buffer's texture on as the layer output.
        frameBuffer.bind();
        layerRenderer.drawWithTexMatrix(drawer, textureIds[0], texMatrix);
        GlUtil.bindFramebuffer(0);

        setOutputTexture(frameBuffer.getTextureId());
        super.drawToFrameBuffer();
    }

    @Override
    protected final void drawToPad() {
        if (skipFrame) {
            return;
        }
        if (finished) {
            return;
        }

        // Uses the projection built in setupLayer, which maps 0..padWidth and 0..padHeight, with
        // the quad centred by the translation to half the pad size.
        layerRenderer.drawLayer(padTarget, getOutputTexture(), projMatrix, BufferUtil.IDENTITY_MATRIX);
    }

    @Override
    protected final void releaseLayer() {
        super.releaseLayer();
        // Clearing ready makes a later waitForSetup block until setupLayer runs again.
        ready = false;
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }

        if (textureIds[0] > 0) {
            GlUtil.deleteTextures(1, textureIds);
            textureIds[0] = 0;
        }

        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    protected final boolean waitForSetup() {
        synchronized (frameLock) {
            // Wakes every 3 s to recheck ready, so it returns once setup has signalled, even
            // before this call. An interrupt ends the wait, returning false.
            while (ready == false) {
                try {
                    frameLock.wait(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return ready;
    }

    @Override
    protected final void updateTexture() {
        // Latches the newest image and its texture matrix, which SurfaceTexture requires on the
        // thread holding the GL context, and clears newFrame so that isFrameUpdated reports false
        // until the next frame.
        if (surfaceTexture != null){
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
            newFrame = false;
        }
    }

    @Override
    protected final boolean isFrameUpdated()
    {
        // An invisible layer or AUTO_FLUSH mode always counts as updated.
        if (!isVisible()) return true;
        if (updateMode == DrawPadUpdateMode.AUTO_FLUSH)
            return true;
        synchronized (this) {
            return newFrame;
        }
    }

    @Override
    protected final boolean waitForFrame() {
        // Returns true at once when the layer is invisible, a frame is pending or the decoder has
        // ended; otherwise it waits once, up to 30 ms, and returns false if no frame came or the
        // wait was interrupted.
        if (!isVisible()) return true;
        if (frameArrived) return true;

        if (decoder != null && decoder.isEnd()) return true;
        synchronized (waitLock) {
            while (!frameArrived)
                try {
                    waitLock.wait(30);
                    if (!frameArrived) {
                        LSOLog.w("wait timed out,return false " + (layerTag != null ? layerTag : ""));
                        return false;
                    }
                } catch (InterruptedException exception) {
                    LSOLog.w("wait timed InterruptedException " + (layerTag != null ? layerTag : ""));
                    return false;
                }
            return true;
        }
    }

    @Override
    protected final void stopLayer() {
        super.stopLayer();
    }

    protected final boolean hasFrame() {
        // Asks the decoder for its next frame and passes on its result; it is false once finished
        // or without a decoder.
        if (finished) {
            return false;
        }
        if (decoder != null) {
            return decoder.decodeFrame();
        }
        return false;
    }

    protected final long getPresentationTime() {
        if (finished) {
            return -1;
        } else {
            if (decoder != null) {
                // The decoder time in ms is turned into µs for PtsAdjuster and back, so 40 ms
                // enters adjust as 40,000; durationMs is refreshed on the way. -1 means no time is
                // available.
                long presentMs = decoder.getCurrentTime();
                if (presentMs == -1) {
                    return -1;
                }
                durationMs = decoder.getDuration();
                presentationTime = timer.adjust(presentMs * 1000) / 1000;
                return presentationTime;
            } else {
                return -1;
            }
        }
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            // Only a callback from the current SurfaceTexture sets newFrame, while frameArrived
            // below is set for any callback.
            if (surfaceTexture == this.surfaceTexture) {
                surfaceTexture.getTimestamp();
                skipFrame = false;
                newFrame = true;
            }
        }

        skipFrame = false;
        // notifyAll under waitLock wakes a thread blocked in waitForFrame.
        synchronized (waitLock) {
            frameArrived = true;
            waitLock.notifyAll();
        }
    }

    @Override
    protected final boolean isStopped() {
        synchronized (this) {
            return stopped;
        }
    }

    protected final void updateFrame() {
        // frameArrived is cleared before latching, so a frame that arrives during updateTexImage
        // is marked again for the next wait.
        if (frameArrived) {
            synchronized (waitLock) {
                frameArrived = false;
            }
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
        }
    }

    @Override
    public final void setScale(float scale) {
        if(layerRenderer!=null){
            // Multiplies the fitted size, so 0.5 on a 720x405 fit gives 360x202.5; setScaledValue
            // below sets the size directly instead.
            float sx = scaleWidth * scale;
            float sy = scaleHeight * scale;
            layerRenderer.setScale(sx, sy);
        }
    }

    @Override
    public final void setScale(float x, float y) {
        if(layerRenderer!=null){
            float sx = scaleWidth * x;
            float sy = scaleHeight * y;
            layerRenderer.setScale(sx, sy);
        }
    }

    @Override
    public final void setScaledValue(float x, float y) {

        if(layerRenderer!=null){
            layerRenderer.setScale( x, y);
        }
    }
}
