/*
 * Gets the device's position and turns it into a pickup address, reporting through a Callback.
 * requestPickupLocation stores the callback in pending and asks for location permission if fine
 * location is not granted. The host activity must then pass the permission result to
 * onPermissionResult. fetchLocation tries, in order: a high-accuracy current fix, the last known
 * location, then one delayed balanced-power attempt. resolve looks up the address on a new thread
 * and calls the callback on the UI thread.
 */
package com.renvavik.ui.passenger;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.renvavik.data.MotoraApiClient;

/** Obtém posição atual e resolve endereço via API. */
public class PassengerLocationHelper {

    /**
     * Request code the host must forward unchanged, because onPermissionResult ignores any other
     * code.
     */
    public static final int REQ_LOCATION = 4101;

    public interface Callback {
        void onResult(String address, double lat, double lng);
        void onError(String message);
    }

    private final AppCompatActivity activity;
    private final FusedLocationProviderClient fused;
    private final MotoraApiClient api;
    /**
     * Only one request is held at a time. A new requestPickupLocation replaces a callback that has
     * not yet been consumed.
     */
    private Callback pending;

    public PassengerLocationHelper(AppCompatActivity activity, MotoraApiClient api) {
        this.activity = activity;
        this.api = api;
        this.fused = LocationServices.getFusedLocationProviderClient(activity);
    }

    /**
     * Only fine location is checked. When it is missing, fine and coarse are both requested, and
     * the flow continues in onPermissionResult.
     */
    public void requestPickupLocation(Callback callback) {
        pending = callback;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    REQ_LOCATION);
            return;
        }
        fetchLocation();
    }

    public void onPermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != REQ_LOCATION || pending == null) {
            return;
        }
        // Only grantResults[0] is checked, which is fine location given the order of the request
        // array. On denial pending is cleared, so later results are ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fetchLocation();
        } else if (pending != null) {
            pending.onError("Permissão de localização negada.");
            pending = null;
        }
    }

    private void fetchLocation() {
        // pending is taken and cleared before any async work, so a repeated permission result
        // cannot start a second fetch for the same callback.
        Callback cb = pending;
        pending = null;
        if (cb == null) {
            return;
        }
        CancellationTokenSource token = new CancellationTokenSource();
        fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, token.getToken())
                .addOnSuccessListener(activity, location -> {
                    // A null fix falls back to the last known location. If that is also null, one
                    // delayed retry is made.
                    if (location == null) {
                        fused.getLastLocation()
                                .addOnSuccessListener(activity, last -> {
                                    if (last != null) {
                                        resolve(last, cb);
                                    } else {
                                        retryAfterDelay(cb, 1);
                                    }
                                });
                        return;
                    }
                    resolve(location, cb);
                })
                .addOnFailureListener(e -> retryAfterDelay(cb, 1));
    }

    /**
     * After 800 ms on the window's decor view, tries a balanced-power fix, then the last known
     * location, and reports onError if both come up empty. Any attempt value of 2 or more reports
     * the error right away without waiting.
     */
    private void retryAfterDelay(Callback cb, int attempt) {
        if (attempt >= 2) {
            cb.onError("Não foi possível obter sua localização.");
            return;
        }
        activity.getWindow().getDecorView().postDelayed(() -> {
            CancellationTokenSource token = new CancellationTokenSource();
            fused.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, token.getToken())
                    .addOnSuccessListener(activity, location -> {
                        if (location != null) {
                            resolve(location, cb);
                            return;
                        }
                        fused.getLastLocation()
                                .addOnSuccessListener(activity, last -> {
                                    if (last != null) {
                                        resolve(last, cb);
                                    } else {
                                        cb.onError("Não foi possível obter sua localização.");
                                    }
                                });
                    })
                    .addOnFailureListener(e -> cb.onError(e.getMessage() != null ? e.getMessage() : "GPS indisponível"));
        }, 800);
    }

    /**
     * lat and lng are read on the calling thread, and AddressResolver.resolve runs on a new
     * thread. The callback receives the Result's address, lat and lng on the UI thread.
     */
    private void resolve(Location location, Callback cb) {
        if (location == null) {
            cb.onError("Não foi possível obter sua localização.");
            return;
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        new Thread(() -> {
            AddressResolver.Result result = AddressResolver.resolve(activity, api, lat, lng);
            activity.runOnUiThread(() -> cb.onResult(result.address, result.lat, result.lng));
        }).start();
    }
}
