/*
 * Starts the driver's active-ride and home screens from any context and keeps process-wide flags
 * that other code reads: whether the active-ride screen is visible, and a deadline until which
 * foreground returns are to be suppressed. openActiveRide drops a launch that comes within 2.5 s
 * of the last one it made. It also skips a launch when the screen is already visible and no ride
 * id is given.
 */
package com.renvavik.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renvavik.ui.driver.DriverActiveRideActivity;
import com.renvavik.ui.driver.DriverHomeActivity;

public final class DriverNavigation {
    /**
     * Set through setActiveRideVisible and read by openActiveRide to skip a redundant launch when
     * no specific ride is asked for.
     */
    private static volatile boolean activeRideVisible;
    /**
     * Wall-clock deadline in milliseconds; zero or any past time means no suppression.
     */
    private static volatile long suppressForegroundUntilMs;
    private static long lastActiveRideNavMs;
    private static final long NAV_DEBOUNCE_MS = 2500L;

    private DriverNavigation() {}

    public static void setActiveRideVisible(boolean visible) {
        DriverNavigation.activeRideVisible = visible;
    }

    public static boolean isActiveRideVisible() {
        return activeRideVisible;
    }

    public static void suppressForeground(long durationMs) {
        // Negative durations clamp to zero, so suppressForeground(-5) sets the deadline to now and
        // shouldSuppressForeground turns false at once.
        suppressForegroundUntilMs = System.currentTimeMillis() + Math.max(0L, durationMs);
    }

    public static boolean shouldSuppressForeground() {
        return System.currentTimeMillis() < suppressForegroundUntilMs;
    }

    public static void openActiveRide(Context context) {
        openActiveRide(context, 0);
    }

    public static void openActiveRide(Context context, int rideId) {
        long now = System.currentTimeMillis();
        // Cleared before either early return, so any request to open the ride ends a suppression
        // window, even when the launch itself is skipped.
        suppressForegroundUntilMs = 0L;
        if (activeRideVisible && rideId <= 0) {
            return;
        }
        // A call at 10 000 ms after a launch at 8 000 ms is dropped (2 000 < 2 500); one at 10 600
        // ms goes ahead. The timestamp moves only when a launch happens.
        if (now - lastActiveRideNavMs < NAV_DEBOUNCE_MS) {
            return;
        }
        lastActiveRideNavMs = now;
        Intent intent = new Intent(context, DriverActiveRideActivity.class);
        if (rideId > 0) {
            intent.putExtra("ride_id", rideId);
        }
        // With CLEAR_TOP plus SINGLE_TOP, an existing instance is brought forward and receives the
        // intent instead of a second copy being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A service or application context cannot start an activity without NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openDriverHome(Context context) {
        Intent intent = new Intent(context, DriverHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
