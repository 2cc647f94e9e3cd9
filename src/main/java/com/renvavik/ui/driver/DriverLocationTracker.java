/*
 * Sends location fixes from the GPS and network providers to the server and pings the session
 * every minute while running. start registers the listener on the main looper, sends the newest
 * last-known fix and schedules the ping; stop undoes each of these. Network calls go through a
 * single-thread executor, so they run off the main thread one at a time, in submission order. Each
 * start creates a new executor because stop shuts the old one down.
 */
package com.renvavik.ui.driver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renvavik.data.MotoraApiClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * While the driver is online on the home screen: sends each location fix to the server
 * (driver_update_location, keep_online=1) and a periodic session ping. The caller checks the fine
 * location permission before start().
 */
public class DriverLocationTracker {

    /**
     * Passed to requestLocationUpdates as the minimum time between updates (10 s), alongside the
     * 15 m minimum distance below.
     */
    private static final long MIN_INTERVAL_MS = 10_000L;
    private static final float MIN_DISTANCE_M = 15f;
    /**
     * The session ping repeats every 60 s while running.
     */
    private static final long PING_INTERVAL_MS = 60_000L;

    private final LocationManager locationManager;
    private final MotoraApiClient api;
    /**
     * Posts the ping on the main thread, the same looper that location callbacks are delivered on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private boolean running;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            send(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            // A ping already in flight when stop runs ends here and does not reschedule itself.
            if (!running) return;
            submit(() -> api.sessionPing(true));
            // Reschedules itself, so there is one ping per interval until stop.
            handler.postDelayed(this, PING_INTERVAL_MS);
        }
    };

    /**
     * Uses the application context to obtain the LocationManager, so the manager is not tied to
     * the activity.
     */
    public DriverLocationTracker(DriverHomeActivity activity, MotoraApiClient api) {
        this.locationManager = (LocationManager) activity.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        this.api = api;
    }

    /** Calling start while running does nothing. */
    @SuppressLint("MissingPermission")
    public void start() {
        if (running) return;
        running = true;
        // Created on every start because stop shuts the previous executor down.
        executor = Executors.newSingleThreadExecutor();
        if (locationManager != null) {
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    // A disabled provider is skipped, and it is not picked up if it is enabled
                    // later, until the next start.
                    if (!locationManager.isProviderEnabled(provider)) continue;
                    locationManager.requestLocationUpdates(provider, MIN_INTERVAL_MS, MIN_DISTANCE_M,
                            listener, Looper.getMainLooper());
                    Location known = locationManager.getLastKnownLocation(provider);
                    // Keeps the newer of the two cached fixes, comparing their timestamps.
                    if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
                } catch (SecurityException | IllegalArgumentException ignored) {
                    // sem permissão ou provedor inexistente
                }
            }
            // Sends a position immediately instead of waiting for the first update.
            if (last != null) send(last);
        }
        // The first ping comes one interval after start, not immediately.
        handler.postDelayed(pingRunnable, PING_INTERVAL_MS);
    }

    public void stop() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(pingRunnable);
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        // shutdown lets calls already queued finish; later submits are rejected, and submit drops
        // them.
        executor.shutdown();
    }

    private void send(Location location) {
        if (!running || location == null) return;
        // The coordinates are read here, so the background task carries plain values.
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        submit(() -> api.driverUpdateLocation(lat, lng, true));
    }

    private void submit(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }
}
