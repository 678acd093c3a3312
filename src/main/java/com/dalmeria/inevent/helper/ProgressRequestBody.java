/*
 * Streams a file as an OkHttp request body in 4 KB reads and calls back with the whole-number
 * percentage written so far, finishing with 100 once the file is fully written. The static factory
 * is the only way to build it, and both contentLength and writeTo read the file's length from
 * disk.
 */
package com.dalmeria.inevent.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A file request body that reports the share of it written so far.
 */
public class ProgressRequestBody extends RequestBody {

    private static final int BUFFER_SIZE = 4096;

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);
    }

    private final UploadCallbacks callbacks;
    private final MediaType contentType;
    private final File file;

    private ProgressRequestBody(UploadCallbacks callbacks, MediaType contentType, File file) {
        this.callbacks = callbacks;
        this.contentType = contentType;
        this.file = file;
    }

    public static RequestBody create(UploadCallbacks callbacks, MediaType contentType, File file) {
        return new ProgressRequestBody(callbacks, contentType, file);
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long length = file.length();
        byte[] buffer = new byte[BUFFER_SIZE];
        long uploaded = 0;
        int lastPercentage = -1;
        InputStream in = new FileInputStream(file);
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                // Integer share of the length; e.g. 4096 of 10000 bytes gives 40. A length of 0
                // yields 100, avoiding a division by zero.
                int percentage = length > 0 ? (int) (100 * uploaded / length) : 100;
                // Only whole-percent changes are reported, so the notification is not flooded.
                if (percentage != lastPercentage && percentage < 100) {
                    lastPercentage = percentage;
                    callbacks.onProgressUpdate(percentage);
                }
            }
        } finally {
            in.close();
        }
        // Sent after the stream is closed, so 100 comes only once the whole file has gone to the
        // sink; if reading or writing throws, it is never sent.
        callbacks.onProgressUpdate(100);
    }
}
