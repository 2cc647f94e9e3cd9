package com.renvavik.stub;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Map;

/** One request to the stand-in server: its fields, files and PHP-style session. */
public final class Req {
    private final String method;
    private final Map<String, String> params;
    private final Map<String, byte[]> files;
    private final Map<String, Object> session;
    private final Store store;

    Req(String method, Map<String, String> params, Map<String, byte[]> files,
        Map<String, Object> session, Store store) {
        this.method = method;
        this.params = params;
        this.files = files;
        this.session = session;
        this.store = store;
    }

    public String method() { return method; }

    /** The query, form or multipart field, trimmed; "" when absent. */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    public boolean has(String name) {
        return !param(name).isEmpty();
    }

    public int intParam(String name, int def) {
        try {
            return Integer.parseInt(param(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public double doubleParam(String name, double def) {
        try {
            return Double.parseDouble(param(name).replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public byte[] file(String field) {
        return files.get(field);
    }

    /** Keeps the uploaded file of the field under path (served under /public/) and gives the path. */
    public String keep(String field, String path) {
        return store.keep(path, files.get(field));
    }

    public Store store() { return store; }

    public Map<String, Object> session() { return session; }

    /** The logged-in user's record, or null. */
    public JSONObject user() {
        Object id = session.get("user_id");
        return id == null ? null : store.byId("users", (Integer) id);
    }

    /** The logged-in user, who must hold one of the roles when any are given. */
    public JSONObject requireUser(String... roles) throws Fail {
        JSONObject u = user();
        if (u == null) throw new Fail("Sessão expirada. Faça login novamente.");
        if (roles.length > 0 && !Arrays.asList(roles).contains(u.optString("role"))) {
            throw new Fail("Acesso negado.");
        }
        return u;
    }

    public void login(JSONObject user) {
        session.put("user_id", user.optInt("id"));
    }

    public void logout() {
        session.clear();
    }
}
