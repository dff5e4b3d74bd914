/*
 * Wraps a view's Surface as an EGL window surface on a shared EglCore. createSurface must succeed
 * before makeCurrent, swapBuffers or setPresentationTime can be used. release destroys only the
 * EGL surface, not the Surface or the core. A second release call does nothing.
 */
package com.lansosdk.box;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/** The EGL surface of a view's Surface, on an EglCore. */
final class EglWindowSurface {
    private final EglCore core;
    private final Surface surface;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    EglWindowSurface(EglCore core, Surface surface) {
        this.core = core;
        this.surface = surface;
    }

    /**
     * Returns false for a null or no longer valid Surface. In that case eglSurface stays
     * EGL_NO_SURFACE.
     */
    boolean createSurface() {
        if (surface == null || !surface.isValid()) {
            return false;
        }
        eglSurface = core.createWindowSurface(surface);
        return eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE;
    }

    void makeCurrent() {
        core.makeCurrent(eglSurface);
    }

    /**
     * Sets the time in nanoseconds that goes with the next swapped frame.
     */
    void setPresentationTime(long ns) {
        EGLExt.eglPresentationTimeANDROID(core.getDisplay(), eglSurface, ns);
    }

    boolean swapBuffers() {
        return core.swapBuffers(eglSurface);
    }

    void release() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            core.releaseSurface(eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }
}
