/*
 * Places a quad with a translation, a rotation about Z and a scale, and caches the resulting model
 * matrix. A texture is drawn through a TextureProgram after a caller's projection is multiplied by
 * that matrix. The vertex and texture-coordinate buffers come from the QuadVertexBuffers passed
 * in, and the flip and quad-scale calls only forward to it. The setters and the matrix rebuild
 * share the object lock. The draw methods differ in which matrices and buffers they pass.
 */
package com.lansosdk.box;

import android.opengl.Matrix;

public final class LayerTransform2
{
    /**
     * Both scales start at 0, so the quad collapses to a point until setScale is called.
     */
    private float scaleY;
    /**
     * -1 marks a translation that was never set. buildMatrix turns it into 0 and writes that back,
     * after which setTranslationIfUnset no longer applies.
     */
    private float translateX;
    private float translateY;
    private float scaleX;
    /**
     * In degrees, kept between 0 and 360 by setRotation; the rotation axis is (0, 0, rotationZ).
     */
    private float rotation;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    /**
     * Scratch space for projection × model, overwritten by every draw that uses a projection.
     */
    private float[] tempMatrix;
    private QuadVertexBuffers quad;
    /**
     * RGBA, with alpha 1 and the colour channels 0 until setDefaultColor is called.
     */
    private float[] backgroundColor;
    private float[] matrixCache;
    /**
     * True while the cached matrix is current. Every setter clears it under the object lock, so
     * the next draw rebuilds the matrix.
     */
    private boolean matrixValid;
    
    public LayerTransform2(final QuadVertexBuffers quad) {
        this.scaleY = 0.0f;
        this.translateX = -1.0f;
        this.translateY = -1.0f;
        this.tempMatrix = new float[16];
        this.rotationX = 0.0f;
        this.rotationY = 0.0f;
        this.rotationZ = 1.0f;
        this.scaleX = 0.0f;
        this.quad = quad;
        (this.backgroundColor = new float[4])[3] = 1.0f;
        this.matrixCache = new float[16];
        this.matrixValid = false;
    }
    
    // Rebuilds the cached translate/rotate/scale matrix when a setter has invalidated it.
    private float[] buildMatrix() {
        synchronized (this) {
            if (!this.matrixValid) {
                final float[] matrixCache = this.matrixCache;
                Matrix.setIdentityM(matrixCache, 0);
                this.translateX = ((this.translateX != -1.0f) ? this.translateX : 0.0f);
                this.translateY = ((this.translateY != -1.0f) ? this.translateY : 0.0f);
                // Translate, then rotate, then scale, so a vertex is scaled first and moved last.
                // With scale (720, 1280) and translation (360, 640), the half-size corner (0.5,
                // 0.5) lands at (720, 1280).
                Matrix.translateM(matrixCache, 0, this.translateX, this.translateY, 0.0f);
                if (this.rotation != 0.0f) {
                    Matrix.rotateM(matrixCache, 0, this.rotation, 0.0f, 0.0f, this.rotationZ);
                }
                Matrix.scaleM(matrixCache, 0, this.scaleX, this.scaleY, 1.0f);
                this.matrixValid = true;
            }
            return this.matrixCache;
        }
    }
    
    protected final float getScaleX() {
        return this.scaleX;
    }
    
    protected final float getScaleY() {
        return this.scaleY;
    }
    
    protected final float getTranslateX() {
        return this.translateX;
    }
    
    protected final float getTranslateY() {
        return this.translateY;
    }
    
    protected final float getRotation() {
        return this.rotation;
    }
    
    /**
     * Applies only while both coordinates still hold the -1 marker, so an earlier setTranslation
     * or matrix build takes precedence.
     */
    protected final void setTranslationIfUnset(final float x, final float y) {
        synchronized (this) {
            if (this.translateX == -1.0f && this.translateY == -1.0f) {
                this.translateX = x;
                this.translateY = y;
                this.matrixValid = false;
            }
        }
    }
    
