/*
 * The constructor compiles one program on the current GL context and looks up its attribute and
 * uniform handles. draw binds the texture to unit 0, sets both matrices and points the two
 * attributes at the caller's buffers. It then draws a triangle strip, and afterwards unbinds the
 * texture and program and disables the attributes, so no state carries into the next draw. release
 * deletes the program.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The plainest textured-quad program: a decoder's external (OES) texture by default, or a 2D one.
 */
final class TextureDrawer implements TextureProgram {
    /**
     * Both targets share this vertex shader: positions go through uMVPMatrix, and texture
     * coordinates go through uTexMatrix, whose xy is passed on.
     */
    static final String VERTEX = "uniform mat4 uMVPMatrix;\nuniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\n"
            + "void main() {\n  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n}\n";
    private static final String FRAGMENT = "precision mediump float;\nvarying vec2 vTextureCoord;\n"
            + "uniform %s sTexture;\nvoid main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";

    private final int target;
    private int program;
    private final int position, texCoord, mvp, texMatrixHandle;

    TextureDrawer() {
        this(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    TextureDrawer(int target) {
        this.target = target;
        String fragment = String.format(FRAGMENT, target == GLES20.GL_TEXTURE_2D ? "sampler2D" : "samplerExternalOES");
        // GLSL ES requires an #extension directive before any other statement, so it is put in
        // front of the whole fragment text.
        if (target != GLES20.GL_TEXTURE_2D) {
            fragment = "#extension GL_OES_EGL_image_external : require\n" + fragment;
        }
        program = BufferUtil.createProgram(VERTEX, fragment);
        position = GlUtil.getAttribLocation(program, "aPosition");
        texCoord = GlUtil.getAttribLocation(program, "aTextureCoord");
        mvp = GlUtil.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixHandle = GlUtil.glGetUniformLocation(program, "uTexMatrix");
    }

    @Override
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, int coordsPerVertex,
                     int vertexStride, float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride) {
        GlUtil.useProgram(program);
        GlUtil.activeTexture(GLES20.GL_TEXTURE0);
        GlUtil.bindTexture(target, textureId);
        GlUtil.uniformMatrix4fv(mvp, mvpMatrix);
        GlUtil.uniformMatrix4fv(texMatrixHandle, texMatrix);
        GlUtil.enableVertexAttribArray(position);
        GlUtil.glVertexAttribPointer(position, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GlUtil.enableVertexAttribArray(texCoord);
        // Texture coordinates are always read as two floats per vertex, whatever coordsPerVertex
        // the positions use.
        GlUtil.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
        // A vertexCount of 4 draws a quad as two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GlUtil.disableVertexAttribArray(position);
        GlUtil.disableVertexAttribArray(texCoord);
        GlUtil.bindTexture(target, 0);
        GlUtil.useProgram(0);
    }

    void release() {
        GlUtil.glDeleteProgram(program);
        program = 0;
    }
}
