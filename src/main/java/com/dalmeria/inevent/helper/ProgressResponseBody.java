/*
 * Wraps a response body so that each read from it reports four things to an optional listener: the
 * running byte count, the total length, the percentage, and whether the end was reached. Type and
 * length pass through from the wrapped body; only the source is replaced.
 */
package com.dalmeria.inevent.helper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * A response body that reports how much of it has been read.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        void update(long bytesRead, long contentLength, int percentage, boolean done);
    }

    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once and cached, so all readers share one counting source; wrapping again would
        // restart the count.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // A read returning -1 still notifies, with done true and the total unchanged.
                boolean done = bytesRead == -1;
                totalBytesRead += done ? 0 : bytesRead;
                long length = responseBody.contentLength();
                // At the end this is 100; with an unknown (-1) or zero length it stays 0 until
                // then. E.g. 500 of 2000 bytes read gives 25.
                int percentage = done ? 100 : (length > 0 ? (int) (100 * totalBytesRead / length) : 0);
                if (progressListener != null) {
                    progressListener.update(totalBytesRead, length, percentage, done);
                }
                return bytesRead;
            }
        };
    }
}
