/*
 * Turns a deep link into an Intent for one of the app's screens, or returns null when the link is
 * not handled. route accepts custom-scheme links and web links whose host and path match, and
 * reduces web paths with relativePath. It then tries the manual-ride, auth and index pages before
 * the table of static pages, and sends anything left to login or the role's home. Screens that
 * need a session go through the passenger, driver or admin guards. Those guards send a logged-out
 * user to login and a user with another role to their own home. SessionStore is read for login
 * state and role, and is cleared only on a logout link.
 */
package com.renvavik.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvavik.data.SessionStore;
import com.renvavik.ui.AdminHomeActivity;
import com.renvavik.ui.ForgotPasswordActivity;
import com.renvavik.ui.LoginActivity;
import com.renvavik.ui.RegisterActivity;
import com.renvavik.ui.driver.DriverAccountDeletionActivity;
import com.renvavik.ui.driver.DriverEncontreMeActivity;
import com.renvavik.ui.driver.DriverFinancialActivity;
import com.renvavik.ui.driver.DriverHistoryActivity;
import com.renvavik.ui.driver.DriverHomeActivity;
import com.renvavik.ui.driver.DriverOpenRideActivity;
import com.renvavik.ui.driver.DriverPrivacyActivity;
import com.renvavik.ui.driver.DriverProfileEditActivity;
import com.renvavik.ui.driver.DriverPromotionsActivity;
import com.renvavik.ui.driver.DriverViagensMineActivity;
import com.renvavik.ui.passenger.PassengerAccountDeletionActivity;
import com.renvavik.ui.passenger.PassengerActiveRideActivity;
import com.renvavik.ui.passenger.PassengerDeliveriesActivity;
import com.renvavik.ui.passenger.PassengerEncontreMeActivity;
import com.renvavik.ui.passenger.PassengerFinancialActivity;
import com.renvavik.ui.passenger.PassengerFreteirosActivity;
import com.renvavik.ui.passenger.PassengerHomeActivity;
import com.renvavik.ui.passenger.PassengerManualRideConfirmActivity;
import com.renvavik.ui.passenger.PassengerPrivacyActivity;
import com.renvavik.ui.passenger.PassengerProfileEditActivity;
import com.renvavik.ui.passenger.PassengerPromotionsActivity;
import com.renvavik.ui.passenger.PassengerRecordingsActivity;
import com.renvavik.ui.passenger.PassengerViagensBrowseActivity;
import com.renvavik.ui.passenger.PassengerViagensMineActivity;

import java.util.Locale;

/**
 * Mapeia URLs do Motora (App Links https + schemes) para a Activity correta no app móvel.
 */
public final class MotoraLinkRouter {

    /**
     * Extra key under which the manual-ride token is put on the confirmation screen's Intent, for
     * both web and custom-scheme links.
     */
    public static final String EXTRA_MANUAL_RIDE_TOKEN = "manual_ride_token";

    private MotoraLinkRouter() {
    }

    public static boolean isMotoraUrl(@Nullable Uri uri) {
        if (uri == null) {
            return false;
        }
        String host = uri.getHost();
        // A link without a host is rejected before the scheme is checked, so even a "motora"
        // scheme link needs a host.
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        String scheme = uri.getScheme();
        if ("motora".equals(scheme)) {
            return true;
        }
        // For other schemes only the host and path are checked: the host must contain
        // rides.example, equal localhost or start with "10.", and the path must then hold a motora
        // segment.
        if (!host.contains("rides.example") && !host.equals("localhost") && !host.startsWith("10.")) {
            return false;
        }
        String path = uri.getPath();
        return path != null && (path.contains("/motora/") || path.equals("/motora") || path.endsWith("/motora"));
    }

    @Nullable
    public static Intent route(
            @NonNull Context ctx,
            @Nullable Uri uri,
            @NonNull SessionStore session
    ) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // Custom-scheme links are routed by host and skip the path checks below.
        if ("motora".equals(scheme)) {
            return routeMotoraScheme(ctx, uri, session);
        }
        if (!isMotoraUrl(uri)) {
            return null;
        }
        String rel = relativePath(uri);
        if (rel.isEmpty()) {
            // A bare /motora link opens the role's home when the user is logged in, or login
            // otherwise.
            return isLoggedIn(session) ? homeForRole(ctx, session) : loginIntent(ctx);
        }
        if (rel.startsWith("confirmar-corrida-manual.php")) {
            String token = uri.getQueryParameter("t");
            // An empty "t" falls back to "token"; with neither present, no Intent is built.
            if (token == null || token.isEmpty()) {
                token = uri.getQueryParameter("token");
            }
            if (token == null || token.isEmpty()) {
                return null;
            }
            Intent i = passengerIntent(ctx, PassengerManualRideConfirmActivity.class, session);
            // The token goes on whatever non-null Intent the guard returns, which may be login or
            // another home rather than the confirmation screen.
            if (i == null) {
                return null;
            }
            i.putExtra(EXTRA_MANUAL_RIDE_TOKEN, token);
            return i;
        }
        if (rel.startsWith("auth.php")) {
            // Any query containing "logout=1" clears the session and starts login in a new task,
            // dropping the screens of the existing task.
            if (uri.getQuery() != null && uri.getQuery().contains("logout=1")) {
                session.clear();
                Intent i = new Intent(ctx, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                return i;
            }
            return loginIntent(ctx);
        }
        if (rel.startsWith("index.php")) {
            // index.php requires a session before its "p" parameter is read.
            if (!isLoggedIn(session)) {
                return loginIntent(ctx);
            }
            String p = uri.getQueryParameter("p");
            return routeIndexPage(ctx, p, session);
        }
        Intent page = routeStaticPage(ctx, rel, session, uri);
        if (page != null) {
            return page;
        }
        if (!isLoggedIn(session)) {
            return loginIntent(ctx);
        }
        return homeForRole(ctx, session);
    }

