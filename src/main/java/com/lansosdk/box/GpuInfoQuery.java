/*
 * Reads the GPU renderer string by making a throwaway OpenGL ES 2 context current on a short-lived
 * thread, and caches it in a static field. getGpuInfo starts the query only while nothing is
 * cached and waits at most one second. run builds a display, config, context and small pbuffer
 * surface, reads the string, then tears everything down.
 */
package com.lansosdk.box;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public final class GpuInfoQuery implements Runnable
{
    /**
     * Shared by all callers. Null means the string has not been read yet or the query failed, and
     * the next getGpuInfo tries again.
     */
    private static String gpuInfo;

    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;


    public static String getGpuInfo()
    {
        if (gpuInfo == null)
        {
            final GpuInfoQuery query = new GpuInfoQuery();
            Thread thread = new Thread(query);
            thread.start();
            try
            {
                // If the thread has not finished within 1000 ms, the field may still be null here
                // and may be set later when run completes.
                thread.join(1000);
            } catch (Exception e)
            {
                e.printStackTrace();
                gpuInfo = null;
            }
        }

        return gpuInfo;
    }

    public GpuInfoQuery()
    {
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    @Override
    public final void run()
    {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay != EGL14.EGL_NO_DISPLAY)
        {
            int[] version = new int[2];
            // A failed initialize resets the display so that the teardown below is skipped.
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) eglDisplay = EGL14.EGL_NO_DISPLAY;
            else
            {
                int[] attribList = new int[]
                        {
                                EGL14.EGL_RED_SIZE, 8,
                                EGL14.EGL_GREEN_SIZE, 8,
                                EGL14.EGL_BLUE_SIZE, 8,
                                EGL14.EGL_ALPHA_SIZE, 8,
                                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                                EGL14.EGL_NONE
                        };
                EGLConfig[] config = new EGLConfig[1];
                int[] numConfig = new int[1];
                if (EGL14.eglChooseConfig(eglDisplay, attribList, 0, config, 0, config.length, numConfig, 0) && numConfig[0] > 0)
                {
                    int[] attrib_list =
                            {
                                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                                    EGL14.EGL_NONE
                            };

                    eglContext = EGL14.eglCreateContext(eglDisplay, config[0], EGL14.EGL_NO_CONTEXT, attrib_list, 0);
                    if (eglContext != null)
                    {
                        // The pbuffer exists only so the context can be made current; nothing is
                        // drawn to it.
                        int[] surfaceAttribs =
                                {
                                        EGL14.EGL_WIDTH, 10,
                                        EGL14.EGL_HEIGHT, 100,
                                        EGL14.EGL_NONE
                                };
                        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, config[0], surfaceAttribs, 0);
                    }
                }
            }
        }

        // The string is read only when the context and surface can be made current; otherwise
        // gpuInfo is set to null.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
        {
            gpuInfo = null;
        } else
        {
            gpuInfo = GlUtil.getRendererInfo();
        }

        if (eglDisplay != EGL14.EGL_NO_DISPLAY)
        {
            // Teardown runs only when a display was initialized. eglReleaseThread unbinds the
            // context from this thread before the display is terminated.
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }

        // The fields go back to the NO_ values so the object holds no stale handles.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
