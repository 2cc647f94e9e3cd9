/*
 * Alerts the user to a new ride chat message when no chat screen is showing: it plays a short
 * beep, can show a toast, and posts a system notification that opens the driver or passenger chat
 * for that ride. Visibility comes from the flag RideChatUiHelper keeps, and each ride gets its own
 * notification slot and pending intent.
 */
package com.renvavik.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.renvavik.R;
import com.renvavik.ui.driver.DriverRideChatActivity;
import com.renvavik.ui.passenger.PassengerRideChatActivity;

/**
 * Alerta sonoro, toast e notificação do sistema para nova mensagem no chat (fora da tela de chat).
 */
public final class RideChatIncomingAlert {

    private static final String CHANNEL_ID = "motora_ride_chat";

    private RideChatIncomingAlert() {}

    public static void notifyIncoming(
            @Nullable Context context,
            int rideId,
            @Nullable String preview,
            boolean forDriver
    ) {
        // The short form shows the toast only for drivers, since forDriver is passed again as
        // showToast.
        notifyIncoming(context, rideId, preview, forDriver, forDriver);
    }

    /**
     * @param showToast se true, também mostra um toast com a prévia da mensagem.
     */
    public static void notifyIncoming(
            @Nullable Context context,
            int rideId,
            @Nullable String preview,
            boolean forDriver,
            boolean showToast
    ) {
        // Nothing happens for a non-positive ride id or while a chat screen is visible, so the
        // open chat is not interrupted.
        if (context == null || rideId <= 0 || RideChatUiHelper.isChatScreenVisible()) {
            return;
        }
        // An empty or literal "null" preview is replaced by the default notification text.
        String text = sanitizePreview(preview);
        if (text.isEmpty()) {
            text = context.getString(R.string.chat_notify_default);
        }
        playTone();
        if (showToast) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.chat_notify_channel),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // Creating a channel that already exists does not duplicate it, so calling this on
            // every message is harmless.
            nm.createNotificationChannel(ch);
        }
        Class<?> target = forDriver ? DriverRideChatActivity.class : PassengerRideChatActivity.class;
        Intent intent = new Intent(context, target);
        intent.putExtra("ride_id", rideId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the ride id as request code keeps one pending intent per ride; FLAG_UPDATE_CURRENT
        // refreshes its extras.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                rideId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(context.getString(
                        forDriver ? R.string.driver_chat_title : R.string.pax_chat_title
                ))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true);
        // The id is 40000 plus the ride id, so a newer message for the same ride replaces the
        // earlier notification instead of stacking.
        nm.notify(40000 + rideId, b.build());
    }

    @NonNull
    static String sanitizePreview(@Nullable String preview) {
        if (preview == null) {
            return "";
        }
        String t = preview.trim();
        // Treats the text "null" (any case) as no preview, as can come from a string-converted
        // null field.
        if (t.isEmpty() || "null".equalsIgnoreCase(t)) {
            return "";
        }
        return t;
    }

    private static void playTone() {
        try {
            // Any failure to create or start the tone is ignored so the notification is still
            // posted.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85);
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 180);
            // Released once the beep is over, so no native tone generator is left behind.
            new Handler(Looper.getMainLooper()).postDelayed(tg::release, 500);
        } catch (Exception ignored) {
        }
    }
}
