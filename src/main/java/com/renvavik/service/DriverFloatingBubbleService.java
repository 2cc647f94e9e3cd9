/*
 * Runs a foreground service for an online driver that polls the backend about every four seconds,
 * shows the offer count in an ongoing notification and a badge, alerts on offers not seen before,
 * and draws a draggable bubble over other apps. Static helpers check the session and then start,
 * refresh or stop the service, and onCreate posts the foreground notification and starts the poll
 * loop. Each poll makes its network calls on one background thread and posts the results to a
 * main-thread handler, which owns the views, the known-offer set and the notification. Known offer
 * keys are mirrored into the session so that a recreated service does not alert again for offers
 * already seen. onDestroy shuts the executor down, and late callbacks check for that shutdown to
 * end the loop.
 */
package com.renvavik.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.ui.driver.DriverActiveRideActivity;
import com.renvavik.ui.driver.DriverHomeActivity;
import com.renvavik.ui.driver.DriverOffer;
import com.renvavik.util.DriverNavigation;
import com.renvavik.util.DriverOfferAlert;
import com.renvavik.util.DriverOfferOverlayManager;
import com.renvavik.util.OverlayPermissionHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Burbuja flotante (chathead) para motoristas.
 * Se dibuja encima de otras apps cuando hay permiso SYSTEM_ALERT_WINDOW.
 */
public class DriverFloatingBubbleService extends Service {
    private static final String TAG = "MotoraBubble";
    /**
     * stop sends this action so that a running instance calls stopSelf from onStartCommand.
     */
    public static final String ACTION_STOP = "com.renvavik.action.STOP_BUBBLE";
    /**
     * Reattaches and re-shows the bubble without restarting the poll loop.
     */
    public static final String ACTION_REFRESH = "com.renvavik.action.REFRESH_BUBBLE";
    private static final String CHANNEL_ID = "motora_driver_bubble";
    /**
     * startForeground and both update methods use this one id, so each update replaces the
     * foreground notification instead of adding another one.
     */
    private static final int NOTIF_ID = 71001;
    /**
     * scheduleNextPoll is called after the network calls return, so this delay starts when a poll
     * ends and polls are spaced by at least this much plus the request time.
     */
    private static final long POLL_MS = 4000;

    /**
     * Static so that callers can set it without an instance, and volatile because it may be
     * written on any thread and is read on the main thread. Setting it only records the wish; the
     * view changes on the next updateBubbleVisibility.
     */
    private static volatile boolean bubbleVisible = false;

    private WindowManager windowManager;
    private View bubbleView;
    private WindowManager.LayoutParams bubbleParams;
    private TextView bubbleBadge;

    /**
     * Bubble views, knownOfferKeys and the notification are touched only from runnables posted to
     * this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs network calls one at a time and in order. After shutdownNow in onDestroy, isShutdown()
     * becomes the signal that stops late callbacks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private MotoraApiClient api;
    private SessionStore session;
    private FusedLocationProviderClient fusedLocation;
    /**
     * Kept as a single instance so that removeCallbacks can find and cancel pending polls.
     */
    private final Runnable pollRunnable = this::pollOnce;

    /**
     * The window position and raw touch point recorded at ACTION_DOWN; each move places the bubble
     * at these plus the finger's offset.
     */
    private int dragStartX;
    private int dragStartY;
    private float touchStartX;
    private float touchStartY;
    /**
     * Becomes true once the finger strays more than 8 px on either axis, and decides on ACTION_UP
     * whether the touch was a drag or a tap.
     */
    private boolean moved;

    /**
     * Holds "offerId:rideId" keys from the last successful offer poll and is compared against each
     * new result.
     */
    private final Set<String> knownOfferKeys = new HashSet<>();
    /**
     * While false, the next result is stored as a baseline without alerting, so offers already
     * pending at startup make no sound.
     */
    private boolean primed;

    /**
     * On O and later the service must call startForeground soon after startForegroundService,
     * which onCreate does. A failing start is logged and not rethrown.
     */
    public static void start(Context context) {
        if (!shouldRun(context)) {
            stop(context);
            return;
        }
        try {
            Intent intent = new Intent(context, DriverFloatingBubbleService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "start skipped", e);
        }
    }

