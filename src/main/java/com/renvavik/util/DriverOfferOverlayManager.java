/*
 * Shows a ride offer as a system overlay window above other apps while the app is in the
 * background. The driver can accept, reject or close it, and it removes itself after 4 seconds. A
 * lazily created singleton owns the window state. View and state changes run on a main-thread
 * handler, while server replies come from a single background executor and are posted back to that
 * handler. Showing an offer starts the looping alert, and each dismiss path stops it and clears
 * alert suppression. A rejected ride is recorded in the session, so later show calls for it return
 * early.
 */
package com.renvavik.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.ui.driver.DriverOffer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Popup de oferta sobre outros apps quando o app está em segundo plano (fecha sozinho em 4s). */
public final class DriverOfferOverlayManager {
    private static final String TAG = "MotoraOfferOverlay";

    /**
     * Length of the countdown and its starting label value: 4 000 ms shows as 4.
     */
    public static final long AUTO_DISMISS_MS = 4_000L;

    /**
     * onAccepted and onRejected come only after a successful server reply; onDismissed comes from
     * the close button or the timeout.
     */
    public interface Callback {
        void onAccepted();
        void onRejected();
        void onDismissed();
    }

    private static DriverOfferOverlayManager instance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized DriverOfferOverlayManager get() {
        if (instance == null) {
            instance = new DriverOfferOverlayManager();
        }
        return instance;
    }

    /**
     * Every posted task runs on the main looper, so view and field changes happen one at a time
     * there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Offer responses run one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private WindowManager windowManager;
    private View overlayRoot;
    private WindowManager.LayoutParams overlayParams;
    /**
     * Offer bound to the popup; respond compares its captured offer against this to tell whether
     * the reply still applies to what is on screen.
     */
    private DriverOffer currentOffer;
    /**
     * True while a response for the shown offer is in flight; blocks double taps.
     */
    private boolean acting;
    private Runnable autoDismissRunnable;
    private Runnable timerTickRunnable;
    /**
     * Wall-clock time at which the auto-dismiss fires; drives the countdown label.
     */
    private long dismissAtMs;

    private DriverOfferOverlayManager() {}

    public boolean isShowing() {
        return overlayRoot != null;
    }

    public DriverOffer getCurrentOffer() {
        return currentOffer;
    }

    public void show(Context context, DriverOffer offer, Callback callback) {
        // Checked on the caller's thread: a non-null offer, overlay permission, app in the
        // background, and a ride not rejected before. If any check fails, there is no popup and no
        // callback.
        if (offer == null || !OverlayPermissionHelper.canDrawOverlays(context)) {
            return;
        }
        Context appCtx = context.getApplicationContext();
        MotoraApp app = (MotoraApp) appCtx;
        if (app.isAppInForeground()) {
            return;
        }
        SessionStore session = app.getSessionStore();
        if (session.isRideRejected(offer.rideId)) {
            return;
        }
        // Window work is posted to the main thread, so show can be called from any thread.
        handler.post(() -> showInternal(appCtx, offer, app.getApiClient(), session, callback));
    }

    public static boolean shouldShowOverlay(Context context) {
        Context appCtx = context.getApplicationContext();
        // With an application context that is not the app class, only the overlay permission
        // counts; unlike show, no rejected-ride check is made.
        if (!(appCtx instanceof MotoraApp)) {
            return OverlayPermissionHelper.canDrawOverlays(context);
        }
        return OverlayPermissionHelper.canDrawOverlays(context)
                && !((MotoraApp) appCtx).isAppInForeground();
    }

