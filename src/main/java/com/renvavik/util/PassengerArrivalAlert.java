/*
 * Plays a short arrival signal made of three tones on the alarm stream and a three-pulse
 * vibration. The tones are posted to the main thread 320 ms apart. Every failure is swallowed, so
 * a failure in one part does not stop the other.
 */
package com.renvavik.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/** Krátký zvukový a vibrační signál při příjezdu řidiče k zákazníkovi. */
public final class PassengerArrivalAlert {
    private PassengerArrivalAlert() {
    }

    public static void play(Context context) {
        playToneBurst();
        vibrate(context);
    }

    private static void playToneBurst() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The tones alternate by index modulo two, so the order is first, second, first.
        int[] tones = {
                93,
                88
        };
        for (int i = 0; i < 3; i++) {
            int idx = i;
            handler.postDelayed(() -> {
                try {
                    // Each beep gets a fresh ToneGenerator at volume 100. It plays for 320 ms and
                    // is released 360 ms after it starts, which is after the tone has ended.
                    ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                    tg.startTone(tones[idx % tones.length], 320);
                    handler.postDelayed(tg::release, 360);
                } catch (Exception ignored) {
                }
            }, i * 320L);
        }
    }

    private static void vibrate(Context context) {
        try {
            Vibrator vib = null;
            // From S on, the vibrator comes from VibratorManager; older versions use the
            // VIBRATOR_SERVICE lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) {
                    vib = vm.getDefaultVibrator();
                }
            } else {
                vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vib == null || !vib.hasVibrator()) {
                return;
            }
            // The timings alternate off and on, in ms: no delay, 180 on, 120 off, 180 on, 120 off,
            // 220 on. The -1 means the pattern plays once.
            long[] pattern = {0, 180, 120, 180, 120, 220};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, the waveform is given alarm-usage audio attributes; older versions
                // take the raw pattern.
                vib.vibrate(
                        VibrationEffect.createWaveform(pattern, -1),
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
}
