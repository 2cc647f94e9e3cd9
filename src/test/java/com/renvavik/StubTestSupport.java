package com.renvavik;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.stub.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Runs the stand-in server for the tests and logs users in the way LoginActivity does. */
public final class StubTestSupport {
    private static StubServer server;

    private StubTestSupport() {
    }

    /** One server per JVM; the app is pointed at it through motora.api.base and motora.uploads.base. */
    public static synchronized StubServer server() {
        if (server == null) server = StubServer.start();
        System.setProperty("motora.api.base", server.baseUrl());
        System.setProperty("motora.uploads.base", server.baseUrl());
        return server;
    }

    public static void reset() {
        server().reset();
    }

    /** A real app_login (password senha123), saved to the SessionStore as LoginActivity saves it. */
    public static void login(String email) {
        server();
        MotoraApp app = (MotoraApp) RuntimeEnvironment.getApplication();
        MotoraApiClient.ApiResult r = app.getApiClient().login(email, "senha123");
        assertTrue("login " + email + ": " + r.error, r.ok);
        SessionStore s = app.getSessionStore();
        s.saveLogin(s.getSessionId(), r.json.optString("email", email), r.json.optString("role", ""),
                r.json.optBoolean("is_online", false), r.json.optString("passenger_gender", ""));
        s.setDriverLifetime(r.json.optInt("is_lifetime", 0) == 1);
    }

    /** Idles the main looper until cond holds, for up to 10 s of background work. */
    public static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
