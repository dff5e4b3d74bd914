/*
 * Turns a GIF file into fully composited RGBA frames held in memory. The constructor reads the
 * whole file and records each image block's descriptor offset with the delay, disposal and
 * transparency from the control extension before it. start() decodes the frames in order onto one
 * shared canvas, copies a snapshot after each, applies its disposal, then drops the file bytes.
 * readFrame picks a frame by summing delays, so start() must run first.
 */
package com.lansosdk.box;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a GIF: the constructor walks its blocks for the frames and their delays, start() decodes
 * every frame (LZW) onto the canvas as RGBA, and readFrame gives the frame shown at a time.
 * A frame without a delay (0 or 1/100 s) lasts frameDurationUs.
 */
public class GifFrameReader {
    private final int width, height;
    private byte[] file;
    /**
     * 256 opaque ARGB entries, or null when the header has no global table; a frame's local table
     * replaces it.
     */
    private int[] globalTable;
    /** Per frame: offset of its image descriptor, delay in us, disposal, transparent index or -1. */
    private final List<long[]> frames = new ArrayList<>();
    private final List<byte[]> pixels = new ArrayList<>();
    private long durationUs;

    public GifFrameReader(String path, int width, int height, long frameDurationUs) {
        byte[] data;
        try (FileInputStream in = new FileInputStream(path)) {
            data = new byte[(int) new File(path).length()];
            int n = 0, r;
            while (n < data.length && (r = in.read(data, n, data.length - n)) > 0) {
                n += r;
            }
        } catch (IOException e) {
            LSOLog.e("gif can't be read: " + path, e);
            // With an empty buffer u16 gives 0 for the header size and no frames are recorded.
            data = new byte[0];
        }
        file = data;
        // A size of 0 or less falls back to the logical screen size stored at bytes 6 and 8.
        this.width = width > 0 ? width : u16(6);
        this.height = height > 0 ? height : u16(8);
        if (data.length < 13) {
            return;
        }
        int p = 13;
        if ((data[10] & 0x80) != 0) {
            // Bit 7 of byte 10 flags the table and its low three bits n give 2 << n entries: n = 7
            // means 256 entries, 768 bytes.
            globalTable = readTable(p, 2 << (data[10] & 7));
            p += 3 * (2 << (data[10] & 7));
        }
        long delayUs = frameDurationUs;
        int disposal = 0, transparent = -1;
        while (p < data.length) {
            int b = data[p] & 0xff;
            if (b == 0x21 && p + 1 < data.length) {
                if ((data[p + 1] & 0xff) == 0xF9 && p + 7 < data.length) {
                    int packed = data[p + 3] & 0xff;
                    int delay = u16(p + 4);
                    // Delays are in hundredths of a second, so 5 gives 50000 us; 0 or 1 falls back
                    // to frameDurationUs.
                    delayUs = delay > 1 ? delay * 10000L : frameDurationUs;
                    disposal = (packed >> 2) & 7;
                    transparent = (packed & 1) != 0 ? data[p + 6] & 0xff : -1;
                }
                p = skipSubBlocks(p + 2);
            } else if (b == 0x2C) {
                frames.add(new long[]{p, delayUs, disposal, transparent});
                durationUs += delayUs;
                delayUs = frameDurationUs;
                disposal = 0;
                transparent = -1;
                // The 10-byte descriptor ends in its packed byte; a local table may follow, then
                // the LZW code-size byte and the data sub-blocks.
                int packed = data[p + 9] & 0xff;
                p += 10;
                if ((packed & 0x80) != 0) {
                    p += 3 * (2 << (packed & 7));
                }
                p = skipSubBlocks(p + 1);
            } else {
                break;
            }
        }
    }

    private int u16(int p) {
        return p + 1 < file.length ? (file[p] & 0xff) | (file[p + 1] & 0xff) << 8 : 0;
    }

    private int skipSubBlocks(int p) {
        while (p < file.length && file[p] != 0) {
            p += (file[p] & 0xff) + 1;
        }
        return p + 1;
    }

    private int[] readTable(int p, int n) {
        int[] table = new int[256];
        // Entries beyond n, or past the end of the file, stay 0, which is transparent black.
        for (int i = 0; i < n && p + 3 * i + 2 < file.length; i++) {
            table[i] = 0xff000000 | (file[p + 3 * i] & 0xff) << 16 | (file[p + 3 * i + 1] & 0xff) << 8
                    | (file[p + 3 * i + 2] & 0xff);
        }
        return table;
    }

