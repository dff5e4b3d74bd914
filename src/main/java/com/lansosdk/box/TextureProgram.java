package com.lansosdk.box;

import java.nio.FloatBuffer;

/**
 * A GL program that draws one textured quad with an MVP matrix and a texture matrix.
 */
interface TextureProgram {
    void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, int coordsPerVertex,
              int vertexStride, float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride);
}
