package com.lansosdk.box;

import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * The built-in filter programs, the quad draw, and image header sizes; and the frame pass around
 * the layers' drawing: begin clears the target to the background and sets the blend mode (3:
 * premultiplied alpha, otherwise straight alpha), end finishes the pass. And the box's decoder
 * handles: openDecoder opens a FastSeekDecoder for a file and hands out a handle, isDecoderEnd
 * tells its end of stream, closeDecoder closes it.
 */
public final class LayerShader {
    private static final Map<Long, FastSeekDecoder> decoders = new HashMap<>();
    private static long nextHandle = 1;
    private static volatile boolean ready = false;

    static void setup() {
        ready = true;
    }

    static boolean begin(float red, float green, float blue, float alpha, int mode) {
        if (!ready) {
            return false;
        }
        GLES20.glClearColor(red, green, blue, alpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(mode == 3 ? GLES20.GL_ONE : GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        return true;
    }

    static void end() {
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glFlush();
    }

    static void release() {
        ready = false;
    }

    /**
     * The layer program (LayerRenderer): colour multipliers, and a visible circle or rect in texture
     * coordinates (top left 0,0) with a border of its own colour; outside it nothing shows.
     */
    private static final String LAYER_FRAGMENT = "precision mediump float;\nvarying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\nuniform vec2 uCenter;\nuniform float uAlpha, uRed, uGreen, uBlue, uRadius,"
            + " uAspect, uLeft, uTop, uRight, uBottom, uRectOn, uCircleOn, uBorderX, uBorderY, uCircleBorder,"
            + " uBorderAlpha, uBorderRed, uBorderGreen, uBorderBlue;\n"
            + "void main() {\n  vec2 p = vTextureCoord;\n  float inside = 1.0;\n  float edge = 0.0;\n"
            + "  if (uCircleOn > 0.5) {\n    float d = length(vec2(p.x - uCenter.x, (p.y - uCenter.y) * uAspect));\n"
            + "    inside = step(d, uRadius);\n    edge = step(uRadius - uCircleBorder, d);\n"
            + "  } else if (uRectOn > 0.5) {\n"
            + "    inside = step(uLeft, p.x) * step(p.x, uRight) * step(uTop, p.y) * step(p.y, uBottom);\n"
            + "    edge = 1.0 - step(uLeft + uBorderX, p.x) * step(p.x, uRight - uBorderX)"
            + " * step(uTop + uBorderY, p.y) * step(p.y, uBottom - uBorderY);\n  }\n"
            + "  vec4 c = texture2D(sTexture, p) * vec4(uRed, uGreen, uBlue, uAlpha);\n"
            + "  gl_FragColor = inside * mix(c, vec4(uBorderRed, uBorderGreen, uBorderBlue, 1.0), edge * uBorderAlpha);\n}\n";

    /** The layer program for a 2D texture (type 0, the only one). */
    static int createProgramHandler(int type) {
        return BufferUtil.createProgram(TextureDrawer.VERTEX, LAYER_FRAGMENT);
    }

    private static int program(LanSongFilter filter) {
        return BufferUtil.createProgram(filter.getVertexShader(), FrameBufferUtil.HEADER + filter.getFragmentShader());
    }

    static int toneCurveProgram() {
        return program(new ToneCurveFilter());
    }

    static int sharpenProgram() {
        return program(new SharpenFilter());
    }

    static int grayscaleProgram() {
        return program(new GrayscaleFilter());
    }

    /** The mask blend. */
    static int maskBlendProgram() {
        return program(new LanSongMaskBlendFilter());
    }

    static int overlayProgram() {
        return program(new OverlayFilter());
    }

    /** Draws the bound quad of count vertices as a triangle strip. */
    static void drawArrays(int count) {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, count);
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    static int getImageWidth(String path) {
        return bounds(path).outWidth;
    }

    static int getImageHeight(String path) {
        return bounds(path).outHeight;
    }

    /** Opens a decoder for the file; 0 when it has no decodable video. */
    public static synchronized long openDecoder(String path) {
        FastSeekDecoder decoder = new FastSeekDecoder(path);
        if (!decoder.isReady()) {
            return 0L;
        }
        decoders.put(nextHandle, decoder);
        return nextHandle++;
    }

    public static synchronized boolean isDecoderEnd(long handle) {
        FastSeekDecoder decoder = decoders.get(handle);
        return decoder == null || decoder.isEnd();
    }

    public static synchronized void closeDecoder(long handle) {
        FastSeekDecoder decoder = decoders.remove(handle);
        if (decoder != null) {
            decoder.release();
        }
    }

    public static synchronized FastSeekDecoder decoderOf(long handle) {
        return decoders.get(handle);
    }
}
