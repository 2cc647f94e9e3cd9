package com.renvavik.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.ui.AdminHomeActivity;
import com.renvavik.ui.LoginActivity;
import com.renvavik.ui.driver.DriverHomeActivity;
import com.renvavik.ui.passenger.PassengerHomeActivity;

/**
 * Liga o login feito no site (WebView) à sessão nativa e escolhe a tela inicial de cada papel.
 */
public final class AuthWebHelper {

    public interface SessionAdoptedListener {
        void onAdopted(String role);

        void onNotLoggedIn();
    }

    private AuthWebHelper() {
    }

    /**
     * Never null: admin/super_admin, motorista and any other non-empty role get their home; an
     * empty role goes to login.
     */
    @NonNull
    public static Intent homeIntentForRole(@NonNull Context ctx, @Nullable String role) {
        if (RoleGuard.isAdminRole(role)) {
            return new Intent(ctx, AdminHomeActivity.class);
        }
        if (RoleGuard.isDriverRole(role)) {
            return new Intent(ctx, DriverHomeActivity.class);
        }
        if (RoleGuard.isPassengerRole(role)) {
            return new Intent(ctx, PassengerHomeActivity.class);
        }
        return new Intent(ctx, LoginActivity.class);
    }

    /**
     * Runs on a background thread after a page finished loading. The site's PHPSESSID for the
     * url is checked with app_me; when it belongs to a logged-in user it becomes the app session.
     */
    public static void tryAdoptSessionFromWeb(Activity activity, MotoraApiClient api, SessionStore store,
                                              String loadedUrl, SessionAdoptedListener listener) {
        String sid = loadedUrl != null ? webSessionId(CookieManager.getInstance().getCookie(loadedUrl)) : "";
        if (sid.isEmpty() || activity == null || activity.isFinishing()) {
            listener.onNotLoggedIn();
            return;
        }
        String previousSid = store.getSessionId();
        store.setSessionId(sid);
        MotoraApiClient.ApiResult me = api.me();
        String role = me.ok ? me.json.optString("role", "") : "";
        if (role.isEmpty()) {
            // The page is not logged in: the app keeps the session it had.
            store.setSessionId(previousSid);
            listener.onNotLoggedIn();
            return;
        }
        store.saveLogin(sid, me.json.optString("email", store.getEmail()), role, store.isDriverOnline());
        listener.onAdopted(role);
    }

    private static String webSessionId(@Nullable String cookies) {
        if (cookies == null) return "";
        for (String part : cookies.split(";")) {
            String c = part.trim();
            if (c.startsWith("PHPSESSID=")) return c.substring("PHPSESSID=".length()).trim();
        }
        return "";
    }
}
