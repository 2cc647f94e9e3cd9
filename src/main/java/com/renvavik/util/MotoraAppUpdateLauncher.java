/*
 * Runs the update check started from a menu. It asks the backend for version info on a background
 * thread, then fetches the Play update offer and picks one outcome. A failed backend call or a
 * downloaded update awaiting restart opens the updates screen. With no newer Play version, a toast
 * says either that Play isn't ready (when the backend announced an update) or that the app is up
 * to date, and the updates screen opens. Otherwise the Play update flow starts.
 */
package com.renvavik.util;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.ui.AppUpdatesActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Checa/atualiza o app a partir do menu. */
public final class MotoraAppUpdateLauncher {
    /**
     * Used when the backend omits play_store_url or sends it blank.
     */
    private static final String DEFAULT_PLAY_URL =
            "https://play.google.com/store/apps/details?id=com.renvavik";
    /**
     * One thread shared by every call, so repeated menu taps queue their checks one after another.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    private MotoraAppUpdateLauncher() {
    }

    public static void runFromMenu(AppCompatActivity activity) {
        Toast.makeText(activity, R.string.app_update_checking, Toast.LENGTH_SHORT).show();
        EXEC.execute(() -> {
            // Runs on the executor thread, so the backend request stays off the UI thread.
            MotoraApiClient api = ((MotoraApp) activity.getApplication()).getApiClient();
            InstalledAppVersion.Info installed = InstalledAppVersion.read(activity);
            MotoraApiClient.ApiResult result =
                    api.appVersionInfo(installed.versionCode, installed.versionName);
            activity.runOnUiThread(() -> {
                // A failed backend call goes straight to the updates screen without consulting
                // Play.
                if (!result.ok) {
                    activity.startActivity(new Intent(activity, AppUpdatesActivity.class));
                    return;
                }
                // The offer callback posts its work to the UI thread before showing toasts or
                // starting activities.
                PlayAppUpdateHelper.fetchPlayOffer(activity, offer -> activity.runOnUiThread(() -> {
                    int storeCode = result.json.optInt("play_store_version_code", 0);
                    InstalledAppVersion.Info inst = InstalledAppVersion.read(activity);
                    // Counts as announced when the backend says so or its store code beats the
                    // installed one, e.g. store 12 against installed 11 gives true even without
                    // the flag.
                    boolean backendAnnounced = result.json.optBoolean("play_update_announced", false)
                            || storeCode > inst.versionCode;
                    boolean playUpdate = PlayAppUpdateHelper.playOffersNewerVersion(offer, inst.versionCode);

                    // Checked before the newer-version test, so a downloaded update awaiting
                    // restart always leads to the updates screen.
                    if (offer.isDownloadedPendingRestart()) {
                        activity.startActivity(new Intent(activity, AppUpdatesActivity.class));
                        return;
                    }
                    if (!playUpdate) {
                        if (backendAnnounced) {
                            Toast.makeText(
                                    activity,
                                    activity.getString(R.string.app_update_play_not_ready, storeCode),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, R.string.app_update_up_to_date, Toast.LENGTH_LONG).show();
                        }
                        activity.startActivity(new Intent(activity, AppUpdatesActivity.class));
                        return;
                    }
                    String playUrl = result.json.optString("play_store_url", DEFAULT_PLAY_URL).trim();
                    // Covers a whitespace-only value, which trims to empty and would otherwise
                    // bypass the default.
                    if (playUrl.isEmpty()) {
                        playUrl = DEFAULT_PLAY_URL;
                    }
                    startPlayFlow(activity, playUrl, offer, inst.versionCode);
                }));
            });
        });
    }

    private static void startPlayFlow(
            AppCompatActivity activity,
            String playUrl,
            PlayAppUpdateHelper.PlayOffer offer,
            int installedCode) {
        // A started flow only shows a toast. When Play reports nothing or fails, the store page
        // opens if the earlier offer was newer, otherwise a toast explains.
        PlayAppUpdateHelper.tryStartUpdate(activity, true, new PlayAppUpdateHelper.Callback() {
            @Override
            public void onUpdateFlowStarted() {
                Toast.makeText(activity, R.string.app_update_play_flow_started, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNoPlayUpdateAvailable() {
                // Uses the same offer and installed code that led runFromMenu to call
                // startPlayFlow, so the page opens whenever that earlier check still holds.
                if (PlayAppUpdateHelper.playOffersNewerVersion(offer, installedCode)) {
                    PlayStoreIntentHelper.openAppPage(activity, playUrl);
                } else {
                    Toast.makeText(activity, R.string.app_update_up_to_date, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onUpdateFailed() {
                if (PlayAppUpdateHelper.playOffersNewerVersion(offer, installedCode)) {
                    PlayStoreIntentHelper.openAppPage(activity, playUrl);
                } else {
                    Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
