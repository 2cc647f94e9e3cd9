package com.renvavik.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Permissão "sobrepor a outros apps" usada pela bolha e pelo popup de oferta do motorista. */
public final class OverlayPermissionHelper {
    private OverlayPermissionHelper() {
    }

    public static boolean canDrawOverlays(Context context) {
        return context != null && Settings.canDrawOverlays(context);
    }

    /** Opens this app's overlay permission screen; a device without it is ignored. */
    public static void openSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception ignored) {
        }
    }
}
