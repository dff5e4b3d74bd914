package com.lansosdk.box;

/** A ring of preallocated ARGB frames handed from one writer thread to one reader thread. */
public class FrameRingBuffer {
    private final FrameData[] slots;
    private int writeIndex;
    private int readIndex;

    public FrameRingBuffer(int frameInts, int count) {
        slots = new FrameData[count];
        for (int i = 0; i < count; i++) {
            slots[i] = new FrameData(new int[frameInts]);
        }
    }

    public synchronized boolean canWrite() {
        return !slots[writeIndex].ready;
    }

    public synchronized boolean canRead() {
        return slots[readIndex].ready;
    }

    /** Copies the pixels into the next free slot; false when the ring is full. */
    public synchronized boolean put(int[] pixels, long timestamp, boolean endOfStream) {
        FrameData slot = slots[writeIndex];
        if (slot.ready) return false;
        System.arraycopy(pixels, 0, slot.pixels, 0, Math.min(pixels.length, slot.pixels.length));
        slot.timestamp = timestamp;
        slot.endOfStream = endOfStream;
        slot.ready = true;
        writeIndex = (writeIndex + 1) % slots.length;
        return true;
    }

    /** The oldest written frame, or null; it stays until releaseFrame. */
    public synchronized FrameData peek() {
        return slots[readIndex].ready ? slots[readIndex] : null;
    }

    public synchronized void releaseFrame() {
        if (slots[readIndex].ready) {
            slots[readIndex].ready = false;
            readIndex = (readIndex + 1) % slots.length;
        }
    }

    public synchronized void clear() {
        for (FrameData slot : slots) slot.ready = false;
        writeIndex = readIndex = 0;
    }
}
