/*
 * Helpers for the filter passes: attaching a colour texture and a 16-bit depth renderbuffer to the
 * bound framebuffer, bind and viewport calls, and building the two beauty programs from the no-op
 * vertex shader and a fragment source prefixed with HEADER.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongBeautyAdvanceFilter;
import com.lansosdk.LanSongFilter.LanSongBeautyWhiteFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;

/** Framebuffer steps of the filter passes, and the built-in beauty programs. */
final class FrameBufferUtil {
    /**
     * Gives each beauty fragment source its default float precision and the inputImageTexture
     * sampler it reads.
     */
    static final String HEADER = "precision mediump float;\nuniform sampler2D inputImageTexture;\n";

    /** On the bound framebuffer: the colour texture and a depth renderbuffer of w x h. */
    static void setupFramebuffer(int w, int h, int texture, int renderbuffer) {
        // Attachments go to whatever framebuffer is bound, so the caller binds it first; an
        // incomplete one is only logged, and both bindings are 0 on return.
        GlUtil.framebufferTexture(texture);
        GlUtil.bindRenderbuffer(renderbuffer);
        GlUtil.renderbufferStorage(w, h);
        GlUtil.framebufferRenderbuffer(renderbuffer);
        if (GlUtil.checkFramebufferStatus() != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            LSOLog.w("framebuffer not complete: " + w + "x" + h);
        }
        GlUtil.bindRenderbuffer(0);
        GlUtil.bindFramebuffer(0);
    }

    static void bind(int framebuffer) {
        GlUtil.bindFramebuffer(framebuffer);
    }

    static void unbind() {
        GlUtil.bindFramebuffer(0);
    }

    static void setViewport(int w, int h) {
        GLES20.glViewport(0, 0, w, h);
    }

    static int createBeautyProgram() {
        return BufferUtil.createProgram(LanSongFilter.NO_FILTER_VERTEX_SHADER, HEADER + LanSongBeautyAdvanceFilter.SHADER);
    }

    static int createBeautyWhiteProgram() {
        return BufferUtil.createProgram(LanSongFilter.NO_FILTER_VERTEX_SHADER, HEADER + LanSongBeautyWhiteFilter.SHADER);
    }
}
