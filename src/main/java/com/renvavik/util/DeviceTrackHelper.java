package com.renvavik.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/** Encontre-me: pontos de localização deste aparelho e formatação dos relatórios. */
public final class DeviceTrackHelper {

    private static final String PREFS = "motora_device";
    private static final String K_DEVICE_KEY = "device_key";
    /** A device seen within this window counts as online. */
    private static final long ONLINE_WINDOW_MS = 5 * 60 * 1000L;

    private DeviceTrackHelper() {
    }

    /**
     * Sends one device_track_ping with the last known location: on a new thread when called from
     * the UI thread, else on the caller's background thread. Nothing is sent when logged out,
     * without location permission or without any known location.
     */
    public static void pingIfLoggedIn(Activity activity, MotoraApiClient api, SessionStore session, String reason) {
        if (activity == null || api == null || session == null || !session.isLoggedIn()) {
            return;
        }
        Context ctx = activity.getApplicationContext();
        Runnable ping = () -> {
            Location loc = lastKnownLocation(ctx);
            if (loc != null) {
                api.deviceTrackPing(loc.getLatitude(), loc.getLongitude(), reason, getDeviceKey(ctx), deviceLabel());
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(ping).start();
        } else {
            ping.run();
        }
    }

    /** Stable per install: a random id kept apart from the session, so logout keeps it. */
    public static synchronized String getDeviceKey(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = prefs.getString(K_DEVICE_KEY, null);
        if (key == null || key.isEmpty()) {
            key = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(K_DEVICE_KEY, key).apply();
        }
        return key;
    }

    /** lastSeenAt as "yyyy-MM-dd HH:mm:ss" (local time); unreadable values are offline. */
    public static boolean isOnline(String lastSeenAt) {
        Date d = parse(lastSeenAt);
        return d != null && Math.abs(System.currentTimeMillis() - d.getTime()) <= ONLINE_WINDOW_MS;
    }

    public static String deviceLabel() {
        String maker = Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "";
        String model = Build.MODEL != null ? Build.MODEL.trim() : "";
        if (model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT))) {
            return model.isEmpty() ? "Android" : model;
        }
        return (maker + " " + model).trim();
    }

    /** "2024-05-01 14:30:00" -> "01/05 14:30"; anything else is returned as it came ("" for null). */
    public static String formatWhen(String value) {
        Date d = parse(value);
        if (d == null) {
            return value != null ? value.trim() : "";
        }
        return new SimpleDateFormat("dd/MM HH:mm", Locale.ROOT).format(d);
    }

    private static Date parse(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            f.setLenient(false);
            return f.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static Location lastKnownLocation(Context ctx) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
            }
        } catch (SecurityException ignored) {
        }
        return best;
    }
}
