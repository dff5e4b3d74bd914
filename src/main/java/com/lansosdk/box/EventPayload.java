package com.lansosdk.box;

/** RGBA pixels of a thumbnail, posted as message 314 and turned into a Bitmap by FeedbackHandler. */
public class EventPayload {
    public byte[] data;
    public int width;
    public int height;

    public EventPayload(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
