/*
 * Draws an input GL texture into an offscreen framebuffer of the base size through one filter
 * program, with alpha, red, green and blue percent uniforms. The result stays in the texture that
 * getTextureId exposes. A constructor creates the framebuffer, its color texture and a
 * renderbuffer. setFilter chooses or compiles the program and looks up its attribute and uniform
 * locations, and drawFrame uses them to draw, then unbinds and resets the viewport to the target
 * size. Every method issues GL calls, so it must run on a thread with a current GL context, and
 * release frees the GL objects.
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

/**
 * 提供基于OpenGLES的离屏帧渲染能力，支持单个滤镜和RGBA颜色百分比调整。
 * 此类使用FrameBufferUtil创建FBO环境。
 */
public final class GlFrameRenderer {
    private int width;
    private int height;
    /**
     * The size the viewport is reset to after drawing, for whatever renders outside the
     * framebuffer next.
     */
    private int targetWidth;
    private int targetHeight;
    /**
     * The program last chosen by setFilter or compiled for a custom shader; -1 means none.
     */
    private int programId;
    private int[] framebufferIds;
    private int[] textureIds;
    private int[] renderbufferIds;
    private int positionAttrib;
    private int texCoordAttrib;
    /**
     * A uniform location is -1 when the program lacks that uniform, and drawFrame then skips
     * setting it. Each percent value defaults to 1.0.
     */
    private int alphaLocation;
    private float alphaValue;
    private int redLocation;
    private float redValue;
    private int greenLocation;
    private float greenValue;
    private int blueLocation;
    private float blueValue;
    private LanSongFilter filter;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int vertexCount;
    private int coordsPerVertex;
    private int positionStride;
    private int texCoordStride;

