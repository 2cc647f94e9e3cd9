package com.renvavik.ui.passenger;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** First minimal version (core); the paxride helper replaces this file. */
public final class PassengerRatingLauncher {
    private PassengerRatingLauncher() {
    }

    public static boolean isValid(JSONObject pendingRating) {
        return false;
    }

    public static Intent buildIntent(Context context, JSONObject pendingRating) {
        return new Intent(context, PassengerHomeActivity.class);
    }
}
