/*
 * Part of the stand-in for the app's event server (see StubServer): its in-memory store. It is
 * filled from the seed file /stubserver-seed.json (stubs/data): each top-level array there becomes
 * a table of JSON objects, "company" is the one company, and day offsets plus "HH:mm" times are
 * turned into dates relative to today (UTC). Handlers read and change the tables.
 */
package com.dalmeria.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

    /** A file kept by file.create or material.upload, served at /files/<id>/<name>. */
    public static class StoredFile {
        public int fileID;
        public String name;
        public String contentType;
        public byte[] bytes;
    }

    public static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Today's 00:00 UTC when the store was loaded; seed day offsets count from it. */
    public final long today;
    public JsonObject company;
    private final Map<String, List<JsonObject>> tables = new HashMap<String, List<JsonObject>>();
    /** token -> personID; every seeded tokenID plus those issued by sign-in. */
    public final Map<String, Integer> tokens = new HashMap<String, Integer>();
    public final Map<Integer, StoredFile> files = new HashMap<Integer, StoredFile>();

    public Store(JsonObject seed) {
        long now = System.currentTimeMillis();
        today = now - (now % DAY_MS);
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (e.getValue().isJsonArray()) {
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonElement row : e.getValue().getAsJsonArray()) {
                    JsonObject o = row.getAsJsonObject();
                    // "minutesAgo" counts back from the load: it becomes "time" (epoch ms)
                    if (o.has("minutesAgo")) {
                        o.addProperty("time", now - o.remove("minutesAgo").getAsLong() * 60000L);
                    }
                    rows.add(o);
                }
                tables.put(e.getKey(), rows);
            }
        }
        company = seed.has("company") ? seed.getAsJsonObject("company") : new JsonObject();
        for (JsonObject p : table("people")) {
            if (p.has("tokenID")) {
                tokens.put(p.get("tokenID").getAsString(), p.get("personID").getAsInt());
            }
        }
        // seed files: {fileID, name, contentType, text | base64}
        for (JsonObject f : table("files")) {
            StoredFile file = new StoredFile();
            file.fileID = f.get("fileID").getAsInt();
            file.name = str(f, "name");
            file.contentType = str(f, "contentType");
            file.bytes = f.has("base64") ? Base64.getDecoder().decode(str(f, "base64"))
                    : str(f, "text").getBytes(StandardCharsets.UTF_8);
            files.put(file.fileID, file);
        }
    }

    /** The next free file id. */
    public int nextFileId() {
        int max = 0;
        for (Integer id : files.keySet()) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    /** Reads the seed from the stream, or from /stubserver-seed.json on the class path when null. */
    public static Store fromSeed(InputStream in) throws IOException {
        InputStream src = in != null ? in : Store.class.getResourceAsStream("/stubserver-seed.json");
        if (src == null) {
            throw new IOException("/stubserver-seed.json is not on the class path");
        }
        try {
            JsonObject seed = new JsonParser().parse(new InputStreamReader(src, StandardCharsets.UTF_8)).getAsJsonObject();
            return new Store(seed);
        } finally {
            if (in == null) {
                src.close();
            }
        }
    }

    // ---- tables ----

    /** The rows of a table; an unknown table is created empty. */
    public List<JsonObject> table(String name) {
        List<JsonObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<JsonObject>();
            tables.put(name, rows);
        }
        return rows;
    }

    /** The first row whose field equals the value (compared as text), or null. */
    public JsonObject find(String table, String field, Object value) {
        for (JsonObject row : table(table)) {
            if (eq(row, field, value)) {
                return row;
            }
        }
        return null;
    }

    /** Like find, but 404 when there is none. */
    public JsonObject get(String table, String field, Object value) {
        JsonObject row = find(table, field, value);
        if (row == null) {
            throw new StubServer.Fail(404, "no " + field + " " + value);
        }
        return row;
    }

    /** All rows whose field equals the value. */
    public List<JsonObject> where(String table, String field, Object value) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject row : table(table)) {
            if (eq(row, field, value)) {
                out.add(row);
            }
        }
        return out;
    }

    public static boolean eq(JsonObject row, String field, Object value) {
        JsonElement v = row.get(field);
        return v != null && !v.isJsonNull() && v.isJsonPrimitive() && v.getAsString().equals(String.valueOf(value));
    }

    /** The next free id of the field in the table. */
    public int nextId(String table, String field) {
        int max = 0;
        for (JsonObject row : table(table)) {
            if (row.has(field)) {
                max = Math.max(max, row.get(field).getAsInt());
            }
        }
        return max + 1;
    }

    // ---- field helpers ----

    public static boolean flag(JsonObject o, String field) {
        JsonElement v = o.get(field);
        if (v == null || v.isJsonNull()) {
            return false;
        }
        String s = v.getAsString();
        return s.equals("true") || s.equals("1");
    }

    public static String str(JsonObject o, String field) {
        JsonElement v = o.get(field);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    public static int num(JsonObject o, String field) {
        JsonElement v = o.get(field);
        return v == null || v.isJsonNull() || v.getAsString().length() == 0 ? 0 : v.getAsInt();
    }

    /** The int values of a JSON array field; the array is created when absent. */
    public static JsonArray ids(JsonObject o, String field) {
        if (!o.has(field) || !o.get(field).isJsonArray()) {
            o.add(field, new JsonArray());
        }
        return o.getAsJsonArray(field);
    }

    public static boolean containsId(JsonArray array, int id) {
        for (JsonElement e : array) {
            if (e.getAsInt() == id) {
                return true;
            }
        }
        return false;
    }

    public static void removeId(JsonArray array, int id) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).getAsInt() == id) {
                array.remove(i);
            }
        }
    }

    /** A shallow copy without the named fields. */
    public static JsonObject copy(JsonObject o, String... without) {
        JsonObject c = new JsonObject();
        outer:
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            for (String w : without) {
                if (w.equals(e.getKey())) {
                    continue outer;
                }
            }
            c.add(e.getKey(), e.getValue());
        }
        return c;
    }

    // ---- dates ----

    /** Epoch ms of a seed day offset and "HH:mm" time (UTC). */
    public long at(int day, String hhmm) {
        String[] p = (hhmm == null || hhmm.length() == 0 ? "00:00" : hhmm).split(":");
        return today + day * DAY_MS + (Integer.parseInt(p[0]) * 60L + Integer.parseInt(p[1])) * 60000L;
    }

    /** Epoch ms of a row's "time" (for "end" plus its "minutes"), else of its "day" plus field ("begin"/"end"). */
    public long rowTime(JsonObject row, String field) {
        if (row.has("time")) {
            return row.get("time").getAsLong() + ("end".equals(field) ? num(row, "minutes") * 60000L : 0);
        }
        return at(num(row, "day"), str(row, field));
    }

    // ---- people and tokens ----

    public JsonObject person(int personID) {
        return find("people", "personID", personID);
    }

    public JsonObject personByToken(String token) {
        Integer id = tokens.get(token);
        return id == null ? null : person(id);
    }

    /** A person by e-mail or username, case-insensitive. */
    public JsonObject personByLogin(String login) {
        for (JsonObject p : table("people")) {
            if (str(p, "email").equalsIgnoreCase(login) || str(p, "username").equalsIgnoreCase(login)) {
                return p;
            }
        }
        return null;
    }

    /** A fresh token for the person; the older ones stay valid. */
    public String issueToken(JsonObject person) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, person.get("personID").getAsInt());
        person.addProperty("tokenID", token);
        return token;
    }

    public boolean isEnrolled(JsonObject person, int eventID) {
        return containsId(ids(person, "events"), eventID);
    }
}
