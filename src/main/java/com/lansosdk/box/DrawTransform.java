/*
 * Keeps a translation and a scale for one quad and draws a texture through them. The setters store
 * values and mark the cached model matrix stale under the object's lock; computeMatrix rebuilds it
 * only when stale, and draw multiplies the caller's matrix by it before handing the quad's buffers
 * to the RenderTarget with an identity texture matrix.
 */
package com.lansosdk.box;

import android.opengl.Matrix;

/**
 * Draws the QuadVertexBuffers texture through a cached translate-then-scale model matrix, combined with the
 * caller's matrix on each draw.
 */
public final class DrawTransform extends BaseComponent {


    private float pivotX = 0f;
    private float pivotY = 0f;

    private float baseScale = 1f;

    /**
     * Scales start at 0, which collapses the quad to a point until setScale is called.
     */
    private float scaleX = 0f;
    private float scaleY = 0f;

    /**
     * -1 is read as unset: computeMatrix turns it into 0, so an explicit translation of exactly -1
     * also becomes 0.
     */
    private float translateX = -1f;
    private float translateY = -1f;
    private float[] resultMatrix;

    private boolean matrixValid;
    private float[] matrix;
    private float[] point;

    private QuadVertexBuffers quad;


    public DrawTransform(QuadVertexBuffers mesh) {
        resultMatrix = new float[16];
        quad = mesh;
        point = new float[4];
        point[3] = 1;
        matrix = new float[16];
        matrixValid = false;
    }

    private float[] computeMatrix() {
        synchronized (this) {
            // 矩阵失效时重新计算, 否则直接返回缓存的矩阵
            if (!matrixValid) {
                Matrix.setIdentityM(matrix, 0);

                translateX = (translateX != -1) ? translateX : 0;
                translateY = (translateY != -1) ? translateY : 0;

                // Translating and then scaling gives T×S, so vertices are scaled about the origin
                // first and moved afterwards; scale 100 and translate 50 send x = 1 to 150.
                Matrix.translateM(matrix, 0, translateX, translateY, 0);
                Matrix.scaleM(matrix, 0, scaleX, scaleY, 1f);

                matrixValid = true;
            }
            return matrix;
        }
    }

    protected final void setScale(float scalex, float scaley) {
        synchronized (this) {
            scaleX = scalex;
            scaleY = scaley;
            matrixValid = false;
        }
    }


    public final void draw(RenderTarget rt, float[] matrix, int textureID) {

        // A texture id of -1 is logged and nothing is drawn, before any matrix work.
        if (textureID == -1) {
            LSOLog.e( " draw GPU is error texture id -1;");
            return;
        }

        Matrix.multiplyMM(resultMatrix, 0, matrix, 0, computeMatrix(), 0);
        rt.draw(resultMatrix,quad.getVertexBuffer(), quad.getVertexCount(),quad.getCoordsPerVertex(),
                quad.getVertexStride(), BufferUtil.IDENTITY_MATRIX,
                quad.getTexCoordBuffer(), textureID, quad.getBufferSize());
    }

    protected final void setTranslation(float translatex, float translatey) {
        synchronized (this) {
            translateX = translatex;
            translateY = translatey;
            matrixValid = false;
        }
    }
}
