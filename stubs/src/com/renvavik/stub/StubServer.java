package com.renvavik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server (the site behind app/api.php), which can't be had here. It runs
 * in-process on a loopback port and answers /app/api.php?action=... (GET query, POST form or
 * multipart) with PHPSESSID cookie sessions, from an in-memory store seeded from stubs/data.
 * The actions live in the Actions classes named below; uploaded files are served under
 * /app/public/ by the path their record holds; other paths under /app/ are site pages.
 */
public final class StubServer {
    private static final String[] MODULES = {
        "AuthActions", "AdminActions", "AccountActions", "RideActions", "DriverPageActions",
        "PlaceActions", "PassengerPageActions", "SiteActions",
    };

    private final HttpServer http;
    private final Store store;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();

    private StubServer(File dataDir) throws Exception {
        store = new Store(dataDir);
        for (String name : MODULES) {
            try {
                Class<?> c = Class.forName("com.renvavik.stub." + name);
                ((Actions) c.getDeclaredConstructor().newInstance()).register(handlers);
            } catch (ClassNotFoundException missing) {
                // that group of actions is not part of this build
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/app/", this::serve);
        http.start();
    }

    /** Starts on a free loopback port with the data of stubs/data (or -Dstub.data). */
    public static StubServer start() {
        try {
            return new StubServer(new File(System.getProperty("stub.data", "stubs/data")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/app";
    }

    public Store store() { return store; }

    /** Back to the seeded records, with no sessions. */
    public void reset() {
        store.seed();
        sessions.clear();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().substring("/app/".length());
            if (path.startsWith("public/")) {
                byte[] file = store.upload(path.substring("public/".length()));
                ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
                if (file != null) ex.getResponseBody().write(file);
                return;
            }
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            // the action comes from the query: a form field may also be named "action"
            String action = path.equals("api.php") ? params.getOrDefault("action", "") : "page:" + path;
            readBody(ex, params, files);

            String sid = null;
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String header : cookies) {
                    for (String part : header.split(";")) {
                        String[] kv = part.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals("PHPSESSID") && sessions.containsKey(kv[1])) sid = kv[1];
                    }
                }
            }
            if (sid == null) {
                sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, new ConcurrentHashMap<>());
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
            }

            Object answer;
            Handler h = handlers.get(action);
            if (h == null) {
                answer = new JSONObject().put("ok", false).put("error", "unknown_action");
            } else {
                Req req = new Req(ex.getRequestMethod(), params, files, sessions.get(sid), store);
                try {
                    synchronized (store) {
                        answer = h.handle(req);
                    }
                } catch (Fail f) {
                    answer = new JSONObject().put("ok", false).put("error", f.getMessage());
                }
            }
            byte[] body;
            if (answer instanceof byte[]) {
                body = (byte[]) answer;
                ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            } else if (answer instanceof String) {
                body = ((String) answer).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            } else {
                body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the connection is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void readBody(HttpExchange ex, Map<String, String> params, Map<String, byte[]> files)
            throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        byte[] body = buf.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) continue;
                String head = part.substring(0, headEnd);
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!m.find()) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) {
                    files.put(m.group(1), bytes);
                } else {
                    params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
    }
}
