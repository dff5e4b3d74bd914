/*
 * Holds a half-size quad (corners at ±0.5) that all instances share, plus per-instance texture
 * coordinates that start flipped vertically. flipTexCoordsVertically inverts V in the base array,
 * giving {0,0,1,0,0,1,1,1}. Because it always starts from the base, calling it again gives the
 * same result rather than flipping back.
 */
package com.lansosdk.box;

import java.nio.FloatBuffer;

public final class VerticalFlipQuad
{
    private static final float[] VERTICES = { -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f };
    private static final float[] TEXCOORDS_FLIPPED = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
    private static final FloatBuffer VERTEX_BUFFER = BufferUtil.createFloatBuffer(VerticalFlipQuad.VERTICES);
    private float[] texCoords;
    private float[] baseTexCoords;
    /**
     * Replaced with a new buffer on each flip, never written in place.
     */
    FloatBuffer texCoordBuffer;
    
    // Maps 0 to 1 and any other value to 0.
    private static float invert(final float n) {
        return (n == 0.0f) ? 1.0f : 0.0f;
    }
    
    public static FloatBuffer getVertexBuffer() {
        return VerticalFlipQuad.VERTEX_BUFFER;
    }
    
    public static int getVertexCount() {
        return 4;
    }
    
    public VerticalFlipQuad() {
        this.texCoords = VerticalFlipQuad.TEXCOORDS_FLIPPED;
        this.baseTexCoords = VerticalFlipQuad.TEXCOORDS_FLIPPED;
        this.texCoordBuffer = BufferUtil.createFloatBuffer(this.texCoords);
    }
    
    protected final void flipTexCoordsVertically() {
        this.texCoords = new float[] { this.baseTexCoords[0], invert(this.baseTexCoords[1]), this.baseTexCoords[2], invert(this.baseTexCoords[3]), this.baseTexCoords[4], invert(this.baseTexCoords[5]), this.baseTexCoords[6], invert(this.baseTexCoords[7]) };
        this.texCoordBuffer = BufferUtil.createFloatBuffer(this.texCoords);
    }
}
