/*
 * Holds the vertex and fragment source of a filter, with a flag that tells the renderer to compile
 * them. Every accessor locks the instance.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

/** A filter whose shaders the renderer compiles itself, again whenever they change. */
public class CustomShaderFilter extends LanSongFilter {
    private String vertexSource = NO_FILTER_VERTEX_SHADER, fragmentSource = NO_FILTER_FRAGMENT_SHADER;
    /**
     * Starts true, so the first check reports a change and the default pass-through shaders get
     * compiled.
     */
    private boolean shaderChanged = true;

    public synchronized boolean isShaderChanged() {
        return shaderChanged;
    }

    public synchronized String getVertexSource() {
        return vertexSource;
    }

    public synchronized String getFragmentSource() {
        return fragmentSource;
    }

    public synchronized void clearShaderChanged() {
        shaderChanged = false;
    }
}
