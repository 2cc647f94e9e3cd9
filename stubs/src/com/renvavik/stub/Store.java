package com.renvavik.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/** The stand-in server's in-memory records, seeded from the JSON files of a data folder. */
public final class Store {
    private final Map<String, List<JSONObject>> collections = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    /** Uploaded files by the path their record holds, served under /app/public/. */
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final File dataDir;

    Store(File dataDir) {
        this.dataDir = dataDir;
        seed();
    }

    /** Drops every record and reads the data files again; the same collection in two files is joined. */
    synchronized void seed() {
        collections.clear();
        uploads.clear();
        File[] files = dataDir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            try {
                JSONObject data = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                for (String coll : data.keySet()) {
                    JSONArray rows = data.getJSONArray(coll);
                    for (int i = 0; i < rows.length(); i++) {
                        insert(coll, new JSONObject(rows.getJSONObject(i).toString()));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("bad data file " + f + ": " + e.getMessage(), e);
            }
        }
    }

    public synchronized List<JSONObject> all(String coll) {
        return collections.computeIfAbsent(coll, k -> new ArrayList<>());
    }

    public synchronized JSONObject byId(String coll, int id) {
        return find(coll, "id", id);
    }

    public synchronized JSONObject find(String coll, String key, Object value) {
        for (JSONObject o : all(coll)) {
            if (o.has(key) && String.valueOf(o.opt(key)).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    public synchronized List<JSONObject> where(String coll, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all(coll)) {
            if (p.test(o)) out.add(o);
        }
        return out;
    }

    public synchronized JSONObject insert(String coll, JSONObject rec) {
        if (!rec.has("id")) {
            int max = 0;
            for (JSONObject o : all(coll)) max = Math.max(max, o.optInt("id", 0));
            put(rec, "id", max + 1);
        }
        all(coll).add(rec);
        return rec;
    }

    public synchronized boolean remove(String coll, int id) {
        return all(coll).removeIf(o -> o.optInt("id", -1) == id);
    }

    public synchronized String keep(String path, byte[] file) {
        uploads.put(path, file);
        return path;
    }

    public synchronized byte[] upload(String path) {
        return uploads.get(path);
    }

    /** {"ok":true} with the given key/value pairs. */
    public static JSONObject ok(Object... kv) {
        JSONObject o = put(new JSONObject(), "ok", true);
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, String.valueOf(kv[i]), kv[i + 1]);
        return o;
    }

    /** JSONObject.put without Android's checked JSONException. */
    public static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The first app_settings record holding the key, flat or under "pricing" (admin's fares). */
    public synchronized double setting(String key, double def) {
        for (JSONObject rec : all("app_settings")) {
            if (rec.has(key)) return rec.optDouble(key, def);
            JSONObject pricing = rec.optJSONObject("pricing");
            if (pricing != null && pricing.has(key)) return pricing.optDouble(key, def);
        }
        return def;
    }

    /** A user's name, "" when there is no such user. */
    public synchronized String name(int userId) {
        JSONObject u = byId("users", userId);
        return u == null ? "" : u.optString("name");
    }

    public static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Things the server "sends" (codes by WhatsApp or e-mail) are written here for a run to read. */
    public synchronized void log(String line) {
        log.add(line);
        System.out.println("[stub] " + line);
        File out = new File("target/stub-server.log");
        if (out.getParentFile().isDirectory()) {
            try (FileWriter w = new FileWriter(out, true)) {
                w.write(line + "\n");
            } catch (Exception ignored) {
                // the in-memory log still has it
            }
        }
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }
}
