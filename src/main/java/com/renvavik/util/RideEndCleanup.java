/*
 * Resets driver-side state when a ride ends and leaves one-shot markers for later screens.
 * onDriverRideEnded hides the active ride, dismisses and unmutes offer alerts, adds the ride to
 * the rejected ids so it is not offered again, and refreshes the floating bubble. The two consume
 * methods each return their value once and reset it.
 */
package com.renvavik.util;

import android.content.Context;

import androidx.annotation.Nullable;

import com.renvavik.MotoraApp;
import com.renvavik.data.SessionStore;
import com.renvavik.service.DriverFloatingBubbleService;

/**
 * Limpeza ao concluir corrida: esconde mapa no motorista e evita re-oferta imediata do mesmo id.
 */
public final class RideEndCleanup {

    private static volatile boolean driverJustFinished;
    private static volatile int finishedRideId;

    private RideEndCleanup() {}

    public static void onDriverRideEnded(@Nullable Context context, int rideId) {
        // Negative ids are clamped to 0, which also skips the rejected-id and consume paths below.
        finishedRideId = Math.max(0, rideId);
        driverJustFinished = true;
        DriverNavigation.setActiveRideVisible(false);
        DriverOfferOverlayManager.get().dismissNow();
        DriverOfferAlert.stopIncomingAlert();
        DriverOfferAlert.setSuppressed(false);
        if (finishedRideId > 0 && context != null) {
            // The rejected list lives in the session, so it outlives this in-memory state.
            SessionStore session = ((MotoraApp) context.getApplicationContext()).getSessionStore();
            session.addRejectedRideId(finishedRideId);
        }
        if (context != null) {
            DriverFloatingBubbleService.refreshBubble(context);
        }
    }

    /**
     * Returns true on the first call after a ride ends and false afterwards until the next end.
     */
    public static boolean consumeDriverJustFinished() {
        if (!driverJustFinished) {
            return false;
        }
        driverJustFinished = false;
        return true;
    }

    /**
     * Returns the last finished id once, then 0; the two consume methods reset independently of
     * each other.
     */
    public static int consumeFinishedRideId() {
        int id = finishedRideId;
        finishedRideId = 0;
        return id;
    }
}
