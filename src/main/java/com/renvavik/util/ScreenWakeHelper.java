package com.renvavik.util;

import android.app.Activity;
import android.view.WindowManager;

import androidx.annotation.Nullable;

/**
 * Mantém a tela ligada ou permite que ela apague, para a janela da activity.
 */
public final class ScreenWakeHelper {

    private ScreenWakeHelper() {}

    /**
     * The flag lasts only while this window is shown. It must be paired with allowSleep.
     */
    public static void keepAwake(@Nullable Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void allowSleep(@Nullable Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
