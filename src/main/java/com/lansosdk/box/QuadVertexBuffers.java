/*
 * Supplies the vertex and texture-coordinate buffers for one quad. The quad is either a full
 * clip-space quad (±1) with upright coordinates, or a half-size quad (±0.5) whose base coordinates
 * are flipped vertically. The current buffers can be replaced by a scaled or flipped copy, while
 * the base getters always return the unmodified static buffers for the quad's type. The static
 * buffers are shared by every instance and are swapped out, never written.
 */
package com.lansosdk.box;

import java.nio.FloatBuffer;

public final class QuadVertexBuffers
{
    private static final float[] VERTICES_FULL = new float[] { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
    private static final float[] TEXCOORDS_FULL = new float[] { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };
    private static final float[] VERTICES_HALF = new float[] { -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f };
    /**
     * TEXCOORDS_FULL with every V inverted.
     */
    private static final float[] TEXCOORDS_UNIT = new float[] { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f , 0.0f };
    private static final FloatBuffer VERTEX_BUFFER_FULL = BufferUtil.createFloatBuffer(VERTICES_FULL);
    private static final FloatBuffer TEXCOORD_BUFFER_FULL = BufferUtil.createFloatBuffer(TEXCOORDS_FULL);
    private static final FloatBuffer VERTEX_BUFFER_HALF = BufferUtil.createFloatBuffer(VERTICES_HALF);
    private static final FloatBuffer TEXCOORD_BUFFER_UNIT = BufferUtil.createFloatBuffer(TEXCOORDS_UNIT);
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private float[] texCoordArray;
    private int vertexStride;
    private int vertexCount;
    private int coordsPerVertex;
    private int bufferSize;
    private int quadType;
    
    // Maps 0 to 1 and any other value to 0.
    private static float invert(final float n) {
        return (n == 0.0f) ? 1.0f : 0.0f;
    }
    
    /**
     * flipX inverts U (even indices) and flipY inverts V (odd indices). A new array is built each time,
     * so the shared input array is left untouched. invert() swaps only exact 0 and 1 values.
     */
    private static float[] flip(float[] array, final boolean flipX, final boolean flipY) {
        if (flipX) {
            array = new float[] { invert(array[0]), array[1], invert(array[2]), array[3], invert(array[4]), array[5], invert(array[6]), array[7] };
        }
        if (flipY) {
            array = new float[] { array[0], invert(array[1]), array[2], invert(array[3]), array[4], invert(array[5]), array[6], invert(array[7]) };
        }
        return array;
    }
    
    /**
     * Only a quadType of 1 selects the half-size quad and GLConstants.SPRITE; any other value
     * falls back to the full-screen quad and GLConstants.FULL_SCREEN.
     */
    public QuadVertexBuffers(final int quadType) {
        this.quadType = GLConstants.FULL_SCREEN;
        this.quadType = quadType;
        int[] indexMap = ShaderTypeMap.indexMap;
        if (quadType - 1 != 0) {
            this.quadType = GLConstants.FULL_SCREEN;
            this.vertexBuffer = QuadVertexBuffers.VERTEX_BUFFER_FULL;
            this.texCoordBuffer = QuadVertexBuffers.TEXCOORD_BUFFER_FULL;
            this.texCoordArray = QuadVertexBuffers.TEXCOORDS_FULL;
        } else {
            this.quadType = GLConstants.SPRITE;
            this.vertexBuffer = QuadVertexBuffers.VERTEX_BUFFER_HALF;
            this.texCoordBuffer = QuadVertexBuffers.TEXCOORD_BUFFER_UNIT;
            this.texCoordArray = QuadVertexBuffers.TEXCOORDS_UNIT;
        }
        // Two floats per vertex give an 8-byte stride and 4 vertices; bufferSize counts the 8
        // floats.
        this.coordsPerVertex = 2;
        this.vertexStride = 4 * this.coordsPerVertex;
        this.vertexCount = 8 / this.coordsPerVertex;
        this.bufferSize = 8;
    }
    
    public final FloatBuffer getVertexBuffer() {
        return this.vertexBuffer;
    }
    
    /**
     * Scales the full-screen corners even for a half-size quad, and rejects factors above 1. For
     * example, x = 0.5 and y = 0.25 give corners at ±0.5 and ±0.25. Zero or negative factors are
     * not rejected.
     */
    public final void setScale(final float x, final float y) {
        if (x > 1.0f || y > 1.0f) {
            return;
        }
        this.vertexBuffer = BufferUtil.createFloatBuffer(new float[] { QuadVertexBuffers.VERTICES_FULL[0] * x, QuadVertexBuffers.VERTICES_FULL[1] * y, QuadVertexBuffers.VERTICES_FULL[2] * x, QuadVertexBuffers.VERTICES_FULL[3] * y, QuadVertexBuffers.VERTICES_FULL[4] * x, QuadVertexBuffers.VERTICES_FULL[5] * y, QuadVertexBuffers.VERTICES_FULL[6] * x, QuadVertexBuffers.VERTICES_FULL[7] * y });
    }
    
    /**
     * Flips start from the base array on each call, so calling (true, false) twice still leaves
     * one horizontal flip.
     */
    protected final void updateTexCoords(final boolean flipX, final boolean flipY) {
        this.texCoordBuffer = BufferUtil.createFloatBuffer(flip(this.texCoordArray, flipX, flipY));
    }
    
    /**
     * Ignores setScale and returns the static buffer for the quad type.
     */
    public final FloatBuffer getBaseVertexBuffer() {
        return (this.quadType == GLConstants.SPRITE) ? QuadVertexBuffers.VERTEX_BUFFER_HALF : QuadVertexBuffers.VERTEX_BUFFER_FULL;
    }
    
    /**
     * For the half-size quad this undoes its built-in vertical flip, giving {0,0,1,0,0,1,1,1}; for
     * the full quad it yields {0,1,1,1,0,0,1,0}.
     */
    protected final void resetTexCoords() {
        this.texCoordBuffer = BufferUtil.createFloatBuffer(flip(this.texCoordArray, false, true));
    }
    
    /**
     * Puts back the unflipped base coordinates, discarding any flip.
     */
    protected final void restoreTexCoords() {
        this.texCoordBuffer = BufferUtil.createFloatBuffer(this.texCoordArray);
    }
    
    public final FloatBuffer getTexCoordBuffer() {
        return this.texCoordBuffer;
    }
    
    public final FloatBuffer getBaseTexCoordBuffer() {
        return (this.quadType == GLConstants.SPRITE) ? QuadVertexBuffers.TEXCOORD_BUFFER_UNIT : QuadVertexBuffers.TEXCOORD_BUFFER_FULL;
    }
    
    public final int getVertexCount() {
        return this.vertexCount;
    }
    
    public final int getVertexStride() {
        return this.vertexStride;
    }
    
    public final int getCoordsPerVertex() {
        return this.coordsPerVertex;
    }
    
    public final int getBufferSize() {
        return this.bufferSize;
    }
}
