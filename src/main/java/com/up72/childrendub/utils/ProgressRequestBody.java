/*
 * Wraps a request body and reports upload progress as a whole percent while the wrapped body
 * writes. The content type and length come from the wrapped body. writeTo routes the bytes through
 * a forwarding sink that counts them and calls the listener after each write.
 */
package com.up72.childrendub.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 写出时报告百分比进度的请求体
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody body;
    private final ProgressResponseBody.ProgressListener listener;

    public ProgressRequestBody(RequestBody body, ProgressResponseBody.ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once; when the length is unknown (-1) or 0, no progress is reported at all.
        final long total = contentLength();
        BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            long written = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                if (total > 0) {
                    // The percent is cumulative bytes times 100 over the total: 512 of 2048 bytes
                    // gives 25.
                    listener.onProgress((int) (written * 100 / total));
                }
            }
        });
        body.writeTo(progressSink);
        // Flushing pushes the buffered bytes through the counting sink into the real one before
        // writeTo returns.
        progressSink.flush();
    }
}
