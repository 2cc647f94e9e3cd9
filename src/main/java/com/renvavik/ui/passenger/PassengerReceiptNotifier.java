package com.renvavik.ui.passenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.renvavik.R;
import com.renvavik.util.MotoraUi;

/**
 * Aviso de comprovante da corrida. Enquanto a avaliação está aberta o aviso fica guardado; a Home
 * o mostra na consulta seguinte (o servidor o repete até ser mostrado sem avaliação pendente).
 */
public final class PassengerReceiptNotifier {
    private static final String PREFS = "motora_receipt";
    private static final String K_DEFERRED = "deferred_notice";

    private PassengerReceiptNotifier() {
    }

    public static void deferNotice(Context context, String notice) {
        prefs(context).edit().putString(K_DEFERRED, notice).apply();
    }

    /**
     * onClosed runs once, when the dialog is dismissed. A blank notice falls back to the parked
     * one, then to the default text; the parked notice is dropped once shown.
     */
    public static void showDialog(Activity activity, String notice, Runnable onClosed) {
        String parked = prefs(activity).getString(K_DEFERRED, "");
        prefs(activity).edit().remove(K_DEFERRED).apply();
        String text = notice != null && !notice.trim().isEmpty() ? notice.trim()
                : parked != null && !parked.trim().isEmpty() ? parked.trim()
                : activity.getString(R.string.pax_receipt_notice_default);
        MotoraUi.alert(activity)
                .setTitle(R.string.pax_receipt_notice_title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> {
                    if (onClosed != null) onClosed.run();
                })
                .show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