    public GlFrameRenderer(int baseWidth, int baseHeight, int targetWidth, int targetHeight) {
        programId = -1;
        alphaLocation = -1;
        alphaValue = 1.0F;
        redLocation = -1;
        redValue = 1.0F;
        greenLocation = -1;
        greenValue = 1.0F;
        blueLocation = -1;
        blueValue = 1.0F;
        filter = null;

        this.width = baseWidth;
        this.height = baseHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;

        int renderWidth = width;
        int renderHeight = height;
        if (framebufferIds != null) {
            GlUtil.glDeleteFramebuffers(1, framebufferIds, 0);
            framebufferIds = null;
        }
        if (textureIds != null) {
            GlUtil.deleteTextures(1, textureIds);
            textureIds = null;
        }
        if (renderbufferIds != null) {
            GlUtil.glDeleteRenderbuffers(1, renderbufferIds, 0);
            renderbufferIds = null;
        }
        framebufferIds = new int[1];
        textureIds = new int[1];
        renderbufferIds = new int[1];

        GlUtil.genFramebuffers(framebufferIds, 0);

        GlUtil.genRenderbuffers(renderbufferIds);

        GlUtil.genTextures(1, textureIds, 0);

        GlUtil.bindFramebuffer(framebufferIds[0]);

        GlUtil.activeTexture(GLES20.GL_TEXTURE0);
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

        // Allocates the color texture at the base size with no initial pixels; it receives what
        // drawFrame renders.
        GlUtil.texImage2D(GLES20.GL_RGBA, renderWidth, renderHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        FrameBufferUtil.setupFramebuffer(renderWidth, renderHeight, textureIds[0], renderbufferIds[0]);

        resetDefaults();
    }

    /**
     * The byte argument is never read; it only tells this overload apart. Unlike the public
     * constructor, it binds the texture on unit 3, sets clamp-to-edge wrapping and linear
     * filtering, and does the attachments itself.
     */
    protected GlFrameRenderer(int baseWidth, int baseHeight, int targetWidth, int targetHeight, byte unused) {
        programId = -1;
        alphaLocation = -1;
        alphaValue = 1.0F;
        redLocation = -1;
        redValue = 1.0F;
        greenLocation = -1;
        greenValue = 1.0F;
        blueLocation = -1;
        blueValue = 1.0F;
        filter = null;

        this.width = baseWidth;
        this.height = baseHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;

        int renderWidth = width;
        int renderHeight = height;
        if (framebufferIds != null) {
            GlUtil.glDeleteFramebuffers(1, framebufferIds, 0);
            framebufferIds = null;
        }
        if (textureIds != null) {
            GlUtil.deleteTextures(1, textureIds);
            textureIds = null;
        }
        if (renderbufferIds != null) {
            GlUtil.glDeleteRenderbuffers(1, renderbufferIds, 0);
            renderbufferIds = null;
        }
        framebufferIds = new int[1];
        textureIds = new int[1];
        renderbufferIds = new int[1];

        GlUtil.genFramebuffers(framebufferIds, 0);
        GlUtil.genRenderbuffers(renderbufferIds);
        GlUtil.genTextures(1, textureIds, 0);

        GlUtil.bindFramebuffer(framebufferIds[0]);

        GlUtil.activeTexture(GLES20.GL_TEXTURE3);
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

        GlUtil.texImage2D(GLES20.GL_RGBA, renderWidth, renderHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GlUtil.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtil.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Attaches the texture, then sizes the renderbuffer to the same base size and attaches it.
        GlUtil.framebufferTexture(textureIds[0]);
        GlUtil.bindRenderbuffer(renderbufferIds[0]);
        GlUtil.renderbufferStorage(renderWidth, renderHeight);
        GlUtil.framebufferRenderbuffer(renderbufferIds[0]);

        // Any status other than GL_FRAMEBUFFER_COMPLETE is only logged, and construction carries on.
        int status = GlUtil.checkFramebufferStatus();
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            LSOLog.e(": Failed to set up render buffer with status " + status + " and OpenGLES error " + GlUtil.getError());
        }

        resetDefaults();
    }

    /**
     * Points both attribute buffers at the shared static buffers, so every instance reads the same
     * quad.
     */
    private void resetDefaults() {
        texCoordBuffer = TEXTURE_BUFFER;
        vertexBuffer = VERTEX_BUFFER;
        coordsPerVertex = 2;
        positionStride = coordsPerVertex * 4; // 顶点坐标的步长为8字节（每个坐标占4字节）
        vertexCount = VERTEX_COORDS.length / coordsPerVertex; // 顶点数量为8/2=4
        texCoordStride = 8; // 纹理坐标步长8字节
    }

    /**
     * Valid only before release, which nulls the id array.
     */
    protected final int getTextureId() {
        return textureIds[0];
    }

    protected final int setFilter(LanSongFilter targetFilter) {
        LanSongFilter activeFilter = targetFilter;
        // A null filter is replaced by a new plain LanSongFilter.
        if (activeFilter == null) {
            activeFilter = new LanSongFilter();
        }
        // With the same filter class and a program present, the cached program is returned and the
        // old filter object is kept. A second instance of the same class is therefore not adopted.
        if (programId != -1 && filter != null && filter.getClass().equals(activeFilter.getClass())) {
            return programId;
        }
        // The outgoing filter is destroyed only when it allows it, and the program is deleted
        // before the new one is chosen.
        if (filter != null && filter.canDestroy()) {
            filter.onDestroy();
        }
        if (programId != -1) {
            GlUtil.glDeleteProgram(programId);
            programId = -1;
        }
        filter = activeFilter;
        // An uninitialized filter gets a program. The listed types use prebuilt programs, and any
        // other type compiles its vertex shader with fragmentHeader placed before its fragment
        // shader. init and the output size then follow, while an initialized filter keeps its own
        // program.
        if (!filter.isInited()) {
            if (filter instanceof LanSongBeautyWhiteFilter) {
                programId = FrameBufferUtil.createBeautyWhiteProgram();
            } else if (filter instanceof LanSongBeautyFilter) {
                programId = FrameBufferUtil.createBeautyProgram();
            } else if (filter instanceof ToneCurveFilter) {
                programId = LayerShader.toneCurveProgram();
            } else if (filter instanceof SharpenFilter) {
                programId = LayerShader.sharpenProgram();
            } else if (filter instanceof GrayscaleFilter) {
                programId = LayerShader.grayscaleProgram();
            } else if (filter instanceof LanSongMaskBlendFilter || filter instanceof LSOXMaskBlendFilter) {
                programId = LayerShader.maskBlendProgram();
            } else if (filter instanceof OverlayFilter) {
                programId = LayerShader.overlayProgram();
            } else {
                String fragShader = fragmentHeader + filter.getFragmentShader();
                programId = BufferUtil.createProgram(filter.getVertexShader(), fragShader);
            }
            filter.init(programId);
            filter.onOutputSizeChanged(width, height);
        } else {
            programId = filter.getProgramId();
        }
        filter.usedRetain();
        // Locations are looked up again for the chosen program, and a missing name yields -1.
        positionAttrib = GlUtil.getAttribLocation(programId, "position");
        texCoordAttrib = GlUtil.getAttribLocation(programId, "inputTextureCoordinate");
        alphaLocation = GlUtil.glGetUniformLocation(programId, "alphaPercent");
        redLocation = GlUtil.glGetUniformLocation(programId, "redPercent");
        greenLocation = GlUtil.glGetUniformLocation(programId, "greenPercent");
        blueLocation = GlUtil.glGetUniformLocation(programId, "bluePercent");
        return programId;
    }

    protected final void drawFrame(int inputTextureId) {
        // Draws into this renderer's framebuffer at the base size, sampling the input texture from
        // unit 0.
        FrameBufferUtil.bind(framebufferIds[0]);
        FrameBufferUtil.setViewport(width, height);

        FloatBuffer vertices;
        // For transform filters, y coordinates are scaled by height/width; at 720x1280 the ±1
        // edges become about ±1.78. A new direct buffer is built on every draw, and the shared
        // buffer's position is put back at its start after get() advances it.
        if ((filter == null) || !(filter instanceof LanSongTransformFilter)) {
            vertices = VERTEX_BUFFER;
        } else {
            float[] coords = new float[8];
            ((Buffer) vertexBuffer).position(0);
            ((Buffer) vertexBuffer.get(coords)).position(0);
            float ratio = (float) height / (float) width;
            coords[1] *= ratio;
            coords[3] *= ratio;
            coords[5] *= ratio;
            coords[7] *= ratio;
            vertices = ByteBuffer.allocateDirect(coords.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) vertices.put(coords)).position(0);
        }

        // A pending custom shader is compiled here on the GL thread. The pending state is cleared
        // even when one of the sources was null. A replaced program is deleted unless the filter
        // owns it, and the locations are looked up anew.
        if (filter instanceof CustomShaderFilter) {
            if (programId == -1) {
                GlUtil.glDeleteProgram(programId);
                programId = -1;
            }
            CustomShaderFilter customFilter = (CustomShaderFilter) filter;
            if (customFilter.isShaderChanged()) {
                String fragmentShader = fragmentHeader + customFilter.getFragmentSource();
                String vertexShader = customFilter.getVertexSource();
                if (fragmentShader != null && vertexShader != null) {
                    int newProgram = BufferUtil.createProgram(customFilter.getVertexSource(), fragmentShader);
                    if (programId != customFilter.getProgramId()) {
                        GlUtil.glDeleteProgram(programId);
                    }
                    programId = newProgram;
                    positionAttrib = GlUtil.getAttribLocation(programId, "position");
                    texCoordAttrib = GlUtil.getAttribLocation(programId, "inputTextureCoordinate");
                    alphaLocation = GlUtil.glGetUniformLocation(programId, "alphaPercent");
                    redLocation = GlUtil.glGetUniformLocation(programId, "redPercent");
                    greenLocation = GlUtil.glGetUniformLocation(programId, "greenPercent");
                    blueLocation = GlUtil.glGetUniformLocation(programId, "bluePercent");
                }
                customFilter.clearShaderChanged();
            }
        }

        int activeProgram = programId;
        // Non-custom filters draw with the filter's own program id rather than programId.
        // programId is used only for a null or custom filter. A value of -1 there aborts the draw
        // after logging, still unbinding and resetting the viewport.
        if ((filter != null) && !(filter instanceof CustomShaderFilter)) {
            activeProgram = filter.getProgramId();
        } else if (activeProgram == -1) {
            LSOLog.w("opengl render error code 601");
            FrameBufferUtil.unbind();
            if ((width != targetWidth) || (height != targetHeight)) {
                FrameBufferUtil.setViewport(targetWidth, targetHeight);
            }
            return;
        }

        GlUtil.useProgram(activeProgram);

        // Percent uniforms are sent only when the program declares them.
        if (alphaLocation != -1) {
            GlUtil.uniform1f(alphaLocation, alphaValue);
        }
        if (redLocation != -1) {
            GlUtil.uniform1f(redLocation, redValue);
        }
        if (greenLocation != -1) {
            GlUtil.uniform1f(greenLocation, greenValue);
        }
        if (blueLocation != -1) {
            GlUtil.uniform1f(blueLocation, blueValue);
        }

        if (filter != null) {
            // Pending filter tasks run with the program already in use.
            filter.runPendingOnDrawTasks();
        }

        GlUtil.activeTexture(GLES20.GL_TEXTURE0);
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, inputTextureId);

