/*
 * Holds a half-size quad (corners at ±0.5) that all instances share, plus a per-instance
 * texture-coordinate buffer that setFlip can mirror horizontally, vertically or both. Each flip is
 * computed from the unflipped base coordinates and stored as a new buffer, so flips never
 * accumulate. resetTexCoords rebuilds the buffer from the base.
 */
package com.lansosdk.box;

import java.nio.FloatBuffer;

public final class FlippableQuad
{
    private static final float[] VERTICES;
    private static final float[] TEXCOORDS;
    private static final FloatBuffer VERTEX_BUFFER;
    private float[] texCoords;
    private float[] baseTexCoords;
    /**
     * setFlip and resetTexCoords replace this buffer rather than editing it, so a reference taken
     * earlier keeps the old coordinates.
     */
    FloatBuffer texCoordBuffer;
    
    // Maps 0 to 1 and any other value to 0.
    private static float invert(final float n) {
        return (n == 0.0f) ? 1.0f : 0.0f;
    }
    
    public static FloatBuffer getVertexBuffer() {
        return FlippableQuad.VERTEX_BUFFER;
    }
    
    public static int getVertexCount() {
        return 4;
    }
    
    /**
     * Both arrays start as the shared static TEXCOORDS; setFlip builds new arrays instead of
     * writing into it.
     */
    public FlippableQuad() {
        this.texCoords = FlippableQuad.TEXCOORDS;
        this.baseTexCoords = FlippableQuad.TEXCOORDS;
        this.texCoordBuffer = BufferUtil.createFloatBuffer(this.texCoords);
    }
    
    /**
     * Only the buffer is rebuilt; the texCoords array keeps the last flipped values.
     */
    protected final void resetTexCoords() {
        this.texCoordBuffer = BufferUtil.createFloatBuffer(this.baseTexCoords);
    }
    
    /**
     * flipX inverts U and flipY inverts V, always starting from the base array. Calling (true,false)
     * twice is still one horizontal flip, and (false,false) restores the base. For example,
     * (true,false) yields {1,0,0,0,1,1,0,1}.
     */
    protected final void setFlip(final boolean flipX, final boolean flipY) {
        float[] baseTexCoords = this.baseTexCoords;
        if (flipX) {
            baseTexCoords = new float[] { invert(baseTexCoords[0]), baseTexCoords[1], invert(baseTexCoords[2]), baseTexCoords[3], invert(baseTexCoords[4]), baseTexCoords[5], invert(baseTexCoords[6]), baseTexCoords[7] };
        }
        if (flipY) {
            baseTexCoords = new float[] { baseTexCoords[0], invert(baseTexCoords[1]), baseTexCoords[2], invert(baseTexCoords[3]), baseTexCoords[4], invert(baseTexCoords[5]), baseTexCoords[6], invert(baseTexCoords[7]) };
        }
        this.texCoords = baseTexCoords;
        this.texCoordBuffer = BufferUtil.createFloatBuffer(this.texCoords);
    }
    
    static {
        VERTICES = new float[] { -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f };
        TEXCOORDS = new float[] { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };
        VERTEX_BUFFER = BufferUtil.createFloatBuffer(FlippableQuad.VERTICES);
    }
}
