/*
 * Wraps a response body and reports download progress as a whole percent while its source is read.
 * It also declares the listener that ProgressRequestBody uses. source builds the counting source
 * once and returns that same one afterwards, so bytes already buffered are neither lost nor
 * counted twice.
 */
package com.up72.childrendub.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 读取时报告百分比进度的响应体
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        void onProgress(int progress);
    }

    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                long read = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long n = super.read(sink, byteCount);
                    // End of stream returns -1, which adds nothing, so the last read repeats the
                    // final percent.
                    read += n == -1 ? 0 : n;
                    long total = contentLength();
                    if (total > 0) {
                        // 300 of 1200 bytes gives 25; an unknown length (-1) skips reporting.
                        listener.onProgress((int) (read * 100 / total));
                    }
                    return n;
                }
            });
        }
        return source;
    }
}
