/*
 * Creates an EGL display, an OpenGL ES 2.0 context and a pbuffer surface, so that GL work can run
 * without a window, and tears them down again. createPbufferSurface must succeed before
 * makeCurrent, which throws if the binding fails. release destroys the surface and context,
 * terminates the display and resets all three handles to their EGL "none" values.
 */
package com.lansosdk.box;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public final class OffscreenEglCore {
	private EGLDisplay display = EGL14.EGL_NO_DISPLAY;

	private EGLContext context = EGL14.EGL_NO_CONTEXT;

	private EGLSurface surface = EGL14.EGL_NO_SURFACE;

	/**
	 * Binds the pbuffer as both draw and read surface on the calling thread; GL calls on that
	 * thread then go to this context.
	 */
	protected final void makeCurrent() {
		if (!EGL14.eglMakeCurrent(this.display, this.surface, this.surface, this.context))
			throw new RuntimeException("eglMakeCurrent failed");
	}

	/**
	 * Creates an EGL context and an off-screen rendering surface.
	 * 
	 * @param width
	 *            the width of the rendering surface
	 * @param height
	 *            the height of the rendering surface
	 */
	protected final boolean createPbufferSurface(int width, int height) {
		
		this.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (this.display == EGL14.EGL_NO_DISPLAY) {
			return false;
		}
		
		// fetch EGL version
		int[] version = new int[2];
		// eglInitialize writes the major version into version[0] and the minor version into
		// version[1]. On failure the display is reset, so release skips the teardown.
		if (!EGL14.eglInitialize(this.display, version, 0, version, 1)) {
			this.display = EGL14.EGL_NO_DISPLAY;
			return false;
		}
		
		// configure EGL
		int[] attribs = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
				EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_DEPTH_SIZE, 8, EGL14.EGL_STENCIL_SIZE, 8, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Asks for one ES2-renderable, pbuffer-capable config with 8-bit RGBA, depth and stencil.
		// Failures from here on leave the display initialised, and release still tears it down
		// because the display is set.
		if (!EGL14.eglChooseConfig(this.display, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0)
			return false;

		// request OpenGL ES 2.0
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		this.context = EGL14.eglCreateContext(this.display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		if (this.context == EGL14.EGL_NO_CONTEXT)
			return false;

		// The pbuffer gets exactly the requested width and height.
		int[] surfaceParams = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };

		this.surface = EGL14.eglCreatePbufferSurface(this.display, configs[0], surfaceParams, 0);
		if (this.surface == EGL14.EGL_NO_SURFACE) {
			return false;
		}
		return true;
	}

	public final EGLContext getContext() {
		return this.context;
	}

	/**
	 * A second call only resets the fields, because the display check fails after the first call.
	 */
	protected final void release() {
		if (this.display != EGL14.EGL_NO_DISPLAY) {
			EGL14.eglDestroySurface(this.display, this.surface);
			EGL14.eglDestroyContext(this.display, this.context);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(this.display);
		}
		this.display = EGL14.EGL_NO_DISPLAY;
		this.context = EGL14.EGL_NO_CONTEXT;
		this.surface = EGL14.EGL_NO_SURFACE;
	}
}