    @Nullable
    private static Intent routeMotoraScheme(
            @NonNull Context ctx,
            @NonNull Uri uri,
            @NonNull SessionStore session
    ) {
        // The host is compared as getHost returns it, without the lower-casing that isMotoraUrl
        // applies.
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        switch (host) {
            case "login":
                return loginIntent(ctx);
            case "passageiro":
            case "map":
                return passengerIntent(ctx, PassengerHomeActivity.class, session);
            case "motorista":
                return driverIntent(ctx, DriverHomeActivity.class, session);
            case "admin":
                return adminIntent(ctx, AdminHomeActivity.class, session);
            case "manual-ride":
            case "confirmar-corrida-manual": {
                String token = uri.getQueryParameter("t");
                // Unlike the web branch, only a missing "t" falls back to "token"; an empty "t"
                // ends in null.
                if (token == null) {
                    token = uri.getQueryParameter("token");
                }
                if (token == null || token.isEmpty()) {
                    return null;
                }
                Intent i = passengerIntent(ctx, PassengerManualRideConfirmActivity.class, session);
                if (i == null) {
                    return null;
                }
                i.putExtra(EXTRA_MANUAL_RIDE_TOKEN, token);
                return i;
            }
            default:
                return routeStaticPage(ctx, host + ".php", session, uri);
        }
    }

    @Nullable
    private static Intent routeIndexPage(
            @NonNull Context ctx,
            @Nullable String page,
            @NonNull SessionStore session
    ) {
        // No page, an empty page or "map" all open the passenger home.
        if (page == null || page.isEmpty() || "map".equals(page)) {
            return passengerIntent(ctx, PassengerHomeActivity.class, session);
        }
        if ("motorista".equals(page)) {
            return driverIntent(ctx, DriverHomeActivity.class, session);
        }
        if ("admin".equals(page) || "super-admin".equals(page)) {
            return adminIntent(ctx, AdminHomeActivity.class, session);
        }
        if ("viagens".equals(page)) {
            return passengerIntent(ctx, PassengerViagensBrowseActivity.class, session);
        }
        if ("viagens_minhas".equals(page)) {
            // The same page name opens the driver list or the passenger list, depending on the
            // session's role.
            return isDriver(session)
                    ? driverIntent(ctx, DriverViagensMineActivity.class, session)
                    : passengerIntent(ctx, PassengerViagensMineActivity.class, session);
        }
        // An unknown page value falls back to the role's home instead of null.
        return homeForRole(ctx, session);
    }

