package com.renvavik.ui.passenger;

import android.content.Context;
import android.content.Intent;

import com.renvavik.MotoraApp;

import org.json.JSONObject;

/** Abre a avaliação do motorista para o pending_rating de passenger_current_ride. */
public final class PassengerRatingLauncher {
    private PassengerRatingLauncher() {
    }

    /** Null-safe: só um pending_rating com ride_id positivo vale. */
    public static boolean isValid(JSONObject pendingRating) {
        return pendingRating != null && pendingRating.optInt("ride_id", 0) > 0;
    }

    /**
     * Records the ride as prompted, so the Home does not ask for the same rating again, and
     * returns the intent for the rating screen.
     */
    public static Intent buildIntent(Context context, JSONObject pendingRating) {
        int rideId = pendingRating.optInt("ride_id", 0);
        ((MotoraApp) context.getApplicationContext()).getSessionStore().setLastRatingPromptRideId(rideId);
        Intent i = new Intent(context, PassengerRatingActivity.class);
        i.putExtra(PassengerRatingActivity.EXTRA_RIDE_ID, rideId);
        i.putExtra(PassengerRatingActivity.EXTRA_DRIVER_NAME, pendingRating.optString("driver_name", ""));
        return i;
    }
}
