/*
 * The constructor opens the file, truncating it, and errors are logged instead of thrown. If
 * opening fails, out stays null and every write does nothing. close() nulls out, so a later write
 * or a second close does nothing.
 */
package com.lansosdk.box;


import java.io.FileOutputStream;
import java.io.IOException;

/** Appends byte arrays to a file. */
public class StreamWriter {
    private FileOutputStream out;

    public StreamWriter(String path) {
        try {
            out = new FileOutputStream(path);
        } catch (IOException e) {
            LSOLog.e("StreamWriter open error " + path, e);
        }
    }

    public void write(byte[] data) {
        try {
            if (out != null) out.write(data);
        } catch (IOException e) {
            LSOLog.e("StreamWriter write error", e);
        }
    }

    public void close() {
        try {
            if (out != null) out.close();
        } catch (IOException ignored) {
        }
        out = null;
    }
}