    @Nullable
    private static Intent routeStaticPage(
            @NonNull Context ctx,
            @NonNull String rel,
            @NonNull SessionStore session,
            @NonNull Uri uri
    ) {
        // Drops everything from the first "?", so "financeiro.php?x=1" matches financeiro.php.
        String file = rel.contains("?") ? rel.substring(0, rel.indexOf('?')) : rel;
        switch (file) {
            case "passenger-perfil-editar.php":
                return passengerIntent(ctx, PassengerProfileEditActivity.class, session);
            case "driver-perfil-editar.php":
                // Pages split by role pick the driver screen only for a driver role; every other
                // role goes through the passenger guard.
                return isDriver(session)
                        ? driverIntent(ctx, DriverProfileEditActivity.class, session)
                        : passengerIntent(ctx, PassengerProfileEditActivity.class, session);
            case "passenger-financeiro.php":
            case "financeiro.php":
                return passengerIntent(ctx, PassengerFinancialActivity.class, session);
            case "driver-financeiro.php":
                return driverIntent(ctx, DriverFinancialActivity.class, session);
            case "encontre-me.php":
                return isDriver(session)
                        ? driverIntent(ctx, DriverEncontreMeActivity.class, session)
                        : passengerIntent(ctx, PassengerEncontreMeActivity.class, session);
            case "promocoes.php":
                return isDriver(session)
                        ? driverIntent(ctx, DriverPromotionsActivity.class, session)
                        : passengerIntent(ctx, PassengerPromotionsActivity.class, session);
            case "politica-privacidade.php":
                return isDriver(session)
                        ? driverIntent(ctx, DriverPrivacyActivity.class, session)
                        : passengerIntent(ctx, PassengerPrivacyActivity.class, session);
            case "exclusao-cadastro.php":
                return isDriver(session)
                        ? driverIntent(ctx, DriverAccountDeletionActivity.class, session)
                        : passengerIntent(ctx, PassengerAccountDeletionActivity.class, session);
            // Registration and password-recovery pages open without checking the session;
            // cadastro-motorista.php adds the "motorista" role extra.
            case "cadastro.php":
                return new Intent(ctx, RegisterActivity.class);
            case "cadastro-motorista.php":
                return new Intent(ctx, RegisterActivity.class).putExtra("role", "motorista");
            case "cadastro-empresa.php":
                return new Intent(ctx, RegisterActivity.class);
            case "forgot-password.php":
                return new Intent(ctx, ForgotPasswordActivity.class);
            case "auth.php":
                return loginIntent(ctx);
            case "passenger-entregas.php":
            case "entregas.php":
                return passengerIntent(ctx, PassengerDeliveriesActivity.class, session);
            case "passenger-gravacoes.php":
            case "gravacoes.php":
                return passengerIntent(ctx, PassengerRecordingsActivity.class, session);
            case "passenger-freteiros.php":
            case "freteiros.php":
                return passengerIntent(ctx, PassengerFreteirosActivity.class, session);
            case "driver-historico.php":
                return driverIntent(ctx, DriverHistoryActivity.class, session);
            case "motorista-abrir-corrida.php":
                return driverIntent(ctx, DriverOpenRideActivity.class, session);
            case "corrida-ativa.php":
            case "passenger-active-ride.php":
                return passengerIntent(ctx, PassengerActiveRideActivity.class, session);
            default:
                // In route, null leads to the login or home fallback; routeMotoraScheme returns it
                // unchanged.
                return null;
        }
    }

    @Nullable
    private static Intent homeForRole(@NonNull Context ctx, @NonNull SessionStore session) {
        // May return null, which then becomes the result of route or of a guard.
        return RoleGuard.homeIntentForSession(ctx, session);
    }

    @Nullable
    private static Intent passengerIntent(
            @NonNull Context ctx,
            @NonNull Class<?> activity,
            @NonNull SessionStore session
    ) {
        // Login is checked before role, so a logged-out user always gets the login Intent and
        // never reaches homeForRole here.
        if (!isLoggedIn(session)) {
            return loginIntent(ctx);
        }
        if (!RoleGuard.isPassengerRole(session.getRole())) {
            return homeForRole(ctx, session);
        }
        // This Intent carries no flags, unlike the login Intents.
        return new Intent(ctx, activity);
    }

    @Nullable
    private static Intent driverIntent(
            @NonNull Context ctx,
            @NonNull Class<?> activity,
            @NonNull SessionStore session
    ) {
        if (!isLoggedIn(session)) {
            return loginIntent(ctx);
        }
        if (!RoleGuard.isDriverRole(session.getRole())) {
            return homeForRole(ctx, session);
        }
        return new Intent(ctx, activity);
    }

    @Nullable
    private static Intent adminIntent(
            @NonNull Context ctx,
            @NonNull Class<?> activity,
            @NonNull SessionStore session
    ) {
        if (!isLoggedIn(session)) {
            return loginIntent(ctx);
        }
        if (!RoleGuard.isAdminRole(session.getRole())) {
            return homeForRole(ctx, session);
        }
        return new Intent(ctx, activity);
    }

    /**
     * A null session counts as not a driver, so pages split by role choose the passenger screen.
     */
    private static boolean isDriver(@Nullable SessionStore session) {
        return session != null && RoleGuard.isDriverRole(session.getRole());
    }

    private static boolean isLoggedIn(@Nullable SessionStore session) {
        return session != null && session.isLoggedIn();
    }

    private static Intent loginIntent(@NonNull Context ctx) {
        Intent i = new Intent(ctx, LoginActivity.class);
        // CLEAR_TOP reuses a login screen already in the task, and NEW_TASK allows the start from
        // a non-activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Caminho relativo a partir de /motora (ex.: auth.php, driver/driver-history.php).
     */
    @NonNull
    public static String relativePath(@Nullable Uri uri) {
        // Example: "/motora/public/auth.php" loses the "/motora" base, then the leading slash and
        // "public/", which gives "auth.php".
        if (uri == null) {
            return "";
        }
        String path = uri.getPath();
        if (path == null) {
            return "";
        }
        path = path.replace('\\', '/');
        // The base parses to the path "/motora".
        String base = Uri.parse("https://rides.example/motora").getPath();
        if (base != null && !base.isEmpty() && path.startsWith(base)) {
            path = path.substring(base.length());
        } else {
            // A path with a prefix before the motora segment keeps only what follows it:
            // "/app/motora/driver/x.php" gives "driver/x.php", and "/app/motora" gives "".
            int idx = path.indexOf("/motora/");
            if (idx >= 0) {
                path = path.substring(idx + "/motora/".length());
            } else if (path.endsWith("/motora")) {
                path = "";
            }
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("public/")) {
            path = path.substring("public/".length());
        }
        return path;
    }
}
