/*
 * Grants access only when the session is logged in and its e-mail, trimmed and compared without
 * case, equals the single fixed admin address.
 */
package com.renvavik.util;

import androidx.annotation.Nullable;

import com.renvavik.data.SessionStore;

/**
 * Acesso restrito a uma única conta logada, identificada pelo e-mail.
 */
public final class ReleaseAccess {

    public static final String ADMIN_EMAIL = "release-admin@app.example";

    private ReleaseAccess() {}

    public static boolean canAccess(@Nullable SessionStore session) {
        if (session == null || !session.isLoggedIn()) {
            return false;
        }
        String email = session.getEmail();
        return email != null && ADMIN_EMAIL.equalsIgnoreCase(email.trim());
    }
}
