package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

import java.util.LinkedList;

/**
 * A filter: a vertex shader with attributes "position" and "inputTextureCoordinate", and a
 * fragment shader body that reads "inputImageTexture" (the renderers put the precision and
 * sampler lines before it). Uniform values are queued and set while the program is in use.
 */
public class LanSongFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n"
            + "void main() {\n  gl_Position = position;\n  textureCoordinate = inputTextureCoordinate.xy;\n}\n";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n"
            + "void main() {\n  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}\n";

    /** A disabled filter passes its input through. */
    public boolean disableFilter;
    private final String vertexShader, fragmentShader;
    private final LinkedList<Runnable> drawTasks = new LinkedList<>();
    private int programId = -1;
    private boolean inited;
    protected int outputWidth, outputHeight;

    public LanSongFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public LanSongFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    /** Takes the linked program; subclasses look their uniforms up in onInit. */
    public void init(int programId) {
        this.programId = programId;
        inited = true;
        onInit();
    }

    protected void onInit() {
    }

    public boolean isInited() {
        return inited;
    }

    public int getProgramId() {
        return programId;
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /** A renderer took the filter into use. */
    public void usedRetain() {
    }

    public boolean canDestroy() {
        return inited;
    }

    public void onDestroy() {
        GLES20.glDeleteProgram(programId);
        programId = -1;
        inited = false;
    }

    /** Runs the queued uniform settings; the program is in use. */
    public void runPendingOnDrawTasks() {
        synchronized (drawTasks) {
            while (!drawTasks.isEmpty()) {
                drawTasks.removeFirst().run();
            }
        }
    }

    public void onDrawArraysPre() {
    }

    public void onDrawArraysAfter() {
    }

    protected void runOnDraw(Runnable task) {
        synchronized (drawTasks) {
            drawTasks.addLast(task);
        }
    }

    /** Sets a float uniform of the program on the next draw. */
    protected void setFloat(final String name, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, name), value);
            }
        });
    }
}