        GlUtil.enableVertexAttribArray(positionAttrib);
        GlUtil.glVertexAttribPointer(positionAttrib, coordsPerVertex,
                GLES20.GL_FLOAT, false, positionStride, vertices);

        GlUtil.enableVertexAttribArray(texCoordAttrib);
        GlUtil.glVertexAttribPointer(texCoordAttrib, 2,
                GLES20.GL_FLOAT, false, texCoordStride, texCoordBuffer);

        if (filter != null) {
            // The filter is told the output size on every draw, before its pre-draw hook.
            filter.onOutputSizeChanged(width, height);
            filter.onDrawArraysPre();
        }

        // vertexCount is 4, one for each corner of the quad.
        LayerShader.drawArrays(vertexCount);
        if (filter != null) {
            filter.onDrawArraysAfter();
        }

        GlUtil.disableVertexAttribArray(positionAttrib);
        GlUtil.disableVertexAttribArray(texCoordAttrib);

        // The texture and program are unbound so later GL code starts from a neutral state.
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.useProgram(0);

        FrameBufferUtil.unbind();

        // For example, a base of 720x1280 with a target of 1080x1920 leaves the viewport at
        // 1080x1920 for whatever draws next.
        if ((width != targetWidth) || (height != targetHeight)) {
            FrameBufferUtil.setViewport(targetWidth, targetHeight);
        }
    }

    /**
     * Only affects the viewport reset after drawing; the framebuffer and texture keep the base
     * size.
     */
    protected final void setTargetSize(int newWidth, int newHeight) {
        this.targetWidth = newWidth;
        this.targetHeight = newHeight;
    }

    protected final void release() {
        // Each object is freed once and its field cleared, so a second release does nothing for
        // them.
        if (programId != -1) {
            GlUtil.glDeleteProgram(programId);
            programId = -1;
        }
        if (framebufferIds != null) {
            GlUtil.glDeleteFramebuffers(1, framebufferIds, 0);
            framebufferIds = null;
        }
        if (textureIds != null) {
            GlUtil.deleteTextures(1, textureIds);
            textureIds = null;
        }
        if (renderbufferIds != null) {
            GlUtil.glDeleteRenderbuffers(1, renderbufferIds, 0);
            renderbufferIds = null;
        }
        if (filter != null && filter.canDestroy()) {
            filter.onDestroy();
        }
        filter = null;
    }

    /**
     * Quad corners in the order bottom-left, bottom-right, top-left, top-right. TEXTURE_COORDS
     * pairs each corner with the texture corner at the same index, so texture (0,0) lands on the
     * bottom-left.
     */
    private static final float[] VERTEX_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    }; // 顶点坐标（标准化设备坐标NDC）

    private static final float[] TEXTURE_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };

    /**
     * Shared by every instance through vertexBuffer and texCoordBuffer.
     */
    private static final FloatBuffer VERTEX_BUFFER = BufferUtil.createFloatBuffer(VERTEX_COORDS);

    private static final FloatBuffer TEXTURE_BUFFER = BufferUtil.createFloatBuffer(TEXTURE_COORDS);

    /**
     * Placed before every compiled fragment shader to supply the default float precision and the
     * inputImageTexture sampler, so filter sources provide only the rest.
     */
    private final String fragmentHeader = "precision mediump float;\nuniform sampler2D inputImageTexture;\n";
}
