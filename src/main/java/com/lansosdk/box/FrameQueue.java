/*
 * A fixed ring of preallocated frame slots passed between a producer and a consumer. Each slot's
 * ready flag decides who owns it. The put methods fill only a slot that is not ready and then set
 * the flag. peekFrame returns the ready slot at the read index, and releaseFrame clears it and
 * moves on. A full queue rejects writes and an empty one returns null rather than blocking, and
 * every public method synchronizes on the queue.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;

/**
 * 维护一个循环帧缓冲区，支持并发的生产和消费线程。
 * 使用环形缓冲区结构，通过读写索引实现FIFO队列操作。
 */
public final class FrameQueue {
    private int writeIndex = 0; // 生产者写索引
    private int readIndex = 0; // 消费者读索引
    private List<Frame> slots = new ArrayList<>();
    /**
     * Bytes per frame; only input of exactly this length is copied.
     */
    private int frameSize;

    private int capacity = 5; // 默认

    public FrameQueue(int perFrameSize) {
        this.frameSize = perFrameSize;

        for (int i = 0; i < this.capacity; i++) {
            byte[] buffer = ByteArrayUtils.allocate(perFrameSize); // 一帧分配到内存。
            // A failed allocation skips the slot without any error; the queue holds one slot less.
            if (buffer != null) {
                Frame frame = new Frame(i, buffer);
                slots.add(frame);
            }
        }
        // Capacity is reset to the number of slots actually allocated, so both indices wrap at
        // that count. If every allocation fails it is 0, and all reads and writes fail.
        capacity = slots.size();

    }


    public FrameQueue(int perFrameSize, int cap) {
        this.capacity = cap;
        this.frameSize = perFrameSize;

        for (int i = 0; i < capacity; i++) {
            byte[] buffer = ByteArrayUtils.allocate(perFrameSize); // 一帧分配到内存。 
            if (buffer != null) {
                Frame frame = new Frame(i, buffer);
                slots.add(frame);
            }
        }
        capacity = slots.size();
    }


    /**
     * Reads the ready flag of the next write slot.
     */
    public final synchronized boolean canWrite() {
        return writeIndex < capacity && slots != null && !slots.get(writeIndex).ready.get();
    }

    /**
     * 写入一帧数据到队列
     *
     * @param data 帧数据
     * @return 是否写入成功
     */
    public synchronized boolean putFrame(byte[] data, long timestamp) {
        if (writeIndex >= capacity || slots == null) {
            return false;
        }
        Frame slot = slots.get(writeIndex);

        if (slot.ready.get()) {
            return false;
        } else {

            // Null or wrongly sized data leaves the slot's old bytes in place and marks it empty.
            // Timestamp and ready are still set.
            if (data != null && data.length == this.frameSize) {
                slot.empty = false;
                ByteArrayUtils.copyBytes(data, 0, slot.data, 0, this.frameSize);
            } else {
                slot.empty = true;
            }

            slot.timestamp = timestamp;
            slot.timestampText = String.valueOf(timestamp);
            slot.flag = 0;
            slot.setReady(true); // 标记为可读。

            // Wraps to 0 at capacity: with 5 slots, writes go to 0, 1, 2, 3, 4, then 0 again.
            writeIndex++;
            if (writeIndex == capacity) {
                writeIndex = 0;
            }

            return true;
        }
    }


    /**
     * 写入一帧数据到队列
     *
     * @param data 帧数据
     * @return 是否写入成功
     */
    public synchronized boolean putFrameWithFlag(byte[] data, long timestamp, int flg) {
        if (writeIndex >= capacity || slots == null) {
            return false;
        }
        Frame slot = slots.get(writeIndex);

        if (slot.ready.get()) {
            return false;
        } else {
            if (data != null && data.length == this.frameSize) {
                slot.empty = false;
                // Flagged frames are copied into data, as in putFrame.
                ByteArrayUtils.copyBytes(data, 0, slot.data, 0, this.frameSize);
            } else {
                slot.empty = true;
            }
            slot.timestamp = timestamp;
            slot.timestampText = String.valueOf(timestamp);
            slot.flag = flg;
            slot.setReady(true); // 标记为可读。
            writeIndex++;
            if (writeIndex == capacity) {
                writeIndex = 0;
            }
            return true;
        }
    }


    /**
     * 检查是否可以读取数据
     *
     * @return 是否有帧可读
     */
    public synchronized boolean canRead() {
        boolean can = false;
        if (readIndex < capacity && slots != null) {
            return slots.get(readIndex).ready.get();
        }
        return can;
    }

    /**
     * 读取一帧数据
     *
     * @return 帧数据，如果没有可读数据返回null
     */
    public synchronized Frame peekFrame() {
        if (readIndex < capacity && slots != null) {
            // The slot itself is returned, not a copy. Its data stays valid only until
            // releaseFrame hands it back to the writer.
            Frame slot = slots.get(readIndex);
            if (slot.ready.get()) {
                return slot;
            }
            return null;

        } else {
            return null;
        }

    }

    public synchronized void releaseFrame() {

        if (readIndex < capacity && slots != null) {
            Frame slot = slots.get(readIndex);
            if (slot.ready.get()) {

                // Clearing ready before moving on is what lets the writer reuse this slot.
                slot.setReady(false);

                // 移动读位置到下一个位置
                readIndex++;
                if (readIndex >= capacity) {
                    readIndex = 0;
                }//从头开始读取
            }
        }
    }


    /**
     * After clear, slots is null and every check returns false or null, so the queue cannot be
     * used again.
     */
    public synchronized void clear() {
        if (slots != null) {
            slots.clear();
            slots = null;
        }
    }
}
