/*
 * Makes one external OES texture id with linear filtering and clamp-to-edge wrapping, then leaves
 * that target bound to 0. It needs a current GL context.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

final class TextureHelper {
    /** An external (OES) texture for a SurfaceTexture. */
    static int createTexture() {
        int[] ids = new int[1];
        GlUtil.genTextures(1, ids, 0);
        int target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GlUtil.bindTexture(target, ids[0]);
        GlUtil.texParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtil.texParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures support only CLAMP_TO_EDGE wrapping, so these two settings match what
        // the OES extension allows.
        GlUtil.texParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.texParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.bindTexture(target, 0);
        return ids[0];
    }
}
