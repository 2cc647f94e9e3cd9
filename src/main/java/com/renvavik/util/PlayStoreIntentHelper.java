/*
 * Opens the app's store listing, first through the Play Store app and, if that app is missing,
 * through a web URL. The web fallback uses the supplied URL when it is not blank and otherwise
 * builds the public details URL from the package id.
 */
package com.renvavik.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

public final class PlayStoreIntentHelper {
    private static final String PACKAGE = "com.renvavik";
    private static final String VENDING = "com.android.vending";

    private PlayStoreIntentHelper() {}

    /**
     * Abre a página do app na Play (market); senão, URL HTTPS.
     */
    public static void openAppPage(@Nullable Context context, @Nullable String playStoreUrl) {
        if (context == null) {
            return;
        }
        try {
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
            // Pinning the intent to the Play Store package makes a missing store raise
            // ActivityNotFoundException rather than showing some other market handler.
            market.setPackage(VENDING);
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(market);
            return;
        } catch (ActivityNotFoundException ignored) {
            // Sem Play Store — tenta URL pública abaixo.
        }
        // The supplied URL is trimmed; a null or whitespace-only value falls back to the built-in
        // details URL.
        String url = playStoreUrl != null && !playStoreUrl.trim().isEmpty()
                ? playStoreUrl.trim()
                : "https://play.google.com/store/apps/details?id=" + PACKAGE;
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike the market attempt, this launch is not wrapped, so a device with no browser lets
        // the exception reach the caller.
        context.startActivity(web);
    }
}
