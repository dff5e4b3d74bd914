/*
 * Placement of one input video: file path, top-left corner and scaled size, in output-frame
 * pixels.
 */
package com.lansosdk.videoeditor;

public class VideoLayoutParam {
    public String video;
    public int x;
    public int y;
    public int scaleW;
    public int scaleH;
}
