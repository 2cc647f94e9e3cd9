/*
 * Launches an external app's intent for the driver, then pushes this app's task to the background
 * several times and starts the floating bubble service so the driver can come back. Foreground
 * suppression is set for 30 s before the launch, so DriverNavigation.shouldSuppressForeground
 * reports true while the other app opens.
 */
package com.renvavik.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.renvavik.service.DriverFloatingBubbleService;

/** Abre um app externo e manda o Motora para segundo plano (motorista usa bolha para voltar). */
public final class ExternalAppHelper {
    /**
     * moveTaskToBack runs six times, at 0, 120, 350, 700, 1 200 and 2 000 ms; each run is skipped
     * once the activity is finishing or destroyed.
     */
    private static final long[] BACKGROUND_DELAYS_MS = {0L, 120L, 350L, 700L, 1_200L, 2_000L};

    private ExternalAppHelper() {
    }

    public static void openDriverExternalApp(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            return;
        }
        // Opens the external app in its own task, apart from this app's task that is then moved
        // back.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DriverNavigation.suppressForeground(30_000L);
        activity.startActivity(intent);
        DriverFloatingBubbleService.setBubbleVisible(true);
        scheduleBackground(activity);
    }

    private static void scheduleBackground(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable back = () -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.moveTaskToBack(true);
        };
        for (long delay : BACKGROUND_DELAYS_MS) {
            handler.postDelayed(back, delay);
        }
        // The bubble service starts at 900 ms, between the 700 and 1 200 ms attempts, and only if
        // the activity is still alive.
        handler.postDelayed(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            DriverFloatingBubbleService.start(activity.getApplicationContext());
        }, 900L);
    }
}
