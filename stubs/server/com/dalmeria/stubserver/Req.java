/*
 * Part of the stand-in for the app's event server (see StubServer): one request, with its query,
 * form and multipart parameters merged, its uploaded file parts, and the signed-in person found
 * from tokenID.
 */
package com.dalmeria.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Req {

    /** One uploaded part of a multipart body. */
    public static class Part {
        public String fileName;
        public String contentType;
        public byte[] bytes;
    }

    /** host[:port] the client used, for absolute URLs in answers. */
    public final String host;
    public final Map<String, String> params = new HashMap<String, String>();
    public final Map<String, Part> files = new HashMap<String, Part>();
    private final Store store;

    Req(String host, Store store) {
        this.host = host;
        this.store = store;
    }

    static Req read(HttpExchange ex, Store store) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        Req r = new Req(host, store);
        byte[] body = StubServer.readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            int b = type.indexOf("boundary=");
            if (b >= 0) {
                String boundary = type.substring(b + "boundary=".length()).replace("\"", "");
                int semi = boundary.indexOf(';');
                if (semi >= 0) {
                    boundary = boundary.substring(0, semi);
                }
                r.readMultipart(body, boundary.trim());
            }
        } else if (body.length > 0) {
            // form fields (application/x-www-form-urlencoded)
            r.readForm(new String(body, StandardCharsets.UTF_8));
        }
        // query parameters win over body fields of the same name
        r.readForm(ex.getRequestURI().getRawQuery());
        return r;
    }

    private void readForm(String s) {
        if (s == null || s.length() == 0) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.put(k, v);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private void readMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" after the delimiter ends the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(body, delim, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // the CRLF before the delimiter
            byte[] content = new byte[Math.max(0, contentEnd - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    Part p = new Part();
                    p.fileName = fileName;
                    p.contentType = "application/octet-stream";
                    for (String line : headers.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) {
                            p.contentType = line.substring("content-type:".length()).trim();
                        }
                    }
                    p.bytes = content;
                    files.put(name, p);
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        String lower = headers.toLowerCase();
        int i = lower.indexOf("; " + key + "=\"");
        if (i < 0) {
            i = lower.indexOf(";" + key + "=\"");
            if (i < 0) {
                return null;
            }
            i += 1;
        } else {
            i += 2;
        }
        int start = i + key.length() + 2;
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- parameters ----

    /** The parameter, or null when absent. */
    public String str(String name) {
        return params.get(name);
    }

    /** The parameter, or null when absent or blank. */
    public String text(String name) {
        String v = params.get(name);
        return v == null || v.trim().length() == 0 ? null : v.trim();
    }

    /** A required integer parameter; 400 when missing or not a number. */
    public int integer(String name) {
        String v = params.get(name);
        if (v == null) {
            throw new StubServer.Fail(400, "missing parameter " + name);
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new StubServer.Fail(400, "not a number: " + name);
        }
    }

    /** An optional integer parameter. */
    public int integer(String name, int fallback) {
        return params.get(name) == null || params.get(name).trim().length() == 0 ? fallback : integer(name);
    }

    public boolean has(String name) {
        return text(name) != null;
    }

    // ---- authentication ----

    /** The person whose token is in tokenID; 401 when it is missing or unknown. */
    public JsonObject user() {
        JsonObject p = optionalUser();
        if (p == null) {
            throw new StubServer.Fail(401, "missing or unknown tokenID");
        }
        return p;
    }

    /** The person whose token is in tokenID, null when none is sent; 401 for an unknown token. */
    public JsonObject optionalUser() {
        String token = text("tokenID");
        if (token == null) {
            return null;
        }
        JsonObject p = store.personByToken(token);
        if (p == null) {
            throw new StubServer.Fail(401, "unknown tokenID");
        }
        return p;
    }

    /** The signed-in person, who must be staff or an access controller; 403 otherwise. */
    public JsonObject staffUser() {
        JsonObject p = user();
        if (!Store.flag(p, "staff") && !Store.flag(p, "accessController")) {
            throw new StubServer.Fail(403, "staff only");
        }
        return p;
    }

    /** http://host/ as the client sees this server. */
    public String baseUrl() {
        return "http://" + host + "/";
    }
}
