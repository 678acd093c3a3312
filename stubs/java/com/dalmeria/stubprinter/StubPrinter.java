/*
 * A stand-in for the Bluetooth badge printer, a device this host lacks. Written from its one caller,
 * com.dalmeria.inevent.helper.PrinterHelper, and speaking the protocol PrinterHelper speaks over its
 * RFCOMM socket. Plain Java over two streams: in a Robolectric test they are the far ends of the
 * socket's ShadowBluetoothSocket, getOutputStreamSink() (what the app writes) and
 * getInputStreamFeeder() (what the app reads).
 *
 * The protocol, as PrinterHelper speaks it:
 * - handshake: the app sends the key's bytes, with no terminator; the printer answers
 *   {"status":"ok"}, or {"status":"error"} for another key;
 * - print: the app sends a JSON header {"size":N,"mode":{"width":62,"height":55},"modes":[...]};
 *   the printer answers {"status":"ok"}, reads the N bytes of the label (a PNG) and answers
 *   {"status":"ok"} once it is "printed". A header it refuses (before a good handshake, or with
 *   no size) gets {"status":"error"} twice, because the app reads a second reply either way.
 * Each reply is flushed on its own, as the app takes it in one read.
 *
 * It keeps the handshakes, the headers and the labels it received, for a test to read.
 */
package com.dalmeria.stubprinter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class StubPrinter {

    /** The key PrinterHelper sends. */
    public static final String KEY = "PRINTER_KEY_PLACEHOLDER";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final String key;
    private final List<String> headers = new ArrayList<String>();
    private final List<byte[]> labels = new ArrayList<byte[]>();
    private int handshakes;
    private boolean keyAccepted;
    private volatile boolean running;

    public StubPrinter(InputStream fromApp, OutputStream toApp, String key) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.key = key;
    }

    /** Starts answering on a daemon thread of its own. */
    public synchronized void start() {
        running = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "StubPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    /** The number of handshakes with the right key. */
    public synchronized int getHandshakes() {
        return handshakes;
    }

    /** The JSON headers received, in order. */
    public synchronized List<String> getHeaders() {
        return new ArrayList<String>(headers);
    }

    /** The labels received, in order: the bytes of each image (a PNG from LabelBuilder). */
    public synchronized List<byte[]> getLabels() {
        return new ArrayList<byte[]>(labels);
    }

    /** The last label received, or null. */
    public synchronized byte[] getLastLabel() {
        return labels.isEmpty() ? null : labels.get(labels.size() - 1);
    }

    private void serve() {
        while (running) {
            try {
                int first = readByte();
                if (first == '{') {
                    handleHeader();
                } else {
                    handleHandshake(first);
                }
            } catch (EndOfStream e) {
                return;
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void handleHandshake(int first) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        got.write(first);
        for (int i = 1; i < key.length(); i++) {
            got.write(readByte());
        }
        boolean ok = key.equals(new String(got.toByteArray(), UTF8));
        synchronized (this) {
            keyAccepted = ok;
            if (ok) {
                handshakes++;
            }
        }
        reply(ok ? "ok" : "error");
    }

    private void handleHeader() throws IOException {
        // The header holds no strings, so it ends where its braces balance.
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        got.write('{');
        int depth = 1;
        while (depth > 0) {
            int b = readByte();
            got.write(b);
            if (b == '{') {
                depth++;
            } else if (b == '}') {
                depth--;
            }
        }
        String header = new String(got.toByteArray(), UTF8);
        long size = -1;
        try {
            JsonObject json = new JsonParser().parse(header).getAsJsonObject();
            size = json.get("size").getAsLong();
        } catch (RuntimeException e) {
            size = -1;
        }
        boolean accepted;
        synchronized (this) {
            headers.add(header);
            accepted = keyAccepted && size > 0;
        }
        if (!accepted) {
            reply("error");
            // Gives the app time to take the first reply before the second one follows.
            for (int i = 0; i < 6; i++) {
                pause();
            }
            reply("error");
            return;
        }
        reply("ok");

        ByteArrayOutputStream label = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        long left = size;
        while (left > 0) {
            int n = read(buffer, (int) Math.min(left, buffer.length));
            label.write(buffer, 0, n);
            left -= n;
        }
        synchronized (this) {
            labels.add(label.toByteArray());
        }
        reply("ok");
    }

    /**
     * Reads one byte. A pipe whose writing thread has ended throws until the app writes again from
     * a live thread, so that is waited out while running.
     */
    private int readByte() throws IOException {
        byte[] one = new byte[1];
        read(one, 1);
        return one[0] & 0xFF;
    }

    private int read(byte[] buffer, int length) throws IOException {
        while (true) {
            try {
                int n = fromApp.read(buffer, 0, length);
                if (n < 0) {
                    throw new EndOfStream();
                }
                if (n > 0) {
                    return n;
                }
            } catch (EndOfStream e) {
                throw e;
            } catch (IOException e) {
                if (!running || "Pipe closed".equals(e.getMessage())) {
                    throw e;
                }
                pause();
            }
        }
    }

    /**
     * Writes one reply and flushes it, so that the app's single read takes it whole. A pipe whose
     * reading thread has ended refuses it until the app reads again, so that is retried a while.
     */
    private void reply(String status) throws IOException {
        byte[] bytes = ("{\"status\":\"" + status + "\"}").getBytes(UTF8);
        for (int tries = 0; ; tries++) {
            try {
                toApp.write(bytes);
                toApp.flush();
                return;
            } catch (IOException e) {
                if (!running || tries >= 100) {
                    throw e;
                }
                pause();
            }
        }
    }

    private void pause() throws IOException {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new EndOfStream();
        }
    }

    private static class EndOfStream extends IOException {
    }
}
