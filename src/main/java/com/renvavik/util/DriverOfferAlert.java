/*
 * Plays the offer alert sound with alarm usage, plus a short vibration, either once or looping
 * until stopped, and keeps a flag that blocks new alerts. At most one static MediaPlayer exists:
 * each playSound releases the previous one first, and stopIncomingAlert releases it and cancels
 * vibration. Cancelling uses the application context saved by the last playSound, because
 * stopIncomingAlert takes no context.
 */
package com.renvavik.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.renvavik.R;

/** Som + vibração para oferta/corrida do motorista (alerta forte até resposta ou expiração). */
public final class DriverOfferAlert {
    private static MediaPlayer mediaPlayer;
    private static Context appContext;
    /**
     * While true, playNewRideBurst and startIncomingAlert return without sound or vibration;
     * stopIncomingAlert still works.
     */
    private static boolean suppressed;

    private DriverOfferAlert() {
    }

    public static void setSuppressed(boolean value) {
        suppressed = value;
        // Turning suppression on also ends an alert already playing; turning it off does not
        // restart one.
        if (value) {
            stopIncomingAlert();
        }
    }

    public static boolean isSuppressed() {
        return suppressed;
    }

    /** Alerta curto (nova corrida disponível). */
    public static void playNewRideBurst(Context context) {
        if (suppressed) {
            return;
        }
        playSound(context, false);
        vibrate(context);
    }

    /** Inicia alerta em loop enquanto o popup de oferta estiver aberto. */
    public static void startIncomingAlert(Context context) {
        if (suppressed) {
            return;
        }
        // Also cancels any running vibration, so a new offer does not stack alerts on top of an
        // earlier one.
        stopIncomingAlert();
        playSound(context, true);
        vibrate(context);
    }

    public static void stopIncomingAlert() {
        stopSound();
        cancelVibration();
    }

    private static void playSound(Context context, boolean loop) {
        if (context == null) {
            return;
        }
        // Releases the previous player before the static reference is overwritten, so the old one
        // isn't left running unreleased.
        stopSound();
        try {
            // Saved for cancelVibration; the application context outlives the caller's activity.
            appContext = context.getApplicationContext();
            mediaPlayer = MediaPlayer.create(appContext, R.raw.nova_corrida);
            // MediaPlayer.create returns null when the resource cannot be prepared; the alert is
            // then silent and vibration still runs.
            if (mediaPlayer == null) {
                return;
            }
            // Alarm usage puts playback under the alarm volume rather than the media volume.
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setLooping(loop);
            mediaPlayer.setVolume(1f, 1f);
            // A one-shot sound releases its player when it finishes; a looping player never
            // completes, so it lives until stopSound.
            mediaPlayer.setOnCompletionListener(mp -> {
                if (!loop) {
                    stopSound();
                }
            });
            mediaPlayer.start();
        } catch (Exception ignored) {
            // A failure part-way through setup still releases the half-built player.
            stopSound();
        }
    }

    private static void stopSound() {
        if (mediaPlayer == null) {
            return;
        }
        // Stop and release are guarded separately, so a failing stop still lets release run, and
        // the field is nulled either way.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            mediaPlayer.release();
        } catch (Exception ignored) {
        }
        mediaPlayer = null;
    }

    private static void vibrate(Context context) {
        try {
            Vibrator vib = getVibrator(context);
            if (vib == null || !vib.hasVibrator()) {
                return;
            }
            // Waits 0 ms, then gives three 160 ms pulses with 80 ms gaps (640 ms in all). Repeat
            // index -1 plays it once, even when the sound loops.
            long[] pattern = {0, 160, 80, 160, 80, 160};
            // From API 26 the waveform is sent with alarm attributes; older levels use the array
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createWaveform(pattern, -1),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
            } else {
                vib.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {
        }
    }

    private static void cancelVibration() {
        try {
            // Uses the context saved by the last playSound; before any sound has played it is null
            // and nothing is cancelled.
            Vibrator vib = getVibrator(appContext);
            if (vib != null) {
                vib.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    private static Vibrator getVibrator(Context context) {
        if (context == null) {
            return null;
        }
        // From API 31 the default vibrator comes from VibratorManager; older levels use the legacy
        // vibrator service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        @SuppressWarnings("deprecation")
        Vibrator legacy = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return legacy;
    }
}
