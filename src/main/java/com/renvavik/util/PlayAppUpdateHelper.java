/*
 * Asks Google Play about in-app updates and drives the update flows. Each public method builds its
 * own AppUpdateManager from the given context and works on an AppUpdateInfo query that completes
 * asynchronously, so results come back through listeners or callbacks rather than return values.
 * fetchPlayOffer turns the query into a PlayOffer snapshot that playOffersNewerVersion judges
 * against the installed versionCode. tryStartUpdate picks immediate or flexible mode and launches
 * the Play screen under REQUEST_CODE. The flexible path needs registerFlexibleListener to hear
 * that the download finished, then completeFlexibleUpdate to install it, and
 * unregisterFlexibleListener with the same listener instance.
 */
package com.renvavik.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Integração com Play In-App Updates (oferta do canal Google Play).
 */
public final class PlayAppUpdateHelper {

    /**
     * Outcome of tryStartUpdate: for one call, at most one of these methods runs, and only when a
     * callback was given.
     */
    public interface Callback {
        void onUpdateFlowStarted();

        void onNoPlayUpdateAvailable();

        void onUpdateFailed();
    }

    /**
     * Holds the raw Play integer codes from one query, so callers can test them later without a
     * Play round trip.
     */
    public static final class PlayOffer {
        public final int updateAvailability;
        public final int availableVersionCode;
        public final int installStatus;

        PlayOffer(int updateAvailability, int availableVersionCode, int installStatus) {
            this.updateAvailability = updateAvailability;
            this.availableVersionCode = availableVersionCode;
            this.installStatus = installStatus;
        }

        public boolean isUpdateAvailable() {
            return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
        }

        public boolean isDownloadedPendingRestart() {
            return installStatus == InstallStatus.DOWNLOADED;
        }
    }

    public interface PlayOfferListener {
        void onPlayOffer(@NonNull PlayOffer offer);
    }

    /**
     * Passed to every startUpdateFlowForResult call here, so an activity result carrying this code
     * comes from a Play update screen.
     */
    public static final int REQUEST_CODE = 9102;

    private PlayAppUpdateHelper() {}

    /**
     * Consulta a Play e entrega a oferta de atualização ao listener (oferta vazia em caso de falha).
     */
    public static void fetchPlayOffer(@NonNull Context context, @Nullable PlayOfferListener listener) {
        // With no listener nobody could receive the answer, so Play is not queried at all.
        if (listener == null) {
            return;
        }
        AppUpdateManager manager = AppUpdateManagerFactory.create(context);
        // A failed query still reaches the listener, as an offer with UNKNOWN codes and version 0,
        // so callers get an answer either way.
        manager.getAppUpdateInfo()
                .addOnSuccessListener(info -> listener.onPlayOffer(fromInfo(info)))
                .addOnFailureListener(e -> listener.onPlayOffer(new PlayOffer(
                        UpdateAvailability.UNKNOWN,
                        0,
                        InstallStatus.UNKNOWN
                )));
    }

    @NonNull
    private static PlayOffer fromInfo(@NonNull AppUpdateInfo info) {
        return new PlayOffer(
                info.updateAvailability(),
                info.availableVersionCode(),
                info.installStatus()
        );
    }

    /**
     * Indica se a Play tem uma versão mais nova do que a instalada (por versionCode).
     */
    public static boolean playOffersNewerVersion(@Nullable PlayOffer offer, int installedVersionCode) {
        // Worked examples with installed 10: a failed query's offer (version 0, UNKNOWN) falls
        // through to false; available 12 gives true; a finished flexible download gives true
        // whatever its version; a non-positive installed code always gives false.
        if (offer == null || installedVersionCode <= 0) {
            return false;
        }
        if (offer.isDownloadedPendingRestart()) {
            return true;
        }
        if (offer.availableVersionCode > installedVersionCode) {
            return true;
        }
        // Falls back to Play's own availability flag when version codes are equal or the available
        // code is lower.
        return offer.isUpdateAvailable();
    }