    /** Decodes every frame onto the canvas, each as RGBA bytes of width x height. */
    public void start() {
        int[] canvas = new int[width * height];
        for (long[] f : frames) {
            int p = (int) f[0];
            int left = u16(p + 1), top = u16(p + 3), w = u16(p + 5), h = u16(p + 7);
            int packed = file[p + 9] & 0xff;
            int[] table = globalTable;
            p += 10;
            if ((packed & 0x80) != 0) {
                table = readTable(p, 2 << (packed & 7));
                p += 3 * (2 << (packed & 7));
            }
            // Disposal 3 restores the canvas as it was before this frame, so it is saved first.
            int[] before = f[2] == 3 ? canvas.clone() : null;
            byte[] index = lzw(p, w * h);
            int transparent = (int) f[3];
            for (int i = 0; i < w * h; i++) {
                // With the interlace flag (bit 6) the i-th decoded row goes to its interlaced
                // place.
                int row = (packed & 0x40) != 0 ? interlacedRow(i / w, h) : i / w;
                int x = left + i % w, y = top + row;
                int c = index[i] & 0xff;
                if (c != transparent && x < width && y < height && table != null) {
                    canvas[y * width + x] = table[c];
                }
            }
            byte[] rgba = new byte[width * height * 4];
            // ARGB to RGBA bytes: 0xFF102030 becomes 0x10, 0x20, 0x30, 0xFF.
            for (int i = 0; i < canvas.length; i++) {
                rgba[4 * i] = (byte) (canvas[i] >> 16);
                rgba[4 * i + 1] = (byte) (canvas[i] >> 8);
                rgba[4 * i + 2] = (byte) canvas[i];
                rgba[4 * i + 3] = (byte) (canvas[i] >>> 24);
            }
            pixels.add(rgba);
            // Disposal 2 clears the frame's rectangle, clipped to the canvas, after its snapshot;
            // values other than 2 and 3 keep the canvas.
            if (f[2] == 2) {
                for (int y = top; y < Math.min(top + h, height); y++) {
                    Arrays.fill(canvas, y * width + left, y * width + Math.min(left + w, width), 0);
                }
            } else if (before != null) {
                canvas = before;
            }
        }
        file = null;
    }

    /** The source row of output row i of an interlaced image: rows 0,8,..; 4,12,..; 2,6,..; 1,3,.. */
    private static int interlacedRow(int i, int h) {
        // For h = 10 the passes hold 2, 1, 2 and 5 rows, so i = 3 lands first in pass 2 and maps
        // to row 2.
        int[] starts = {0, 4, 2, 1}, steps = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            int n = (h - starts[pass] + steps[pass] - 1) / steps[pass];
            if (i < n) {
                return starts[pass] + i * steps[pass];
            }
            i -= n;
        }
        return 0;
    }

    /**
     * Output stops early at the end code, a zero-length block or the end of the file, leaving the
     * remaining indices 0.
     */
    private byte[] lzw(int p, int count) {
        byte[] out = new byte[count];
        int minSize = file[p++] & 0xff;
        // For minSize 8: clear is 256, end 257, the first new code 258, and codes start 9 bits
        // wide.
        int clear = 1 << minSize, end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096], stack = new byte[4097];
        int size = minSize + 1, next = end + 1, old = -1, first = 0;
        int bits = 0, acc = 0, block = 0, n = 0;
        while (n < count) {
            // Bits are taken least significant first; block counts the bytes left in the current
            // sub-block.
            while (bits < size) {
                if (block == 0) {
                    if (p >= file.length || (block = file[p++] & 0xff) == 0) {
                        return out;
                    }
                }
                acc |= (file[p++] & 0xff) << bits;
                bits += 8;
                block--;
            }
            int code = acc & ((1 << size) - 1);
            acc >>= size;
            bits -= size;
            if (code == clear) {
                size = minSize + 1;
                next = end + 1;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            if (old == -1) {
                out[n++] = (byte) code;
                old = first = code;
                continue;
            }
            int top = 0, c = code;
            // A code not yet in the table decodes as old's string plus its own first byte.
            if (code >= next) {
                stack[top++] = (byte) first;
                c = old;
            }
            // Suffixes are pushed back to a root code, and popping the stack reverses them into
            // output order.
            while (c >= clear) {
                stack[top++] = suffix[c];
                c = prefix[c];
            }
            first = c;
            stack[top++] = (byte) c;
            while (top > 0 && n < count) {
                out[n++] = stack[--top];
            }
            // The new entry is old plus this string's first byte; the width grows when next
            // reaches 1 << size, up to 12 bits.
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << size) && size < 12) {
                    size++;
                }
            }
            old = code;
        }
        return out;
    }

    public long getDurationUs() {
        return durationUs;
    }

    /** Copies the RGBA frame shown at us (0 <= us <= the duration) into rgba. */
    public boolean readFrame(byte[] rgba, long us) {
        // Frame i covers the sum of earlier delays up to the sum including its own, and later
        // times give the last frame: with delays 100000 and 200000, 150000 gives frame 1.
        long end = 0;
        for (int i = 0; i < pixels.size(); i++) {
            end += frames.get(i)[1];
            if (us < end || i == pixels.size() - 1) {
                byte[] frame = pixels.get(i);
                System.arraycopy(frame, 0, rgba, 0, Math.min(frame.length, rgba.length));
                return true;
            }
        }
        return false;
    }

    public void release() {
        pixels.clear();
    }
}
