/*
 * Renders the next frame on the runnable's layer renderer, or on its frame renderer when no layer
 * renderer is set, then calls the matching rendered callback.
 */
package com.lansosdk.box;

final class VideoOneDoStepRunnable implements Runnable {
    private VideoOneDoRunnable runnable;

    VideoOneDoStepRunnable(VideoOneDoRunnable target) {runnable = target;}

    @Override public final void run(){
        if (runnable.layerRender!= null) {
            runnable.layerRender.renderNext();
            runnable.onLayerRendered();
        } else if(runnable.frameRender!=null){
            runnable.frameRender.renderNext();
            runnable.onFrameRendered();
        }
    }
}