    /**
     * Registra listener de atualização flexível (download em segundo plano).
     */
    @NonNull
    public static InstallStateUpdatedListener registerFlexibleListener(
            @NonNull Context context,
            @Nullable Runnable onDownloaded
    ) {
        AppUpdateManager manager = AppUpdateManagerFactory.create(context);
        // Only the DOWNLOADED state is acted on; progress, install and failure states pass through
        // silently.
        InstallStateUpdatedListener listener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED && onDownloaded != null) {
                onDownloaded.run();
            }
        };
        manager.registerListener(listener);
        // The caller must keep this exact instance, since unregisterFlexibleListener needs it to
        // detach.
        return listener;
    }

    public static void unregisterFlexibleListener(
            @NonNull Context context,
            @Nullable InstallStateUpdatedListener listener
    ) {
        if (listener == null) {
            return;
        }
        // Unregistering works by listener identity, so a freshly built lambda would detach
        // nothing.
        AppUpdateManagerFactory.create(context).unregisterListener(listener);
    }

    /**
     * Instala atualização baixada em modo flexível.
     */
    public static void completeFlexibleUpdate(@NonNull Context context) {
        AppUpdateManager manager = AppUpdateManagerFactory.create(context);
        // Re-reads the install status so completeUpdate runs only once the flexible download has
        // finished; a failed query does nothing.
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                manager.completeUpdate();
            }
        });
    }

    /**
     * Tenta mostrar a tela de atualização Play (flexível preferido; immediate opcional).
     */
    public static void tryStartUpdate(
            @NonNull AppCompatActivity activity,
            boolean preferImmediate,
            @Nullable Callback callback
    ) {
        AppUpdateManager manager = AppUpdateManagerFactory.create(activity);
        // A failed Play query is reported as "no update", not as a failure; onUpdateFailed is kept
        // for a launch that throws.
        manager.getAppUpdateInfo()
                .addOnSuccessListener(info -> startIfPossible(activity, manager, info, preferImmediate, callback))
                .addOnFailureListener(e -> {
                    if (callback != null) {
                        callback.onNoPlayUpdateAvailable();
                    }
                });
    }

    private static void startIfPossible(
            AppCompatActivity activity,
            AppUpdateManager manager,
            AppUpdateInfo info,
            boolean preferImmediate,
            Callback callback
    ) {
        // A finished flexible download is installed straight away and counts as a started flow,
        // whatever preferImmediate says.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            // Já baixado em flexível: só falta instalar.
            manager.completeUpdate();
            if (callback != null) {
                callback.onUpdateFlowStarted();
            }
            return;
        }
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
            if (callback != null) {
                callback.onNoPlayUpdateAvailable();
            }
            return;
        }
        // Immediate quando preferido e permitido; senão flexível; por fim immediate se for o único permitido.
        int updateType;
        // Examples: preferImmediate with both types allowed gives IMMEDIATE; without the
        // preference it gives FLEXIBLE; if only IMMEDIATE is allowed it is used even when not
        // preferred; if neither is allowed the caller hears "no update".
        if (preferImmediate && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            updateType = AppUpdateType.IMMEDIATE;
        } else if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            updateType = AppUpdateType.FLEXIBLE;
        } else if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            updateType = AppUpdateType.IMMEDIATE;
        } else {
            if (callback != null) {
                callback.onNoPlayUpdateAvailable();
            }
            return;
        }
        AppUpdateOptions options = AppUpdateOptions.newBuilder(updateType).build();
        try {
            // onUpdateFlowStarted means the Play screen was launched, not that the update was
            // accepted or installed.
            manager.startUpdateFlowForResult(info, activity, options, REQUEST_CODE);
            if (callback != null) {
                callback.onUpdateFlowStarted();
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onUpdateFailed();
            }
        }
    }

    /**
     * Retoma atualização imediata interrompida (ex.: usuário voltou ao app no meio do download).
     */
    public static void resumeImmediateUpdateIfNeeded(@NonNull AppCompatActivity activity) {
        AppUpdateManager manager = AppUpdateManagerFactory.create(activity);
        // Runs on each resume; a failed query or any other state leaves the app as it is.
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // A flexible download waiting for restart is not installed here: the install dialog
            // asks the user first.
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                PlayAppUpdateCoordinator.showCompleteDialog(activity);
                return;
            }
            // Relaunches the immediate screen only when Play reports the developer-started update
            // still in progress and immediate mode is still allowed.
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                AppUpdateOptions options = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build();
                try {
                    // A launch failure is swallowed because no caller is waiting on this resume.
                    manager.startUpdateFlowForResult(info, activity, options, REQUEST_CODE);
                } catch (Exception ignored) {
                }
            }
        });
    }
}
