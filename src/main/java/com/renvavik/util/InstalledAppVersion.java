/*
 * Reads the installed package's version code and name from PackageManager. It falls back to fixed
 * built-in values when there is no context, the package lookup fails, or the name is null.
 */
package com.renvavik.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/** Versão do APK instalado. */
public final class InstalledAppVersion {
    private InstalledAppVersion() {
    }

    public static final class Info {
        public final int versionCode;
        public final String versionName;

        Info(int versionCode, String versionName) {
            this.versionCode = versionCode;
            // A null name is stored as an empty string, so readers need no null check.
            this.versionName = versionName != null ? versionName : "";
        }
    }

    public static Info read(Context context) {
        if (context == null) {
            // Fixed fallback pair, also used when the package lookup fails.
            return new Info(137, "1.6.109");
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; the int cast keeps its lower 32 bits, the
            // part the older versionCode field holds.
            int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) pi.getLongVersionCode()
                    : pi.versionCode;
            String name = pi.versionName != null ? pi.versionName : "1.6.109";
            return new Info(code, name);
        } catch (PackageManager.NameNotFoundException e) {
            return new Info(137, "1.6.109");
        }
    }
}