    /**
     * Sends ACTION_STOP and then calls stopService, each in its own try block, so a failure in the
     * first still lets the second run.
     */
    public static void stop(Context context) {
        try {
            Intent intent = new Intent(context, DriverFloatingBubbleService.class);
            intent.setAction(ACTION_STOP);
            context.startService(intent);
        } catch (Exception ignored) {}
        try {
            context.stopService(new Intent(context, DriverFloatingBubbleService.class));
        } catch (Exception ignored) {}
    }

    public static void setBubbleVisible(boolean visible) {
        bubbleVisible = visible;
    }

    /**
     * Performs the same session check as refreshBubble and then delegates to it.
     */
    public static void syncForSession(Context context) {
        if (!shouldRun(context)) {
            stop(context);
            return;
        }
        refreshBubble(context);
    }

    public static void refreshBubble(Context context) {
        if (!shouldRun(context)) {
            stop(context);
            return;
        }
        try {
            Intent intent = new Intent(context, DriverFloatingBubbleService.class);
            intent.setAction(ACTION_REFRESH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "refreshBubble skipped", e);
        }
    }

    /**
     * Returns true only when the application is a MotoraApp and the session is logged in, has role
     * "motorista" and shows the driver online.
     */
    private static boolean shouldRun(Context context) {
        if (!(context.getApplicationContext() instanceof MotoraApp)) {
            return false;
        }
        SessionStore store = ((MotoraApp) context.getApplicationContext()).getSessionStore();
        return store.isLoggedIn()
                && "motorista".equals(store.getRole())
                && store.isDriverOnline();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // api and session must be set before hydrateKnownOffersFromSession reads the session.
        MotoraApp app = (MotoraApp) getApplication();
        api = app.getApiClient();
        session = app.getSessionStore();
        fusedLocation = LocationServices.getFusedLocationProviderClient(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        hydrateKnownOffersFromSession();
        // On O and later the channel must exist before startForeground posts a notification on it.
        createNotificationChannel();
        startForeground(NOTIF_ID, buildNotification(0, false));
        // The poll loop starts with the service, so one created by a refresh polls too.
        handler.post(pollRunnable);
    }

    /**
     * Handles three paths: STOP, REFRESH (which checks login, role and online status), and a plain
     * start (which checks only online status and role).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            if (!session.isLoggedIn()
                    || !"motorista".equals(session.getRole())
                    || !session.isDriverOnline()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            attachBubbleIfNeeded();
            updateBubbleVisibility();
            return START_STICKY;
        }
        // A null intent, which the system delivers when it restarts a START_STICKY service, falls
        // through to this plain-start path.
        if (!session.isDriverOnline() || !"motorista".equals(session.getRole())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        attachBubbleIfNeeded();
        updateBubbleVisibility();
        // A plain start restarts the loop with an immediate poll. The REFRESH path above only
        // reattaches the bubble and leaves the poll loop (started in onCreate) as it is.
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
        return START_STICKY;
    }

    /**
     * Runs on the main thread. The online check on each cycle ends the service within one interval
     * after the driver goes offline. An active ride takes priority, and offers are fetched only
     * when there is no ride.
     */
    private void pollOnce() {
        // A poll answered after onDestroy re-queues this run; the shut-down executor ends the loop.
        if (executor.isShutdown()) return;
        if (!session.isDriverOnline()) {
            stopSelf();
            return;
        }
        executor.execute(() -> {
            MotoraApiClient.ApiResult active = api.driverActiveRide();
            // A failed request or a missing "ride" object both count as no active ride and fall
            // through to the offer list.
            if (active.ok && active.json.optJSONObject("ride") != null) {
                postDriverLocationIfPermitted();
                handler.post(() -> {
                    if (executor.isShutdown()) return;
                    DriverOfferAlert.stopIncomingAlert();
                    DriverOfferOverlayManager.get().dismissNow();
                    updateNotificationActiveRide();
                    MotoraApp app = (MotoraApp) getApplication();
                    // The bubble is forced visible only when the bubble setting is on and the app
                    // is in the background, or when DriverNavigation asks to suppress the
                    // foreground.
                    if (session.isFloatingBubbleEnabled()
                            && (!app.isAppInForeground() || DriverNavigation.shouldSuppressForeground())) {
                        setBubbleVisible(true);
                        attachBubbleIfNeeded();
                        updateBubbleVisibility();
                    }
                });
                // Called from the executor thread, so the next poll is queued only after the
                // requests finish.
                scheduleNextPoll();
                return;
            }

            MotoraApiClient.ApiResult result = api.driverListOffers();
            handler.post(() -> handleOffersResult(result));
            scheduleNextPoll();
        });
    }

    /**
     * Removing first leaves at most one pending poll, even if two runs that overlap each try to
     * reschedule.
     */
    private void scheduleNextPoll() {
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, POLL_MS);
    }