    protected final void setScale(final float scaleX, final float scaleY) {
        synchronized (this) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.matrixValid = false;
        }
    }
    
    
    protected final void setTranslation(final float x, final float y) {
        synchronized (this) {
            this.translateX = x;
            this.translateY = y;
            this.matrixValid = false;
        }
    }
    
    /**
     * Forwards to the quad, which ignores any factor above 1.
     */
    protected final void setQuadScale(final float x, final float y) {
        this.quad.setScale(x, y);
    }
    
    /**
     * Each flip is computed from the quad's base coordinates, so flips do not accumulate.
     */
    protected final void setFlip(final boolean flipX, final boolean flipY) {
        this.quad.updateTexCoords(flipX, flipY);
    }
    
    /**
     * Installs the base coordinates with V flipped; restoreQuadTexCoords below installs them
     * unflipped.
     */
    protected final void resetQuadTexCoords() {
        this.quad.resetTexCoords();
    }
    
    protected final void restoreQuadTexCoords() {
        this.quad.restoreTexCoords();
    }
    
    /**
     * Sets only red, green and blue; alpha stays at 1.
     */
    protected final void setDefaultColor() {
        this.backgroundColor[0] = 0.9f;
        this.backgroundColor[1] = 0.1f;
        this.backgroundColor[2] = 0.1f;
    }
    
    protected final void setRotation(float rotation) {
        synchronized (this) {
            // Folds any angle into the range 0 to 360: -90 becomes 270 and 725 becomes 5.
            while (rotation >= 360.0f) {
                rotation -= 360.0f;
            }
            while (rotation < 0.0f) {
                rotation += 360.0f;
            }
            this.rotation = rotation;
            this.rotationX = 0.0f;
            this.rotationY = 0.0f;
            this.rotationZ = 1.0f;
            this.matrixValid = false;
        }
    }
    
    /**
     * Ignores the transform, the quad scale and any flip, and draws with identity matrices, the
     * quad's base vertices and its base texture coordinates.
     */
    public final void drawToTarget(final TextureProgram program, final int textureId) {
        program.draw(BufferUtil.IDENTITY_MATRIX, this.quad.getBaseVertexBuffer(), this.quad.getVertexCount(), this.quad.getCoordsPerVertex(), this.quad.getVertexStride(), BufferUtil.IDENTITY_MATRIX, this.quad.getBaseTexCoordBuffer(), textureId, this.quad.getBufferSize());
    }
    
    
    /**
     * Uses the base (unscaled) vertices with the current, possibly flipped, texture coordinates.
     * texMatrix is passed as the texture matrix.
     */
    public final void drawLayer(final TextureProgram program, final int textureId, final float[] projection, final float[] texMatrix) {
        Matrix.multiplyMM(this.tempMatrix, 0, projection, 0, this.buildMatrix(), 0);
        program.draw(this.tempMatrix, this.quad.getBaseVertexBuffer(), this.quad.getVertexCount(), this.quad.getCoordsPerVertex(), this.quad.getVertexStride(), texMatrix, this.quad.getTexCoordBuffer(), textureId, this.quad.getBufferSize());
    }
    
    /**
     * Uses the current, possibly scaled, vertices and the possibly flipped texture coordinates
     * with an identity texture matrix. drawWithMatrices below does the same with a caller's
     * texture matrix.
     */
    public final void drawWithMatrix(final TextureProgram program, final float[] projection, final int textureId) {
        Matrix.multiplyMM(this.tempMatrix, 0, projection, 0, this.buildMatrix(), 0);
        program.draw(this.tempMatrix, this.quad.getVertexBuffer(), this.quad.getVertexCount(), this.quad.getCoordsPerVertex(), this.quad.getVertexStride(), BufferUtil.IDENTITY_MATRIX, this.quad.getTexCoordBuffer(), textureId, this.quad.getBufferSize());
    }
    
    public final void drawWithMatrices(final TextureProgram program, final int textureId, final float[] projection, final float[] texMatrix) {
        Matrix.multiplyMM(this.tempMatrix, 0, projection, 0, this.buildMatrix(), 0);
        program.draw(this.tempMatrix, this.quad.getVertexBuffer(), this.quad.getVertexCount(), this.quad.getCoordsPerVertex(), this.quad.getVertexStride(), texMatrix, this.quad.getTexCoordBuffer(), textureId, this.quad.getBufferSize());
    }
    
    /**
     * Same as drawWithMatrix, except that a texture id of -1 is logged and nothing is drawn.
     */
    public final void drawTexture(final TextureProgram program, final float[] projection, final int textureId) {
        if(textureId==-1){   
         	LSOLog.e(" draw GPU is error texture id -1;");
         	return;
         }
         Matrix.multiplyMM(this.tempMatrix, 0, projection, 0, this.buildMatrix(), 0);
        program.draw(this.tempMatrix, this.quad.getVertexBuffer(), this.quad.getVertexCount(), this.quad.getCoordsPerVertex(), this.quad.getVertexStride(), BufferUtil.IDENTITY_MATRIX, this.quad.getTexCoordBuffer(), textureId, this.quad.getBufferSize());
       
    }

	/**
	 * Draws with no projection or model transform, using only the caller's texture matrix.
	 */
	public final void drawWithTexMatrix(TextureProgram program, int textureId, float[] texMatrix) {
		program.draw(BufferUtil.IDENTITY_MATRIX, this.quad.getVertexBuffer(),
				this.quad.getVertexCount(), this.quad.getCoordsPerVertex(),
				this.quad.getVertexStride(), texMatrix,
				this.quad.getTexCoordBuffer(), textureId, this.quad
						.getBufferSize());
	}

	
	
}
