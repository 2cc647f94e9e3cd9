/*
 * Maps a session's role string to passenger, driver or admin areas and guards screens with it.
 * ensureAccess sends a logged-out user to a fresh login task, and a logged-in user without the
 * area to their own role's home with a toast, finishing the current screen in both cases.
 */
package com.renvavik.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.SessionStore;
import com.renvavik.ui.LoginActivity;

/**
 * Separação de papéis: passageiro, motorista, admin.
 */
public final class RoleGuard {

    public enum Area {
        PASSENGER,
        DRIVER,
        ADMIN
    }

    private RoleGuard() {}

    public static boolean isDriverRole(@Nullable String role) {
        // Comparison is exact and case-sensitive.
        return "motorista".equals(role);
    }

    public static boolean isAdminRole(@Nullable String role) {
        return "admin".equals(role) || "super_admin".equals(role);
    }

    /** App de passageiro: papel padrão ou sem perfil motorista/admin. */
    public static boolean isPassengerRole(@Nullable String role) {
        // A null or empty role is no passenger either, so such a logged-in session has no area at
        // all.
        if (role == null || role.isEmpty()) {
            return false;
        }
        return !isDriverRole(role) && !isAdminRole(role);
    }

    public static boolean hasArea(@Nullable SessionStore session, @NonNull Area area) {
        if (session == null || !session.isLoggedIn()) {
            return false;
        }
        String role = session.getRole();
        switch (area) {
            case DRIVER:
                return isDriverRole(role);
            case ADMIN:
                return isAdminRole(role);
            case PASSENGER:
            default:
                // Any other area value is treated as passenger.
                return isPassengerRole(role);
        }
    }

    /**
     * Garante acesso à área; redireciona para login ou para a tela inicial do papel atual se não autorizado.
     *
     * @return true se pode continuar a tela atual.
     */
    public static boolean ensureAccess(@NonNull Activity activity, @NonNull Area required) {
        MotoraApp app = (MotoraApp) activity.getApplication();
        SessionStore session = app.getSessionStore();
        // A logged-out user goes to login and the guarded screen finishes, so the caller must stop
        // setting up when this returns false.
        if (!session.isLoggedIn()) {
            activity.startActivity(clearToLogin(activity));
            activity.finish();
            return false;
        }
        if (hasArea(session, required)) {
            return true;
        }
        MotoraUi.toast(activity, activity.getString(R.string.role_access_denied));
        // A session whose role has no area at all is still sent to the home intent that
        // AuthWebHelper chooses for that role.
        activity.startActivity(homeIntentForSession(activity, session));
        activity.finish();
        return false;
    }

    @NonNull
    public static Intent homeIntentForSession(@NonNull Context ctx, @Nullable SessionStore session) {
        if (session == null || !session.isLoggedIn()) {
            return clearToLogin(ctx);
        }
        Intent i = AuthWebHelper.homeIntentForRole(ctx, session.getRole());
        return i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @NonNull
    public static Intent clearToLogin(@NonNull Context ctx) {
        Intent i = new Intent(ctx, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so back cannot return to a
        // protected screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }
}
