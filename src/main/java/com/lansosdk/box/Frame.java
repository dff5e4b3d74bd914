package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/** One slot of a FrameQueue: a frame's bytes and time, and whether it waits to be read. */
public class Frame {
    public byte[] data;
    public long timestamp;
    public String timestampText;
    public int flag;
    public boolean empty = true;
    public final AtomicBoolean ready = new AtomicBoolean(false);

    public Frame(int index, byte[] data) {
        this.data = data;
    }

    public void setReady(boolean value) {
        ready.set(value);
    }
}
