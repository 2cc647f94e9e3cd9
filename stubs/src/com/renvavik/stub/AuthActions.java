package com.renvavik.stub;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in server: login, session check, logout and session ping, over the seeded "users"
 * (stubs/data/auth.json; every seeded password is "senha123").
 */
public final class AuthActions implements Actions {

    @Override
    public void register(Map<String, Handler> on) {
        on.put("app_login", this::login);
        on.put("app_me", this::me);
        on.put("app_logout", req -> {
            req.logout();
            return Store.ok();
        });
        on.put("session_ping", this::ping);
    }

    private Object login(Req req) throws Exception {
        String email = req.param("email");
        String password = req.param("password");
        if (email.isEmpty() || password.isEmpty()) {
            throw new Fail("Informe e-mail e senha.");
        }
        JSONObject user = null;
        for (JSONObject u : req.store().all("users")) {
            if (u.optString("email").equalsIgnoreCase(email)) {
                user = u;
            }
        }
        if (user == null || !user.optString("password").equals(password) || user.optInt("is_active", 1) == 0) {
            throw new Fail("E-mail ou senha incorretos.");
        }
        req.login(user);
        return Store.ok("role", user.optString("role"),
                "email", user.optString("email"),
                "is_online", user.optInt("is_online", 0) == 1 || user.optBoolean("is_online", false),
                "passenger_gender", user.optString("passenger_gender"),
                "is_lifetime", user.optInt("is_lifetime", 0));
    }

    private Object me(Req req) throws Exception {
        JSONObject user = req.requireUser();
        return Store.ok("email", user.optString("email"),
                "role", user.optString("role"),
                "name", user.optString("name"),
                "passenger_gender", user.optString("passenger_gender"),
                "is_lifetime", user.optInt("is_lifetime", 0));
    }

    /** Keeps the session alive and marks the user as seen now. */
    private Object ping(Req req) throws Exception {
        JSONObject user = req.requireUser();
        user.put("last_seen_at", Store.now());
        return Store.ok("last_seen_at", user.optString("last_seen_at"));
    }
}