    private void showInternal(final Context context, final DriverOffer offer,
                              final MotoraApiClient api, final SessionStore session,
                              final Callback callback) {
        // Removes any popup already up and clears its offer, so a new offer replaces the old
        // window instead of stacking a second one.
        dismissInternal(false);
        currentOffer = offer;
        acting = false;

        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        // The application context carries no theme, so it is wrapped to let themed attributes in
        // the layout resolve.
        final Context themed = new ContextThemeWrapper(context, R.style.Theme_Motora);
        overlayRoot = LayoutInflater.from(themed).inflate(R.layout.overlay_driver_offer_popup, null);
        bindOffer(themed, offer);

        // TYPE_APPLICATION_OVERLAY is required from API 26; older levels use TYPE_PHONE.
        final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Full width, content height, anchored to the bottom edge; the flags keep the screen on,
        // wake it, and show the window over the lock screen.
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        View close = overlayRoot.findViewById(R.id.btnOfferOverlayClose);
        View reject = overlayRoot.findViewById(R.id.btnOfferOverlayReject);
        View accept = overlayRoot.findViewById(R.id.btnOfferOverlayAccept);

        // Close goes through dismiss and calls onDismissed without contacting the server; reject
        // and accept go through respond.
        close.setOnClickListener(v -> dismiss(false, callback));
        reject.setOnClickListener(v -> respond(context, api, session, false, callback));
        accept.setOnClickListener(v -> respond(context, api, session, true, callback));

        // If the window cannot be added, the fields are reset so isShowing stays false and no
        // alert or timer starts.
        try {
            windowManager.addView(overlayRoot, overlayParams);
        } catch (Exception e) {
            Log.e(TAG, "overlay addView failed", e);
            overlayRoot = null;
            currentOffer = null;
            return;
        }
        DriverOfferAlert.startIncomingAlert(context);
        scheduleAutoDismiss(callback);
    }

    /**
     * Reads views from overlayRoot, so it must run after the inflate.
     */
    private void bindOffer(Context context, DriverOffer o) {
        TextView price = overlayRoot.findViewById(R.id.offerOverlayPrice);
        TextView km = overlayRoot.findViewById(R.id.offerOverlayKm);
        TextView origin = overlayRoot.findViewById(R.id.offerOverlayOrigin);
        TextView destination = overlayRoot.findViewById(R.id.offerOverlayDestination);
        TextView title = overlayRoot.findViewById(R.id.offerOverlayTitle);
        title.setText(o.categoryBadge(context));
        price.setText(JsonUtil.money(o.effectiveDisplayPrice()));
        km.setText(o.buildKmSummary(context));
        origin.setText(context.getString(R.string.driver_overlay_origin_fmt, o.origin));
        destination.setText(context.getString(R.string.driver_overlay_dest_fmt, o.destination));
    }

    /**
     * Sets up two runnables: one runs dismissOverlayOnly after 4 s, the other refreshes the label
     * every 250 ms until the deadline passes or the popup is gone. The earlier timers are
     * cancelled first, so a restart after a failed reply leaves only one set.
     */
    private void scheduleAutoDismiss(final Callback callback) {
        cancelAutoDismiss();
        dismissAtMs = System.currentTimeMillis() + AUTO_DISMISS_MS;
        updateTimerLabel();
        autoDismissRunnable = () -> dismissOverlayOnly(false, callback);
        handler.postDelayed(autoDismissRunnable, AUTO_DISMISS_MS);
        timerTickRunnable = new Runnable() {
            @Override
            public void run() {
                if (overlayRoot == null) {
                    return;
                }
                updateTimerLabel();
                long left = dismissAtMs - System.currentTimeMillis();
                if (left > 0) {
                    handler.postDelayed(this, 250);
                }
            }
        };
        handler.post(timerTickRunnable);
    }

    private void updateTimerLabel() {
        if (overlayRoot == null) {
            return;
        }
        final TextView timer = overlayRoot.findViewById(R.id.offerOverlayTimer);
        if (timer == null) {
            return;
        }
        long leftMs = Math.max(0L, dismissAtMs - System.currentTimeMillis());
        // Rounds up, so 3 999 ms left shows 4 and 1 ms shows 1; the label reaches 0 only at the
        // deadline.
        int sec = (int) Math.ceil(leftMs / 1000.0);
        timer.setText(overlayRoot.getContext().getString(R.string.driver_overlay_auto_close, sec));
    }

    private void cancelAutoDismiss() {
        if (autoDismissRunnable != null) {
            handler.removeCallbacks(autoDismissRunnable);
            autoDismissRunnable = null;
        }
        if (timerTickRunnable != null) {
            handler.removeCallbacks(timerTickRunnable);
            timerTickRunnable = null;
        }
    }

