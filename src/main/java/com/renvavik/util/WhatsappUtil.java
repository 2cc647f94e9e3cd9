package com.renvavik.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class WhatsappUtil {

    private static final String[] WHATSAPP_PACKAGES = new String[]{
            "com.whatsapp",
            "com.whatsapp.w4b",
    };

    private WhatsappUtil() {
    }

    /**
     * Strips every non-digit and returns null below 10 digits; adds "55" to a local number (10 or
     * 11 digits, even with area code 55) or one not starting with it, so "(11) 98765-4321" becomes
     * "5511987654321".
     */
    public static String normalizeDigits(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D+", "");
        if (digits.length() < 10) {
            return null;
        }
        if (digits.length() <= 11 || !digits.startsWith("55")) {
            digits = "55" + digits;
        }
        return digits;
    }

    public static String url(String phone) {
        String digits = normalizeDigits(phone);
        return digits != null ? "https://wa.me/" + digits : null;
    }

    public static Intent buildIntent(Context context, String phone) {
        String link = url(phone);
        if (link == null) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Needed when the context is not an Activity, as open() allows.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager pm = context.getPackageManager();
        // Prefer an installed WhatsApp app; otherwise let any handler open the link.
        for (String pkg : WHATSAPP_PACKAGES) {
            intent.setPackage(pkg);
            if (intent.resolveActivity(pm) != null) {
                return intent;
            }
        }
        // Clears the package left from the last failed check; otherwise the intent would still
        // target an app that is not installed.
        intent.setPackage(null);
        return intent;
    }

    public static void open(Context context, String phone) {
        Intent intent = buildIntent(context, phone);
        // An invalid number silently opens nothing.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Abre WhatsApp no fluxo do motorista.
     */
    public static void openFromDriver(Activity activity, String phone) {
        Intent intent = buildIntent(activity, phone);
        if (intent == null) {
            return;
        }
        ExternalAppHelper.openDriverExternalApp(activity, intent);
    }
}
