/*
 * Decides whether a URL the WebView is about to load is handled natively. Motora URLs with no host
 * or the login host, and every intent URL, end with this app starting an activity and finishing
 * the current one. Any other URL returns false and is left to the caller.
 */
package com.renvavik.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.renvavik.ui.LoginActivity;

/**
 * Otevře nativní LoginActivity místo WebView přihlašovací stránky.
 * Zachytává motora:// i intent://.
 */
public final class NativeLoginOpener {
    private NativeLoginOpener() {
    }

    /**
     * @return true pokud navigaci obsloužila aplikace (login/deep link)
     */
    public static boolean handleWebViewUrl(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        if ("motora".equalsIgnoreCase(scheme)) {
            String host = uri.getHost();
            // Motora URLs with any other host fall through and return false.
            if (host == null || host.isEmpty() || "login".equalsIgnoreCase(host)) {
                openLogin(activity);
                return true;
            }
        }
        // Intent URLs always count as handled: if the parsed intent cannot be launched, the login
        // screen opens instead.
        if ("intent".equalsIgnoreCase(scheme)) {
            if (tryOpenIntentUrl(activity, uri.toString())) {
                return true;
            }
            openLogin(activity);
            return true;
        }
        return false;
    }

    public static void openLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // With NEW_TASK and CLEAR_TOP, an existing LoginActivity in the task is reused and the
        // activities above it are closed. The caller is then finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    private static boolean tryOpenIntentUrl(Activity activity, String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // The component and selector from the URL are cleared, and the package defaults to
            // this app when the URL names none. The intent therefore resolves by its action, data
            // and categories only.
            intent.setComponent(null);
            intent.setSelector(null);
            if (intent.getPackage() == null) {
                intent.setPackage(activity.getPackageName());
            }
            PackageManager pm = activity.getPackageManager();
            if (intent.resolveActivity(pm) != null) {
                activity.startActivity(intent);
                activity.finish();
                return true;
            }
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback != null && fallback.toLowerCase().startsWith("motora://login")) {
                openLogin(activity);
                return true;
            }
        } catch (Exception ignored) {
            // pokračuj na fallback openLogin
        }
        return false;
    }
}