    private void respond(final Context context, final MotoraApiClient api, final SessionStore session,
                         final boolean accept, final Callback callback) {
        // Ignores taps while a reply is pending or after the offer was cleared.
        if (acting || currentOffer == null) {
            return;
        }
        acting = true;
        // The countdown stops and the buttons are disabled while the request is out, so the popup
        // stays put until the answer arrives.
        cancelAutoDismiss();
        setButtonsEnabled(false);
        // Captured so the reply is matched to the offer it answered, even if currentOffer changes
        // meanwhile.
        final DriverOffer offer = currentOffer;
        executor.execute(() -> {
            // Runs on the executor thread, keeping the network call off the main thread.
            MotoraApiClient.ApiResult result =
                    api.driverRespondOffer(offer.offerId, offer.rideId, accept);
            handler.post(() -> {
                // Once the popup shows another offer (or none), this answer leaves it as it is.
                boolean shown = offer == currentOffer;
                if (shown) acting = false;
                if (result.ok) {
                    if (!accept) {
                        // The rejection is stored even if the popup has moved on, so show skips
                        // this ride later.
                        session.addRejectedRideId(offer.rideId);
                    }
                    if (shown) {
                        // Cleared by hand because dismissInternal(true) leaves currentOffer as it
                        // is.
                        currentOffer = null;
                        dismissInternal(true);
                        DriverOfferAlert.stopIncomingAlert();
                        DriverOfferAlert.setSuppressed(false);
                    }
                    if (accept) {
                        // Opens with no ride id, so the call goes through openActiveRide's
                        // visibility check and debounce; it also runs when the popup has moved on.
                        DriverNavigation.openActiveRide(context);
                        if (callback != null) {
                            callback.onAccepted();
                        }
                    } else if (callback != null) {
                        callback.onRejected();
                    }
                } else if (shown) {
                    setButtonsEnabled(true);
                    scheduleAutoDismiss(callback);
                }
            });
        });
    }

    private void setButtonsEnabled(boolean enabled) {
        if (overlayRoot == null) {
            return;
        }
        overlayRoot.findViewById(R.id.btnOfferOverlayAccept).setEnabled(enabled);
        overlayRoot.findViewById(R.id.btnOfferOverlayReject).setEnabled(enabled);
        overlayRoot.findViewById(R.id.btnOfferOverlayClose).setEnabled(enabled);
    }

    /**
     * Posts to the main thread, so it can be called from any thread; fromAction true removes the
     * window but keeps currentOffer.
     */
    public void dismiss(boolean fromAction, final Callback callback) {
        handler.post(() -> {
            dismissInternal(fromAction);
            DriverOfferAlert.stopIncomingAlert();
            DriverOfferAlert.setSuppressed(false);
            if (callback != null) {
                callback.onDismissed();
            }
        });
    }

    /** Fecha sem chamar a API. */
    public void dismissNow() {
        handler.post(() -> {
            dismissInternal(false);
            DriverOfferAlert.stopIncomingAlert();
            DriverOfferAlert.setSuppressed(false);
        });
    }

    /**
     * Already runs on the handler thread from the auto-dismiss timer, so it does dismiss's work
     * without posting again.
     */
    private void dismissOverlayOnly(final boolean fromAction, final Callback callback) {
        dismissInternal(fromAction);
        DriverOfferAlert.stopIncomingAlert();
        DriverOfferAlert.setSuppressed(false);
        if (callback != null) {
            callback.onDismissed();
        }
    }

    /**
     * Errors from removeView are ignored and the root is cleared anyway, so isShowing turns false;
     * only fromAction false also clears the offer.
     */
    private void dismissInternal(final boolean fromAction) {
        cancelAutoDismiss();
        if (overlayRoot != null && windowManager != null) {
            try {
                windowManager.removeView(overlayRoot);
            } catch (Exception ignored) {
            }
        }
        overlayRoot = null;
        if (!fromAction) {
            currentOffer = null;
        }
    }
}