    /**
     * Called on the executor thread. With default settings the getLastLocation success listener
     * runs on the main thread, so the upload is handed back to the executor. When no location is
     * cached, loc is null and nothing is sent.
     */
    private void postDriverLocationIfPermitted() {
        if (fusedLocation == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocation.getLastLocation().addOnSuccessListener(loc -> {
            if (loc == null || executor.isShutdown()) {
                return;
            }
            executor.execute(() -> {
                api.driverUpdateLocation(loc.getLatitude(), loc.getLongitude(), true);
            });
        });
    }

    private void handleOffersResult(MotoraApiClient.ApiResult result) {
        // A failed request, or one answered after onDestroy, changes nothing: the notification,
        // badge, known keys and any alert stay as they were.
        if (!result.ok || executor.isShutdown()) {
            return;
        }
        // A missing "offers" array counts as zero offers. The notification and badge still update,
        // and the baseline becomes empty.
        JSONArray offers = result.json.optJSONArray("offers");
        int count = offers != null ? offers.length() : 0;
        updateNotification(count);
        updateBadge(count);

        Set<String> current = new HashSet<>();
        if (offers != null) {
            for (int i = 0; i < offers.length(); i++) {
                JSONObject o = offers.optJSONObject(i);
                if (o == null) continue;
                // Builds the key from offer_id, then id, then 0, and from ride_id or else ride.id.
                // For example, {"offer_id":12,"ride":{"id":40}} gives "12:40" and
                // {"id":7,"ride_id":3} gives "7:3".
                int offerId = o.optInt("offer_id", o.optInt("id", 0));
                int rideId = o.optInt("ride_id", 0);
                JSONObject ride = o.optJSONObject("ride");
                if (rideId <= 0 && ride != null) rideId = ride.optInt("id", 0);
                current.add(offerId + ":" + rideId);
            }
        }

        // The first result after start, when nothing was restored, only sets the baseline.
        if (!primed) {
            knownOfferKeys.clear();
            knownOfferKeys.addAll(current);
            primed = true;
            session.setKnownOfferKeys(String.join(",", current));
            return;
        }

        // Only additions count as new. If previous is {"12:40"}, then {"12:40","13:41"} is new,
        // while {} or {"12:40"} is not.
        boolean hasNew = false;
        // The earlier keys are copied before the overwrite so that tryShowNewOfferOverlay can
        // still tell which offers are new.
        Set<String> previousKeys = new HashSet<>(knownOfferKeys);
        for (String key : current) {
            if (!previousKeys.contains(key)) {
                hasNew = true;
                break;
            }
        }
        knownOfferKeys.clear();
        knownOfferKeys.addAll(current);
        // Stored comma-joined so that hydrateKnownOffersFromSession can rebuild the set after a
        // restart.
        session.setKnownOfferKeys(String.join(",", current));

        // Alerts play only while the app is in the background: a looping incoming alert if the
        // bubble is visible, otherwise a short burst. If offers remain but none are new, any alert
        // already running is left alone.
        if (hasNew && count > 0 && !DriverOfferAlert.isSuppressed()) {
            MotoraApp app = (MotoraApp) getApplication();
            if (!app.isAppInForeground()) {
                if (bubbleVisible) {
                    DriverOfferAlert.startIncomingAlert(this);
                } else {
                    DriverOfferAlert.playNewRideBurst(this);
                }
                tryShowNewOfferOverlay(offers, previousKeys);
            }
        } else if (count == 0) {
            DriverOfferAlert.stopIncomingAlert();
            DriverOfferOverlayManager.get().dismissNow();
        }
    }

    /** Muestra la tarjeta de la oferta nueva sobre otras apps. */
    private void tryShowNewOfferOverlay(JSONArray offers, Set<String> previousKeys) {
        // Does nothing when no overlay should show or one is already showing, so a card on screen
        // is never replaced. Otherwise it shows the first offer, in server order, whose key is new
        // and whose ride the driver has not rejected. The key must be built exactly as in
        // handleOffersResult.
        if (offers == null || offers.length() == 0) {
            return;
        }
        if (!DriverOfferOverlayManager.shouldShowOverlay(this)) {
            return;
        }
        if (DriverOfferOverlayManager.get().isShowing()) {
            return;
        }
        for (int i = 0; i < offers.length(); i++) {
            JSONObject o = offers.optJSONObject(i);
            if (o == null) continue;
            int offerId = o.optInt("offer_id", o.optInt("id", 0));
            int rideId = o.optInt("ride_id", 0);
            JSONObject ride = o.optJSONObject("ride");
            if (rideId <= 0 && ride != null) rideId = ride.optInt("id", 0);
            String key = offerId + ":" + rideId;
            if (!previousKeys.contains(key) && !session.isRideRejected(rideId)) {
                DriverOffer offer = DriverOffer.fromJson(o);
                DriverOfferOverlayManager.get().show(this, offer, null);
                break;
            }
        }
    }

    /**
     * Parses the comma-joined keys, trimming each one and skipping blanks. primed is set only when
     * at least one key survives, so otherwise the next poll becomes the baseline.
     */
    private void hydrateKnownOffersFromSession() {
        String stored = session.getKnownOfferKeys();
        if (stored == null || stored.isEmpty()) {
            return;
        }
        for (String part : stored.split(",")) {
            String key = part.trim();
            if (!key.isEmpty()) {
                knownOfferKeys.add(key);
            }
        }
        if (!knownOfferKeys.isEmpty()) {
            primed = true;
        }
    }

    /**
     * Does nothing if the bubble is already attached, so it can be called repeatedly. Without
     * overlay permission it also does nothing, and a later call attaches the bubble once the
     * permission is granted.
     */
    private void attachBubbleIfNeeded() {
        if (bubbleView != null || !OverlayPermissionHelper.canDrawOverlays(this)) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        bubbleView = inflater.inflate(R.layout.overlay_driver_bubble, null);
        bubbleBadge = bubbleView.findViewById(R.id.bubbleBadge);

        int bubbleSizePx = getResources().getDimensionPixelSize(R.dimen.driver_bubble_size);
        bubbleView.setLayoutParams(new FrameLayout.LayoutParams(bubbleSizePx, bubbleSizePx));

        // O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps; earlier
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        bubbleParams = new WindowManager.LayoutParams(
                bubbleSizePx,
                bubbleSizePx,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        bubbleParams.gravity = Gravity.TOP | Gravity.START;
        bubbleParams.x = session.getBubbleX();
        bubbleParams.y = session.getBubbleY();
        // A saved position with both coordinates at or below zero counts as unset, so a bubble
        // dragged to (0,0) reappears at (24,220).
        if (bubbleParams.x <= 0 && bubbleParams.y <= 0) {
            bubbleParams.x = 24;
            bubbleParams.y = 220;
        }

        bubbleView.setOnTouchListener(this::onBubbleTouch);
        windowManager.addView(bubbleView, bubbleParams);
    }

    /**
     * Example: the window is at (24,220) and the finger goes down at raw (100,500). A move to
     * (130,480) gives dx 30 and dy -20, placing the window at (54,200) and marking it moved. A 5
     * px jitter still moves the bubble but counts as a tap.
     */
    private boolean onBubbleTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStartX = bubbleParams.x;
                dragStartY = bubbleParams.y;
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - touchStartX);
                int dy = (int) (event.getRawY() - touchStartY);
                if (Math.abs(dx) > 8 || Math.abs(dy) > 8) {
                    moved = true;
                }
                bubbleParams.x = dragStartX + dx;
                bubbleParams.y = dragStartY + dy;
                windowManager.updateViewLayout(bubbleView, bubbleParams);
                return true;
            case MotionEvent.ACTION_UP:
                // The position is saved on every release, taps included.
                session.setBubblePosition(bubbleParams.x, bubbleParams.y);
                if (!moved) {
                    // A tap asks for the active ride off the main thread, then opens the
                    // active-ride screen if a ride exists and the driver home otherwise.
                    executor.execute(() -> {
                        MotoraApiClient.ApiResult active = api.driverActiveRide();
                        handler.post(() -> {
                            if (active.ok && active.json.optJSONObject("ride") != null) {
                                DriverNavigation.openActiveRide(this);
                            } else {
                                DriverNavigation.openDriverHome(this);
                            }
                        });
                    });
                }
                return true;
            default:
                return false;
        }
    }

    private void openDriverHome() {
        DriverNavigation.openDriverHome(this);
    }

    /**
     * Hides with GONE but keeps the view attached. Hiding also stops the looping alert, which
     * plays only while the bubble is visible.
     */
    public void updateBubbleVisibility() {
        if (bubbleView == null) {
            return;
        }
        bubbleView.setVisibility(bubbleVisible ? View.VISIBLE : View.GONE);
        if (!bubbleVisible) {
            DriverOfferAlert.stopIncomingAlert();
        }
    }

    /**
     * Does nothing until the bubble has been attached. The count is capped at one digit, so 12
     * offers shows "9".
     */
    private void updateBadge(int count) {
        if (bubbleBadge == null) {
            return;
        }
        if (count > 0) {
            bubbleBadge.setVisibility(View.VISIBLE);
            bubbleBadge.setText(String.valueOf(Math.min(count, 9)));
        } else {
            bubbleBadge.setVisibility(View.GONE);
        }
    }

    /**
     * The active-ride text takes precedence over the offer count. The two targets use different
     * request codes, and FLAG_IMMUTABLE meets the mutability flag that newer Android versions
     * require. CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity.
     */
    private Notification buildNotification(int offerCount, boolean activeRide) {
        Intent open = activeRide
                ? new Intent(this, DriverActiveRideActivity.class)
                : new Intent(this, DriverHomeActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(
                this,
                activeRide ? 1 : 0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String text;
        if (activeRide) {
            text = getString(R.string.driver_bubble_active_ride);
        } else if (offerCount > 0) {
            text = getString(R.string.driver_bubble_offers, offerCount);
        } else {
            text = getString(R.string.driver_bubble_waiting);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.driver_bubble_notif_title))
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void updateNotification(int offerCount) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIF_ID, buildNotification(offerCount, false));
        }
    }

    /**
     * Replaces the foreground notification in place, pointing it at the active-ride screen.
     */
    private void updateNotificationActiveRide() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIF_ID, buildNotification(0, true));
        }
    }

    /**
     * Notification channels exist only from O onward. IMPORTANCE_LOW keeps the frequent updates
     * silent, and creating a channel that already exists does not fail.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.driver_bubble_channel),
                NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription(getString(R.string.driver_bubble_channel_desc));
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Cancelling the poll and calling shutdownNow first makes every late callback that checks
     * isShutdown() return early. removeView is wrapped in a try block in case the window is
     * already gone.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(pollRunnable);
        executor.shutdownNow();
        DriverOfferAlert.stopIncomingAlert();
        DriverOfferOverlayManager.get().dismissNow();
        if (bubbleView != null && windowManager != null) {
            try {
                windowManager.removeView(bubbleView);
            } catch (Exception ignored) {}
            bubbleView = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
