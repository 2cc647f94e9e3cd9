package com.renvavik.ui.passenger;

import android.app.Activity;
import android.content.Context;

/** First minimal version (core); the paxride helper replaces this file. */
public final class PassengerReceiptNotifier {
    private PassengerReceiptNotifier() {
    }

    public static void deferNotice(Context context, String notice) {
    }

    public static void showDialog(Activity activity, String notice, Runnable onClosed) {
        if (onClosed != null) onClosed.run();
    }
}
