/*
 * Draws a texture through a shader that multiplies each sample by a colour and, while bounds are
 * active, paints red every fragment outside them. init compiles the program once on the GL thread.
 * The setters only store values in color and bounds, and draw uploads both arrays as uniforms on
 * every call, so changes show on the next draw. release deletes the program and resets it to 0, so
 * init can build it again.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The layer's placement program: the texture times an RGBA multiplier (setRed, setGreen,
 * setBlue, setAlpha), and a red frame outside the inner bounds (left, right, top, bottom in
 * texture fractions) while those are set.
 */
final class TintBorderProgram implements TextureProgram {
    /**
     * The red frame is on only while uBounds.y > uBounds.x, so the initial all-zero bounds leave
     * it off; with bounds 0.1, 0.9, 0.1, 0.9, a fragment at t.x 0.05 turns red.
     */
    private static final String FRAGMENT = "precision mediump float;\nvarying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\nuniform vec4 uColor;\nuniform vec4 uBounds;\nvoid main() {\n"
            + "  vec2 t = vTextureCoord;\n  gl_FragColor = texture2D(sTexture, t) * uColor;\n"
            + "  if (uBounds.y > uBounds.x && (t.x < uBounds.x || t.x > uBounds.y || t.y < uBounds.z || t.y > uBounds.w))\n"
            + "    gl_FragColor = vec4(1.0, 0.0, 0.0, 1.0);\n}\n";
    private int program;
    /**
     * Starts as opaque white, so the texture passes through unchanged until a setter alters it.
     */
    final float[] color = {1, 1, 1, 1};
    final float[] bounds = new float[4];

    /** Compiles the program; runs on the GL thread. */
    void init() {
        // Zero means not yet compiled, so repeated init calls build the program only once.
        if (program == 0) {
            program = BufferUtil.createProgram(TextureDrawer.VERTEX, FRAGMENT);
        }
    }

    void setBounds(float left, float right, float top, float bottom) {
        bounds[0] = left;
        bounds[1] = right;
        bounds[2] = top;
        bounds[3] = bottom;
    }

    void setRed(float red) {
        color[0] = red;
    }

    void setGreen(float green) {
        color[1] = green;
    }

    void setBlue(float blue) {
        color[2] = blue;
    }

    void setAlpha(float alpha) {
        color[3] = alpha;
    }

    @Override
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, int coordsPerVertex,
                     int vertexStride, float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride) {
        GlUtil.useProgram(program);
        GlUtil.activeTexture(GLES20.GL_TEXTURE0);
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // These uniform and attribute names come from TextureDrawer.VERTEX, which this program
        // uses as its vertex shader.
        GlUtil.uniformMatrix4fv(GlUtil.glGetUniformLocation(program, "uMVPMatrix"), mvpMatrix);
        GlUtil.uniformMatrix4fv(GlUtil.glGetUniformLocation(program, "uTexMatrix"), texMatrix);
        GLES20.glUniform4fv(GlUtil.glGetUniformLocation(program, "uColor"), 1, color, 0);
        GLES20.glUniform4fv(GlUtil.glGetUniformLocation(program, "uBounds"), 1, bounds, 0);
        int position = GlUtil.getAttribLocation(program, "aPosition");
        int texCoord = GlUtil.getAttribLocation(program, "aTextureCoord");
        GlUtil.enableVertexAttribArray(position);
        GlUtil.glVertexAttribPointer(position, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GlUtil.enableVertexAttribArray(texCoord);
        GlUtil.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        // Disabling the attribute arrays and binding program 0 after the draw leaves no GL state
        // for the next drawer.
        GlUtil.disableVertexAttribArray(position);
        GlUtil.disableVertexAttribArray(texCoord);
        GlUtil.useProgram(0);
    }

    void release() {
        GlUtil.glDeleteProgram(program);
        program = 0;
    }
}
