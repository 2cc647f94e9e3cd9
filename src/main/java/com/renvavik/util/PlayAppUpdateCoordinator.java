/*
 * Checks for app updates through PlayAppUpdateHelper each time an AppCompatActivity resumes, and
 * offers a non-cancelable dialog to install a downloaded flexible update. Static state is shared
 * across all activities: an init flag so that setup runs once, a flag so that only one dialog
 * shows at a time, and a weak reference to the latest resumed activity. The download-finished
 * listener uses that reference to host the dialog. Nothing is tracked until init has run.
 */
package com.renvavik.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.renvavik.R;

import java.lang.ref.WeakReference;

/**
 * Globální kontrola Play aktualizace při každém obnovení aktivity.
 */
public final class PlayAppUpdateCoordinator {
    private static boolean initialized;
    private static boolean dialogVisible;
    /**
     * Held weakly, so the coordinator does not keep a finished activity reachable.
     */
    private static WeakReference<AppCompatActivity> lastResumed;

    private PlayAppUpdateCoordinator() {
    }

    public static void init(Application app) {
        // Repeat calls return early, so the listener and lifecycle callbacks are registered only
        // once.
        if (initialized) {
            return;
        }
        initialized = true;

        // When the flexible listener fires, the dialog is shown on the latest resumed activity's
        // UI thread. If that activity is gone, nothing is shown.
        PlayAppUpdateHelper.registerFlexibleListener(app, () -> {
            AppCompatActivity activity =
                    lastResumed != null ? lastResumed.get() : null;
            if (activity != null) {
                activity.runOnUiThread(() -> showCompleteDialog(activity));
            }
        });

        app.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(
                            Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Only AppCompatActivity instances are tracked, since the dialog and the
                        // helper calls take that type.
                        if (activity instanceof AppCompatActivity) {
                            AppCompatActivity resumed = (AppCompatActivity) activity;
                            lastResumed = new WeakReference<>(resumed);
                            PlayAppUpdateHelper.resumeImmediateUpdateIfNeeded(resumed);
                            PlayAppUpdateHelper.fetchPlayOffer(resumed, offer -> {
                                // An update that is already downloaded and waiting for a restart
                                // also gets the install dialog on resume.
                                if (offer.isDownloadedPendingRestart()) {
                                    resumed.runOnUiThread(() -> showCompleteDialog(resumed));
                                }
                            });
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(
                            Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }

    public static void showCompleteDialog(AppCompatActivity activity) {
        // The flag stops the listener and a resume from stacking two dialogs. A finishing activity
        // gets no dialog.
        if (activity.isFinishing() || dialogVisible) {
            return;
        }
        dialogVisible = true;
        AlertDialog shown = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_update_complete_install)
                .setMessage(R.string.app_update_downloaded_hint)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.app_update_complete_install,
                        (dialog, which) -> {
                            // Install, cancel and dismiss all clear the flag, so a later trigger
                            // can show the dialog again.
                            dialogVisible = false;
                            PlayAppUpdateHelper.completeFlexibleUpdate(activity);
                        })
                .setNegativeButton(
                        android.R.string.cancel,
                        (dialog, which) -> dialogVisible = false)
                .setOnDismissListener(dialog -> dialogVisible = false)
                .show();
        // A dialog still up when its activity is destroyed (e.g. a rotation) goes with it, so its
        // dismissal clears the flag too.
        activity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                shown.dismiss();
            }
        });
    }
}
