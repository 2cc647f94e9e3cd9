/*
 * Runs the driver's home screen: an online toggle, a map, a list of ride offers with a detail
 * sheet for accepting, rejecting or bargaining over a price, a day summary card, and a navigation
 * drawer. Each server call runs on one background thread and hands its result back to the UI
 * thread, where a main-looper Handler reschedules the offer poll every 4 seconds and the summary
 * poll every 8 seconds. The flags resumed, navigatingToActiveRide and the session's online flag
 * decide whether a poll may run, so an answer that arrives after onPause or after going offline
 * ends that poll chain. Opening an offer starts a 3-minute proposal window ticked every 500 ms on
 * the same Handler. Each offer poll compares the set of offerId:rideId keys with the previous one
 * to decide whether to alert the driver, and that set is stored in the session so a recreated
 * screen does not alert again.
 */
package com.renvavik.ui.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.service.DriverFloatingBubbleService;
import com.renvavik.ui.BaseHomeActivity;
import com.renvavik.ui.widget.DriverBidirectionalSliderView;
import com.renvavik.ui.widget.OnlineToggleView;
import com.renvavik.util.DeviceTrackHelper;
import com.renvavik.util.DriverNavigation;
import com.renvavik.util.DriverOfferAlert;
import com.renvavik.util.DriverOfferOverlayManager;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraUi;
import com.renvavik.util.OverlayPermissionHelper;
import com.renvavik.util.RideEndCleanup;
import com.renvavik.util.RoleGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate can hand the map to onMapReady
 * once it has loaded; until then googleMap is null and every map step is skipped.
 */
public class DriverHomeActivity extends BaseHomeActivity implements OnMapReadyCallback {

    /**
     * The delay is counted from the moment each answer is handled, so the real period is 4 seconds
     * plus the time of both requests.
     */
    private static final long POLL_MS = 4000L;
    private DriverLocationTracker locationTracker;
    private static final int REQ_LOCATION = 4301;
    /**
     * With a single thread, every request runs in the order it was submitted, so a slow summary or
     * menu request delays the next offer poll rather than running beside it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every runnable here (offer poll, summary poll, proposal countdown) runs on the UI thread, so
     * the fields they share are only ever touched from that one thread.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that removeCallbacks can match it; a new method reference on
     * each post would leave older posts pending and double the polling.
     */
    private final Runnable pollRunnable = this::pollOffers;

    private OnlineToggleView onlineToggle;
    private TextView statusLabel;
    private ProgressBar homeProgress;
    private TextView offersHeader;
    private View offersPanel;
    private TextView offersEmpty;
    private RecyclerView offersList;
    private View offerDetailSheet;
    private DriverOfferAdapter offerAdapter;
    private View driverHeader;
    private View summaryDetails;
    private View summaryDetailsRoot;
    private View toolbarSummaryRoot;
    private boolean summaryDetailsOpen;
    private TextView sumAmount;
    private TextView sumTimeBank;
    private TextView summaryAmountDetail;
    private ImageButton sumAmountEye;
    private ImageButton summaryToggle;
    /**
     * Mirrors the session's hidden-amount flag so that each summary refresh can blur the new value
     * again without reading the session.
     */
    private boolean amountHidden;
    private DriverBidirectionalSliderView offerActionSlider;
    private GoogleMap googleMap;

    private DriverOffer selectedOffer;
    private boolean detailOpen;
    /**
     * True while a toggle, queue or switch-exit request is running; it blocks a second toggle tap
     * and stops the offer poll from overwriting the online state mid-request.
     */
    private boolean syncing;
    /**
     * Amount text without the currency prefix; it starts at zero until the first summary answer
     * arrives.
     */
    private String lastAmountFormatted = "0,00";
    private String lastAmountDetailFormatted = "0,00";
    private static final long SUMMARY_POLL_MS = 8000L;
    /**
     * With zero, msUntilOfferOpenAllowed always returns 0, so every offer card can be opened as
     * soon as it appears.
     */
    private static final long OFFER_LIST_MIN_VIEW_MS = 0L;
    /** Janela de edição da proposta (3 minutos), renovada ao focar ou digitar no campo. */
    private static final long PROPOSAL_EDIT_WINDOW_MS = 3 * 60_000L;
    private final Runnable summaryRunnable = this::loadTodaySummary;
    /**
     * Built again on each startProposalEditTimer call and set to null by stopProposalEditTimer, so
     * a non-null value means a countdown is pending on pollHandler.
     */
    private Runnable proposalTimerRunnable;
    private Runnable offerListUnlockRunnable;
    /**
     * Wall-clock deadline for editing the proposal; 0 means no window at all, and
     * isProposalEditWindowOpen treats that as closed.
     */
    private long proposalEditUntilMs;
    /**
     * Keys of the form offerId:rideId from the last poll; they are saved to the session as one
     * comma-joined string after every comparison.
     */
    private final Set<String> knownOfferKeys = new HashSet<>();
    /**
     * While false, the next offer list is taken as the baseline without any alert, so the offers
     * already waiting when the screen opens do not ring.
     */
    private boolean offersPrimed;
    /**
     * Holds the time each offer key was first seen in a list; putIfAbsent keeps the earliest time
     * across polls.
     */
    private final Map<String, Long> offerListSeenAtMs = new HashMap<>();
    /**
     * Limits the overlay settings prompt to once per instance of this screen, so each toggle to
     * online does not reopen the settings page.
     */
    private boolean overlayPromptShown;
    /**
     * Set when leaving for the active ride and cleared in onResume; while true, pollOffers returns
     * at once.
     */
    private boolean navigatingToActiveRide;
    /**
     * True between onResume and onPause; an answer arriving outside that span starts no poll.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When access is refused, onCreate stops here, so no layout is set and no view fields are
        // bound.
        if (!RoleGuard.ensureAccess(this, RoleGuard.Area.DRIVER)) return;
        setContentView(R.layout.activity_driver_home);
        setupDrawer();
        onlineToggle = findViewById(R.id.onlineToggle);
        statusLabel = findViewById(R.id.statusLabel);
        homeProgress = findViewById(R.id.homeProgress);
        offersHeader = findViewById(R.id.offersHeader);
        offersPanel = findViewById(R.id.offersPanel);
        offersEmpty = findViewById(R.id.offersEmpty);
        offersList = findViewById(R.id.offersList);
        offerDetailSheet = findViewById(R.id.offerDetailSheet);
        driverHeader = findViewById(R.id.driverHeader);
        summaryDetailsRoot = findViewById(R.id.driverSummaryDetails);
        toolbarSummaryRoot = findViewById(R.id.driverSummaryCompact);
        // Binds the summary views before loadTodaySummary runs at the end of onCreate, since the
        // answer writes into them.
        bindDaySummaryCard();

        offerAdapter = new DriverOfferAdapter();
        offerAdapter.setListener(this::onOfferCardClick);
        // The adapter asks this gate how long each card must still wait before it can be opened.
        offerAdapter.setListGate(this::msUntilOfferOpenAllowed);
        offersList.setLayoutManager(new LinearLayoutManager(this));
        offersList.setAdapter(offerAdapter);

        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // The map arrives later through onMapReady; padding and the location dot are applied
        // there, not here.
        if (mapFragment != null) mapFragment.getMapAsync(this);

        // Runs after the adapter and the detail sheet exist, because going offline clears the
        // adapter and closes the sheet; the location tracker does not exist yet, so its stop is
        // skipped.
        applyOnlineUi(session().isDriverOnline());
        bindOfferDetailSheet();
        bindOnlineToggle();
        findViewById(R.id.btnWaitingRides).setOnClickListener(v -> openWaitingQueue());
        locationTracker = new DriverLocationTracker(this, api());
        probeFreteDriverMenu();
        configureLifetimeFleetMenu();
        refreshLifetimeFleetMenuFromServer();
        // Tracking starts only when location permission is already granted; otherwise
        // startLocationTracking returns and the grant path starts it later.
        if (session().isDriverOnline()) {
            startLocationTracking();
        }
        syncHeaderInsets();
        loadTodaySummary();
        refreshDriverSwitchMenu();
        // Runs before any offer poll, since polling waits for onResume, so the first comparison
        // uses the restored keys.
        hydrateKnownOffersFromSession();
    }

    /** Restaura as ofertas já conhecidas da sessão para não alertar de novo o mesmo lote. */
    private void hydrateKnownOffersFromSession() {
        String stored = session().getKnownOfferKeys();
        if (stored == null || stored.isEmpty()) {
            return;
        }
        // For a stored value such as "12:40, 13:41", the keys become 12:40 and 13:41; blank pieces
        // are dropped.
        knownOfferKeys.clear();
        for (String part : stored.split(",")) {
            String key = part.trim();
            if (!key.isEmpty()) {
                knownOfferKeys.add(key);
            }
        }
        // Only a non-empty set counts as a baseline; if every piece was blank, the first poll
        // still primes silently.
        if (!knownOfferKeys.isEmpty()) {
            offersPrimed = true;
        }
    }

    private void syncHeaderInsets() {
        if (driverHeader == null || offersPanel == null) return;
        // Posting defers the reading until after layout, when getHeight returns the measured
        // header height rather than 0.
        driverHeader.post(() -> {
            int headerH = driverHeader.getHeight();
            int gap = getResources().getDimensionPixelSize(R.dimen.driver_offers_top_gap);
            ViewGroup.LayoutParams raw = offersPanel.getLayoutParams();
            // Only FrameLayout parameters carry a top margin that can be set here, so any other
            // parent leaves the panel as laid out.
            if (!(raw instanceof FrameLayout.LayoutParams lp)) return;
            // Comparing first avoids asking for a new layout on every call when the header height
            // has not changed.
            if (lp.topMargin != headerH) {
                lp.topMargin = headerH;
                offersPanel.setLayoutParams(lp);
            }
            if (offersEmpty != null) {
                ViewGroup.LayoutParams emptyRaw = offersEmpty.getLayoutParams();
                if (emptyRaw instanceof FrameLayout.LayoutParams emptyLp) {
                    // With a 120 px header and a 16 px gap, the empty-list label sits 136 px from
                    // the top, below the header rather than under it.
                    int emptyTop = headerH + gap;
                    if (emptyLp.topMargin != emptyTop) {
                        emptyLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        emptyLp.topMargin = emptyTop;
                        offersEmpty.setLayoutParams(emptyLp);
                    }
                }
            }
            if (googleMap != null) {
                // The bottom padding keeps the map controls clear of 140 dp at the bottom; at
                // density 2.0 that is 280 px.
                int bottom = (int) (140 * getResources().getDisplayMetrics().density);
                googleMap.setPadding(0, headerH + gap, 0, bottom);
            }
        });
    }

    private int dp(int value) {
        // Truncates the result; for example, 3 dp at density 1.5 gives 4.5, which becomes 4 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private void bindDaySummaryCard() {
        // If either layout part is missing, no click listeners are set and the summary TextViews
        // stay null, which the other summary methods check for.
        if (toolbarSummaryRoot == null || summaryDetailsRoot == null) return;
        sumAmount = toolbarSummaryRoot.findViewById(R.id.sumAmount);
        sumTimeBank = toolbarSummaryRoot.findViewById(R.id.sumTimeBank);
        sumAmountEye = toolbarSummaryRoot.findViewById(R.id.sumAmountEye);
        summaryToggle = toolbarSummaryRoot.findViewById(R.id.summaryToggle);
        summaryDetails = summaryDetailsRoot;
        // The detailed amount is the value TextView inside its mini card, so it is blurred and
        // updated together with the compact amount.
        summaryAmountDetail = findMiniValue(summaryDetailsRoot.findViewById(R.id.miniAmountDetail));
        bindMiniCard(summaryDetailsRoot.findViewById(R.id.miniTotalRides), R.string.driver_summary_total_rides, "0");
        bindMiniCard(summaryDetailsRoot.findViewById(R.id.miniAccepted), R.string.driver_summary_accepted, "0");
        bindMiniCard(summaryDetailsRoot.findViewById(R.id.miniCompleted), R.string.driver_summary_completed, "0");
        bindMiniCard(summaryDetailsRoot.findViewById(R.id.miniNotAccepted), R.string.driver_summary_not_accepted, "0");
        bindMiniCard(summaryDetailsRoot.findViewById(R.id.miniCanceledDriver), R.string.driver_summary_canceled_driver, "0");
        bindMiniCard(summaryDetailsRoot.findViewById(R.id.miniCanceledPassenger), R.string.driver_summary_canceled_passenger, "0");
        bindMiniCard(summaryDetailsRoot.findViewById(R.id.miniCanceledSystem), R.string.driver_summary_canceled_system, "0");
        bindMiniCard(summaryDetailsRoot.findViewById(R.id.miniAmountDetail), R.string.driver_summary_total_amount, "0,00");
        // Restores the last hidden or shown choice, so the amount stays hidden after the screen is
        // recreated.
        amountHidden = session().isDriverAmountHidden();
        applyAmountVisibility(amountHidden);
        updateSummaryToggleIcon();

        sumAmountEye.setOnClickListener(v -> {
            // The new state is saved to the session before the blur is applied, so it survives a
            // restart even if rendering fails.
            amountHidden = !amountHidden;
            session().setDriverAmountHidden(amountHidden);
            applyAmountVisibility(amountHidden);
        });
        summaryToggle.setOnClickListener(v -> {
            summaryDetailsOpen = !summaryDetailsOpen;
            if (summaryDetails != null) {
                summaryDetails.setVisibility(summaryDetailsOpen ? View.VISIBLE : View.GONE);
            }
            updateSummaryToggleIcon();
            // Opening or closing the details changes the header height, so the offer panel margin
            // and the map padding are measured again.
            syncHeaderInsets();
        });
    }

    private void updateSummaryToggleIcon() {
        if (summaryToggle == null) return;
        summaryToggle.setImageResource(summaryDetailsOpen
                ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
        summaryToggle.setContentDescription(getString(summaryDetailsOpen
                ? R.string.driver_summary_hide_details : R.string.driver_summary_show_details));
    }

    private void bindMiniCard(View includeRoot, int labelRes, String defaultValue) {
        if (includeRoot == null) return;
        TextView label = includeRoot.findViewById(R.id.miniLabel);
        TextView value = includeRoot.findViewById(R.id.miniValue);
        if (label != null) label.setText(labelRes);
        if (value != null) value.setText(defaultValue);
    }

    private TextView findMiniValue(View includeRoot) {
        return includeRoot != null ? includeRoot.findViewById(R.id.miniValue) : null;
    }

    private void setMiniValue(View includeRoot, String value) {
        TextView tv = findMiniValue(includeRoot);
        if (tv != null) tv.setText(value);
    }

    private void applyAmountVisibility(boolean hidden) {
        if (sumAmountEye != null) {
            sumAmountEye.setImageResource(hidden ? R.drawable.ic_visibility_off : R.drawable.ic_visibility);
            sumAmountEye.setContentDescription(getString(hidden
                    ? R.string.driver_summary_show_amount : R.string.driver_summary_hide_amount));
        }
        applyAmountBlur(sumAmount, hidden);
        applyAmountBlur(summaryAmountDetail, hidden);
    }

    private void applyAmountBlur(TextView target, boolean hidden) {
        if (target == null) return;
        // RenderEffect needs API 31; older devices only dim the text to 35 percent opacity, which
        // leaves the amount readable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            target.setRenderEffect(hidden
                    ? RenderEffect.createBlurEffect(12f, 12f, Shader.TileMode.CLAMP)
                    : null);
        } else if (hidden) {
            target.setAlpha(0.35f);
        } else {
            target.setAlpha(1f);
        }
    }

    private static String moneyValueOnly(double v) {
        // If JsonUtil.money returns "R$ 12,50", this gives "12,50"; any other prefix is left in
        // place.
        return JsonUtil.money(v).replace("R$ ", "");
    }

    private void loadTodaySummary() {
        // Removes any pending tick first, so a manual call and a scheduled one do not start two
        // chains side by side.
        pollHandler.removeCallbacks(summaryRunnable);
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api().driverTodaySummary();
            runOnUiThread(() -> {
                // Rescheduled before the result is checked, so failures keep the polling alive;
                // only stopSummaryPolling, or an answer arriving after onPause, ends it.
                if (resumed) pollHandler.postDelayed(summaryRunnable, SUMMARY_POLL_MS);
                if (!result.ok) return;
                JSONObject summary = result.json.optJSONObject("summary");
                if (summary == null) return;
                // A missing total is read as 0, so the card shows zero rather than keeping the old
                // value.
                lastAmountFormatted = moneyValueOnly(summary.optDouble("total_amount", 0));
                lastAmountDetailFormatted = lastAmountFormatted;
                if (sumAmount != null) sumAmount.setText(lastAmountFormatted);
                if (summaryAmountDetail != null) summaryAmountDetail.setText(lastAmountDetailFormatted);
                applyAmountVisibility(amountHidden);
                setMiniValue(summaryDetailsRoot.findViewById(R.id.miniTotalRides),
                        String.valueOf(summary.optInt("total_rides", 0)));
                // Uses accepted_offers when the answer has it and falls back to accepted_rides,
                // then to 0.
                int accepted = summary.optInt("accepted_offers", summary.optInt("accepted_rides", 0));
                setMiniValue(summaryDetailsRoot.findViewById(R.id.miniAccepted),
                        String.valueOf(accepted));
                setMiniValue(summaryDetailsRoot.findViewById(R.id.miniCompleted),
                        String.valueOf(summary.optInt("completed_rides", 0)));
                setMiniValue(summaryDetailsRoot.findViewById(R.id.miniNotAccepted),
                        String.valueOf(summary.optInt("not_accepted_rides", 0)));
                setMiniValue(summaryDetailsRoot.findViewById(R.id.miniCanceledDriver),
                        String.valueOf(summary.optInt("canceled_rides", 0)));
                setMiniValue(summaryDetailsRoot.findViewById(R.id.miniCanceledPassenger),
                        String.valueOf(summary.optInt("canceled_by_passenger", 0)));
                setMiniValue(summaryDetailsRoot.findViewById(R.id.miniCanceledSystem),
                        String.valueOf(summary.optInt("canceled_timeout", 0)));
                // The time bank sits at the top level of the answer, beside summary, not inside
                // it.
                renderTimeBank(result.json.optJSONObject("time_bank"));
            });
        });
    }

    private void renderTimeBank(JSONObject tb) {
        if (sumTimeBank == null) return;
        if (tb == null) {
            sumTimeBank.setText(getString(R.string.driver_summary_time_bank, "—"));
            sumTimeBank.setTextColor(getColor(R.color.motora_accent));
            return;
        }
        String formatted = JsonUtil.str(tb, "balance_formatted");
        // An empty formatted balance is shown as "0s" rather than as a blank.
        if (TextUtils.isEmpty(formatted)) formatted = "0s";
        sumTimeBank.setText(getString(R.string.driver_summary_time_bank, formatted));
        int sec = tb.optInt("balance_seconds", 0);
        // The text is accent-coloured only from 3600 seconds up: 3600 is accent, while 3599, 0 or
        // a negative balance shows the danger colour.
        sumTimeBank.setTextColor(getColor(sec > 0 && sec >= 3600
                ? R.color.motora_accent : R.color.motora_danger));
    }

    private void startSummaryPolling() {
        // Restarts the chain at once, so returning to the screen refreshes the summary without
        // waiting 8 seconds.
        pollHandler.removeCallbacks(summaryRunnable);
        loadTodaySummary();
    }

    private void stopSummaryPolling() {
        // A request already in flight still delivers its answer, but it only schedules another
        // tick while resumed is true.
        pollHandler.removeCallbacks(summaryRunnable);
    }

    private void probeFreteDriverMenu() {
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api().freteCityAdsList();
            runOnUiThread(() -> {
                if (navigationView != null && navigationView.getMenu() != null) {
                    // The menu entry is shown only when the list request succeeds, so a failed or
                    // refused call hides the panel.
                    navigationView.getMenu().findItem(R.id.nav_frete_panel).setVisible(result.ok);
                }
            });
        });
    }

    private void configureLifetimeFleetMenu() {
        // Uses the session's cached flag, so the entry is right at once and corrected when
        // refreshLifetimeFleetMenuFromServer answers.
        if (navigationView == null || navigationView.getMenu() == null) return;
        MenuItem item = navigationView.getMenu().findItem(R.id.nav_lifetime_fleet);
        if (item != null) {
            item.setVisible(session().isDriverLifetime());
        }
    }

    private void refreshLifetimeFleetMenuFromServer() {
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api().me();
            runOnUiThread(() -> {
                if (result.ok) {
                    // Only an is_lifetime of exactly 1 counts; a failed request keeps the cached
                    // flag.
                    session().setDriverLifetime(result.json.optInt("is_lifetime", 0) == 1);
                    configureLifetimeFleetMenu();
                }
            });
        });
    }

    private void bindOnlineToggle() {
        onlineToggle.setListener(targetOnline -> {
            // Taps made while a request is running are dropped rather than queued.
            if (syncing) return;
            setSyncing(true);
            executor.execute(() -> {
                MotoraApiClient.ApiResult result = api().setDriverOnline(targetOnline);
                runOnUiThread(() -> {
                    setSyncing(false);
                    if (result.ok) {
                        // The server's is_online is taken over the request; if the field is
                        // missing, the requested state is assumed.
                        boolean online = result.json.optInt("is_online",
                                targetOnline ? 1 : 0) == 1;
                        session().setDriverOnline(online);
                        applyOnlineUi(online);
                        if (online) {
                            // The permission request is asynchronous, so startLocationTracking
                            // returns here until it is granted, and onRequestPermissionsResult
                            // starts tracking then.
                            ensureLocationPermission();
                            startLocationTracking();
                            syncDriverBackground(true);
                            // Polls at once instead of waiting 4 seconds, so offers show as soon
                            // as the driver goes online.
                            pollOffers();
                        } else {
                            stopLocationTracking();
                            syncDriverBackground(false);
                            stopPolling();
                        }
                    } else {
                        // On failure the toggle goes back to the stored state, since the view may
                        // already show the tapped one.
                        applyOnlineUi(session().isDriverOnline());
                        toast(result.error != null ? result.error : getString(R.string.error_generic));
                    }
                });
            });
        });
    }

    private void bindOfferDetailSheet() {
        offerActionSlider = offerDetailSheet.findViewById(R.id.offerActionSlider);
        offerActionSlider.setStyle(DriverBidirectionalSliderView.Style.OFFER);
        // The left drag rejects the offer and the right drag accepts it, matching the label order
        // given here.
        offerActionSlider.setLabels(getString(R.string.driver_reject), getString(R.string.driver_accept));
        offerActionSlider.setListener(new DriverBidirectionalSliderView.Listener() {
            @Override
            public void onLeftAction() {
                respondOffer(false);
            }

            @Override
            public void onRightAction() {
                respondOffer(true);
            }
        });
        offerDetailSheet.findViewById(R.id.btnOfferBack).setOnClickListener(v -> closeOfferDetail());
        offerDetailSheet.findViewById(R.id.btnSendProposal).setOnClickListener(v -> sendProposal());
        offerDetailSheet.findViewById(R.id.btnAcceptPaxCounter).setOnClickListener(v -> acceptPaxCounter());
        EditText proposalInput = offerDetailSheet.findViewById(R.id.offerProposalInput);
        if (proposalInput != null) {
            proposalInput.setOnFocusChangeListener((v, hasFocus) -> {
                // Focusing the field while an offer is open restarts the full 3-minute window.
                if (hasFocus && detailOpen) bumpProposalEditWindow();
            });
            proposalInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // count is the number of inserted characters, so deletions alone do not extend
                    // the window.
                    if (detailOpen && count > 0) bumpProposalEditWindow();
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
        }
    }

    private void applyOnlineUi(boolean online) {
        onlineToggle.setOnline(online);
        statusLabel.setText(online ? R.string.status_online : R.string.status_offline);
        offersPanel.setVisibility(online ? View.VISIBLE : View.GONE);
        offersHeader.setVisibility(online ? View.VISIBLE : View.GONE);
        offersList.setVisibility(online ? View.VISIBLE : View.GONE);
        // Going offline clears the list, closes the detail, stops the alert and the location
        // tracking; the poll itself stops on its next run through the session check.
        if (!online) {
            offersEmpty.setVisibility(View.GONE);
            offerAdapter.setItems(new ArrayList<>());
            closeOfferDetail();
            DriverOfferAlert.stopIncomingAlert();
            stopLocationTracking();
        }
    }

    private void startLocationTracking() {
        // Returns without any message when permission is missing, so callers request the
        // permission first.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (locationTracker != null) {
            locationTracker.start();
        }
    }

    private void stopLocationTracking() {
        if (locationTracker != null) {
            locationTracker.stop();
        }
    }

    private void syncDriverBackground(boolean online) {
        // When the floating bubble is turned off, both starting and stopping are skipped,
        // including the alert stop in the offline branch.
        if (!session().isFloatingBubbleEnabled()) return;
        if (online) {
            ensureOverlayPermission();
            DriverFloatingBubbleService.start(this);
        } else {
            DriverOfferAlert.stopIncomingAlert();
            DriverFloatingBubbleService.stop(this);
        }
    }

    private void ensureOverlayPermission() {
        if (OverlayPermissionHelper.canDrawOverlays(this)) return;
        // The settings page is opened at most once per instance of this screen, even if the driver
        // toggles online several times.
        if (overlayPromptShown) return;
        overlayPromptShown = true;
        toast(getString(R.string.driver_bubble_permission));
        OverlayPermissionHelper.openSettings(this);
    }

    private void ensureLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            enableMyLocationOnMap();
            return;
        }
        // The result arrives in onRequestPermissionsResult under REQ_LOCATION.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOCATION);
    }

    @SuppressLint("MissingPermission")
    private void enableMyLocationOnMap() {
        if (googleMap == null) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        // The permission can be revoked between the check and this call, so a SecurityException is
        // caught and the location dot simply stays off.
        try {
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException ignored) {
        }
    }

    private void applyDriverMapUi(GoogleMap map) {
        UiSettings ui = map.getUiSettings();
        ui.setZoomControlsEnabled(true);
        ui.setMyLocationButtonEnabled(true);
        ui.setCompassEnabled(true);
        ui.setMapToolbarEnabled(true);
        ui.setRotateGesturesEnabled(true);
        ui.setTiltGesturesEnabled(true);
        ui.setScrollGesturesEnabled(true);
        ui.setZoomGesturesEnabled(true);
        // googleMap is already set at this point, so the inset sync can now apply map padding as
        // well.
        syncHeaderInsets();
        enableMyLocationOnMap();
    }

    private int getActionBarSizePx() {
        TypedValue tv = new TypedValue();
        // Reads the theme's action bar height; when the attribute cannot be resolved it falls back
        // to 56 dp, for example 112 px at density 2.0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return (int) (56 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                             @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request gives an empty grantResults, which matches neither branch, so no
        // toast is shown.
        if (requestCode == REQ_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableMyLocationOnMap();
            if (session().isDriverOnline()) {
                startLocationTracking();
            }
        } else if (requestCode == REQ_LOCATION && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            toast(getString(R.string.driver_location_required));
        }
    }

    private void notifyNewOffersIfAny(List<DriverOffer> list) {
        Set<String> current = new HashSet<>();
        for (DriverOffer o : list) {
            // The same offerId:rideId form as offerKey, so the stored keys and the seen times
            // refer to the same offers.
            current.add(o.offerId + ":" + o.rideId);
        }
        // First list after start or after hydration found nothing: taken as the baseline, saved,
        // and no alert is raised.
        if (!offersPrimed) {
            knownOfferKeys.clear();
            knownOfferKeys.addAll(current);
            offersPrimed = true;
            session().setKnownOfferKeys(String.join(",", current));
            return;
        }
        boolean hasNew = false;
        // A copy is compared because the known set is replaced just below. For example, known
        // {5:10} and current {5:10, 6:11} gives hasNew, while current {5:10} alone does not.
        Set<String> previousKeys = new HashSet<>(knownOfferKeys);
        for (String key : current) {
            if (!previousKeys.contains(key)) {
                hasNew = true;
                break;
            }
        }
        // The known set is replaced rather than merged, so an offer that drops out and returns in
        // a later poll alerts again.
        knownOfferKeys.clear();
        knownOfferKeys.addAll(current);
        session().setKnownOfferKeys(String.join(",", current));
        // No alert while the detail sheet is open or alerts are suppressed; an empty list stops
        // any alert still ringing.
        if (hasNew && !list.isEmpty() && !detailOpen && !DriverOfferAlert.isSuppressed()) {
            boolean entrega = false;
            for (DriverOffer offer : list) {
                // A single delivery offer in the list picks the delivery toast for the whole
                // batch.
                if ("entregas".equals(offer.rideType)) {
                    entrega = true;
                    break;
                }
            }
            toast(getString(entrega ? R.string.driver_entregas_alert : R.string.driver_new_ride_alert));
            DriverOfferAlert.startIncomingAlert(this);
        } else if (list.isEmpty()) {
            DriverOfferAlert.stopIncomingAlert();
        }
    }

    private void setSyncing(boolean syncing) {
        // The toggle is disabled and the spinner shown for as long as the flag is true.
        this.syncing = syncing;
        onlineToggle.setToggleEnabled(!syncing);
        homeProgress.setVisibility(syncing ? View.VISIBLE : View.GONE);
    }

    private void startPolling() {
        // Removing first keeps at most one pending poll before posting one to run at once.
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.post(pollRunnable);
    }

    private void stopPolling() {
        pollHandler.removeCallbacks(pollRunnable);
    }

    /**
     * Nothing is requested or rescheduled while offline, while heading to the active ride, while
     * the active-ride screen is visible, or while this screen is paused. In those cases the poll
     * chain ends, and onResume or the toggle restarts it.
     */
    private void pollOffers() {
        if (!session().isDriverOnline() || navigatingToActiveRide || !resumed) return;
        if (DriverNavigation.isActiveRideVisible()) return;
        executor.execute(() -> {
            // Both calls run one after the other on the worker thread, and the active ride is
            // checked first.
            MotoraApiClient.ApiResult active = api().driverActiveRide();
            MotoraApiClient.ApiResult result = api().driverListOffers();
            runOnUiThread(() -> {
                // State may have changed during the requests, so the same gates are checked again
                // before anything is shown or rescheduled.
                if (!session().isDriverOnline() || DriverNavigation.isActiveRideVisible() || !resumed) return;
                // The next poll is booked before the result is checked, so a failed request is
                // retried in 4 seconds.
                pollHandler.removeCallbacks(pollRunnable);
                pollHandler.postDelayed(pollRunnable, POLL_MS);
                // An active ride takes over from offers: the screen leaves, and goToActiveRide
                // removes the poll just booked.
                if (active.ok && active.json.optJSONObject("ride") != null) {
                    goToActiveRide();
                    return;
                }
                if (!result.ok) return;
                // While a toggle request is running its answer decides the state, so the poll's
                // is_online is ignored then; when the field is missing, online is assumed.
                if (!syncing) {
                    boolean online = result.json.optInt("is_online", 1) == 1;
                    if (online != session().isDriverOnline()) {
                        session().setDriverOnline(online);
                        applyOnlineUi(online);
                    }
                    if (!online) return;
                }
                List<DriverOffer> list = parseOffers(result.json.optJSONArray("offers"));
                markOffersSeen(list);
                // While the detail is open the list is replaced only when its offer IDs differ in
                // order, so the cards behind the sheet do not rebind on each poll.
                if (!detailOpen || !sameOfferList(offerAdapter.getItems(), list)) {
                    offerAdapter.setItems(list);
                    scheduleOfferListUnlockRefresh();
                }
                notifyNewOffersIfAny(list);
                offersHeader.setText(getString(R.string.driver_offers_header, list.size()));
                offersEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                // The open offer is refreshed from the new list, or the sheet is closed when the
                // offer is no longer offered.
                if (detailOpen && selectedOffer != null) {
                    DriverOffer updated = findOffer(list, selectedOffer.offerId, selectedOffer.rideId);
                    if (updated != null) {
                        refreshOfferDetailFromPoll(updated);
                    } else {
                        closeOfferDetail();
                    }
                }
            });
        });
    }

    private List<DriverOffer> parseOffers(JSONArray arr) {
        List<DriverOffer> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) {
                DriverOffer item = DriverOffer.fromJson(o);
                // Rides the driver rejected in this session are left out, so a rejected offer does
                // not come back on the next poll; null entries are skipped.
                if (session().isRideRejected(item.rideId)) continue;
                list.add(item);
            }
        }
        return list;
    }

    private DriverOffer findOffer(List<DriverOffer> list, int offerId, int rideId) {
        for (DriverOffer o : list) {
            // Returns the first offer whose offer ID or ride ID matches, so a ride reoffered under
            // a new offer ID still counts as the same one.
            if (o.offerId == offerId || o.rideId == rideId) return o;
        }
        return null;
    }

    private void onOfferCardClick(DriverOffer offer) {
        long wait = msUntilOfferOpenAllowed(offer);
        if (wait > 0) {
            // The wait is shown in whole seconds rounded up; 1200 ms shows as 2.
            toast(getString(R.string.driver_offer_list_wait, (int) Math.ceil(wait / 1000.0)));
            return;
        }
        openOfferDetail(offer);
    }

    private static String offerKey(DriverOffer o) {
        return o.offerId + ":" + o.rideId;
    }

    private void markOffersSeen(List<DriverOffer> list) {
        long now = System.currentTimeMillis();
        for (DriverOffer o : list) {
            // putIfAbsent keeps the first time, so seeing the same offer on later polls does not
            // restart its wait.
            offerListSeenAtMs.putIfAbsent(offerKey(o), now);
        }
    }

    private long msUntilOfferOpenAllowed(DriverOffer o) {
        if (o == null) return 0;
        Long seen = offerListSeenAtMs.get(offerKey(o));
        if (seen == null) return 0;
        // The wait is the minimum view time minus time already shown, never below 0; with a
        // minimum of 0, any offer that has been seen gives 0, and an unseen one gives 0 as well.
        return Math.max(0, OFFER_LIST_MIN_VIEW_MS - (System.currentTimeMillis() - seen));
    }

    /** Sem tempo mínimo de exibição na lista (OFFER_LIST_MIN_VIEW_MS = 0), não há liberação a agendar. */
    private void scheduleOfferListUnlockRefresh() {
    }

    private void unlockOfferListRefresh() {
        if (!session().isDriverOnline()) return;
        boolean anyBlocked = false;
        for (DriverOffer o : offerAdapter.getItems()) {
            if (msUntilOfferOpenAllowed(o) > 0) {
                anyBlocked = true;
                break;
            }
        }
        offerAdapter.notifyDataSetChanged();
        if (anyBlocked) {
            pollHandler.postDelayed(offerListUnlockRunnable, 1000);
        }
    }

    private void openOfferDetail(DriverOffer offer) {
        // Suppression stops notifyNewOffersIfAny from alerting while the driver looks at this
        // offer, and the overlay is dismissed so it does not cover the sheet.
        DriverOfferAlert.setSuppressed(true);
        DriverOfferAlert.stopIncomingAlert();
        DriverOfferOverlayManager.get().dismissNow();
        selectedOffer = offer;
        detailOpen = true;
        // The deadline is set before rendering because renderOfferDetail enables the proposal
        // field only while the window is open.
        proposalEditUntilMs = System.currentTimeMillis() + PROPOSAL_EDIT_WINDOW_MS;
        offerDetailSheet.setVisibility(View.VISIBLE);
        renderOfferDetail(offer);
        startProposalEditTimer();
    }

    private void openWaitingQueue() {
        // The queue is only available online; offline the driver just sees a hint.
        if (!session().isDriverOnline()) {
            toast(getString(R.string.driver_offline_hint));
            return;
        }
        setSyncing(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api().driverQueueOpen();
            runOnUiThread(() -> {
                setSyncing(false);
                if (!result.ok) {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }
                JSONArray items = result.json.optJSONArray("items");
                // A missing or empty list gives the same empty-queue toast as a list in which
                // every item is skipped.
                if (items == null || items.length() == 0) {
                    toast(getString(R.string.driver_waiting_rides_empty));
                    return;
                }
                List<String> labels = new ArrayList<>();
                final List<Integer> rideIds = new ArrayList<>();
                final List<String> kinds = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    int rideId = it.optInt("id", 0);
                    // Items without a positive ID are skipped before anything is added, so labels,
                    // rideIds and kinds stay aligned by index.
                    if (rideId <= 0) continue;
                    rideIds.add(rideId);
                    String kind = it.optString("queue_kind", "global");
                    kinds.add(kind);
                    String dest = it.optString("destination_text", "");
                    // The price comes from total_ride_amount, then price_total, then 0.
                    double price = it.optDouble("total_ride_amount", it.optDouble("price_total", 0));
                    // A next-ride item is labelled with its origin and destination; other items
                    // show only the ID, price and destination.
                    if ("proxima".equals(kind) || it.optBoolean("is_proxima_corrida", false)) {
                        String origin = it.optString("origin_text", "");
                        labels.add(getString(R.string.driver_next_ride_item, rideId)
                                + " · " + JsonUtil.money(price) + "\n" + origin + " → " + dest);
                    } else {
                        labels.add("#" + rideId + " · " + JsonUtil.money(price) + "\n" + dest);
                    }
                }
                if (rideIds.isEmpty()) {
                    toast(getString(R.string.driver_waiting_rides_empty));
                    return;
                }
                MotoraUi.alert(this)
                        .setTitle(R.string.driver_waiting_rides_title)
                        .setItems(labels.toArray(new String[0]), (d, which) -> {
                            // which indexes all three lists, which line up because each kept item
                            // adds one entry to each.
                            if ("proxima".equals(kinds.get(which))) {
                                DriverNavigation.openActiveRide(this, rideIds.get(which));
                            } else {
                                openQueueRide(rideIds.get(which));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            });
        });
    }

    private void openQueueRide(int rideId) {
        setSyncing(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api().driverQueueOfferGet(rideId);
            runOnUiThread(() -> {
                setSyncing(false);
                if (!result.ok) {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }
                JSONObject offerJson = result.json.optJSONObject("offer");
                if (offerJson == null) {
                    toast(getString(R.string.error_generic));
                    return;
                }
                DriverOffer offer = DriverOffer.fromJson(offerJson);
                // Recording the seen time first gives the open gate a timestamp before
                // onOfferCardClick checks it.
                markOffersSeen(Collections.singletonList(offer));
                onOfferCardClick(offer);
            });
        });
    }

    private void closeOfferDetail() {
        // Stopping the timer also resets the deadline to 0, so the next opening starts a fresh
        // window.
        stopProposalEditTimer();
        detailOpen = false;
        selectedOffer = null;
        offerDetailSheet.setVisibility(View.GONE);
        DriverOfferAlert.setSuppressed(false);
    }

    private void startProposalEditTimer() {
        stopProposalEditTimer();
        // Sets the deadline again, because stopProposalEditTimer above has just reset it to 0.
        proposalEditUntilMs = System.currentTimeMillis() + PROPOSAL_EDIT_WINDOW_MS;
        proposalTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!detailOpen || selectedOffer == null) return;
                long remain = proposalEditUntilMs - System.currentTimeMillis();
                // Once the deadline passes, the field and the button are locked and the ticks end.
                if (remain <= 0) {
                    applyProposalEditExpired();
                    // A focused field extends the window instead, and the countdown goes on.
                    if (isProposalEditWindowOpen()) pollHandler.postDelayed(this, 500L);
                    return;
                }
                // Each tick rewrites the countdown hint, then books the next tick 500 ms later.
                updateProposalCountdown(remain);
                pollHandler.postDelayed(this, 500L);
            }
        };
        pollHandler.post(proposalTimerRunnable);
    }

    private void stopProposalEditTimer() {
        if (proposalTimerRunnable != null) {
            pollHandler.removeCallbacks(proposalTimerRunnable);
            proposalTimerRunnable = null;
        }
        proposalEditUntilMs = 0;
    }

    private boolean isProposalEditWindowOpen() {
        // A deadline of 0 reads as closed even though the current time is past it.
        return proposalEditUntilMs > 0 && System.currentTimeMillis() < proposalEditUntilMs;
    }

    private void updateProposalCountdown(long remainMs) {
        if (selectedOffer == null) return;
        String st = selectedOffer.negotiationStatus();
        // In the two waiting states the hint shows the negotiation amounts, so the countdown does
        // not overwrite it.
        if ("await_passenger".equals(st) || "await_driver".equals(st)) return;
        TextView proposalHint = offerDetailSheet.findViewById(R.id.offerProposalHint);
        if (proposalHint == null) return;
        // The seconds are rounded up; 61500 ms remaining shows 62.
        proposalHint.setText(getString(R.string.driver_proposal_countdown,
                (int) Math.ceil(remainMs / 1000.0),
                selectedOffer.minProposalAmount(),
                selectedOffer.maxProposalAmount()));
    }

    private void bumpProposalEditWindow() {
        // Moves the deadline to 3 minutes from now, however much of the old window was left.
        proposalEditUntilMs = System.currentTimeMillis() + PROPOSAL_EDIT_WINDOW_MS;
    }

    private static boolean sameOfferList(List<DriverOffer> a, List<DriverOffer> b) {
        // Only the offer IDs and their order are compared; a change in price or status alone
        // leaves the lists equal.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).offerId != b.get(i).offerId) return false;
        }
        return true;
    }

    private boolean offerDetailNeedsFullRender(DriverOffer prev, DriverOffer next) {
        if (prev == null || next == null) return true;
        if (prev.offerId != next.offerId || prev.rideId != next.rideId) return true;
        if (!Objects.equals(prev.negotiationStatus(), next.negotiationStatus())) return true;
        // A price change of one cent or less is not a change; for example 25.00 against 25.005
        // keeps the partial update.
        return Math.abs(prev.effectiveDisplayPrice() - next.effectiveDisplayPrice()) > 0.01;
    }

    private void refreshOfferDetailFromPoll(DriverOffer updated) {
        DriverOffer prev = selectedOffer;
        selectedOffer = updated;
        // When the same offer has the same status and a near-equal price, only the price text is
        // updated, leaving the field and its focus untouched.
        if (!offerDetailNeedsFullRender(prev, updated)) {
            TextView price = offerDetailSheet.findViewById(R.id.offerDetailPrice);
            if (price != null) {
                price.setText(JsonUtil.money(updated.effectiveDisplayPrice()));
            }
            return;
        }
        renderOfferDetail(updated, true);
    }

    private boolean shouldPreserveProposalInput(EditText proposalInput, DriverOffer o) {
        if (proposalInput == null) return false;
        // A focused field is always kept, so a poll never overwrites text the driver is typing.
        if (proposalInput.hasFocus()) return true;
        String st = o.negotiationStatus();
        // When a negotiation is waiting, the field is reset to the proposed amount and typed text
        // is dropped.
        if ("await_passenger".equals(st) || "await_driver".equals(st)) return false;
        if (!isProposalEditWindowOpen()) return false;
        CharSequence t = proposalInput.getText();
        return t != null && t.length() > 0;
    }

    private void applyProposalEditExpired() {
        if (selectedOffer == null) return;
        String st = selectedOffer.negotiationStatus();
        if ("await_passenger".equals(st) || "await_driver".equals(st)) return;
        EditText proposalInput = offerDetailSheet.findViewById(R.id.offerProposalInput);
        // If the driver is still in the field, the window is extended instead of locked.
        if (proposalInput != null && proposalInput.hasFocus()) {
            bumpProposalEditWindow();
            return;
        }
        View sendBtn = offerDetailSheet.findViewById(R.id.btnSendProposal);
        if (proposalInput != null) proposalInput.setEnabled(false);
        if (sendBtn != null) sendBtn.setEnabled(false);
        TextView proposalHint = offerDetailSheet.findViewById(R.id.offerProposalHint);
        if (proposalHint != null) {
            proposalHint.setText(getString(R.string.driver_proposal_time_expired));
        }
    }

    /** Volta ao estado limpo da home após o fim de uma corrida. */
    private void prepareOfferUiAfterRideEnd() {
        closeOfferDetail();
        offerAdapter.setItems(new ArrayList<>());
        offersEmpty.setVisibility(View.VISIBLE);
        offersHeader.setText(getString(R.string.driver_offers_header, 0));
        DriverOfferAlert.stopIncomingAlert();
        DriverOfferAlert.setSuppressed(false);
        // Primed with an empty known set, the next poll treats every listed offer as new and
        // alerts, since the old batch ended with the ride.
        offersPrimed = true;
        knownOfferKeys.clear();
        RideEndCleanup.consumeFinishedRideId();
        // The pending poll is removed so that the direct call below does not overlap with it.
        pollHandler.removeCallbacks(pollRunnable);
        if (session().isDriverOnline()) {
            pollOffers();
        }
    }

    private void renderOfferDetail(DriverOffer o) {
        renderOfferDetail(o, false);
    }

    private void renderOfferDetail(DriverOffer o, boolean fromPoll) {
        TextView category = offerDetailSheet.findViewById(R.id.offerDetailCategory);
        TextView fareBits = offerDetailSheet.findViewById(R.id.offerDetailFareBits);
        TextView price = offerDetailSheet.findViewById(R.id.offerDetailPrice);
        TextView perKm = offerDetailSheet.findViewById(R.id.offerDetailPerKm);
        TextView km = offerDetailSheet.findViewById(R.id.offerDetailKm);
        LinearLayout routeContainer = offerDetailSheet.findViewById(R.id.offerDetailRouteContainer);
        EditText proposalInput = offerDetailSheet.findViewById(R.id.offerProposalInput);
        TextView proposalHint = offerDetailSheet.findViewById(R.id.offerProposalHint);
        View sendBtn = offerDetailSheet.findViewById(R.id.btnSendProposal);
        View acceptPaxBtn = offerDetailSheet.findViewById(R.id.btnAcceptPaxCounter);

        category.setText(o.categoryBadge(this));
        fareBits.setText(o.buildFareBits());
        price.setText(JsonUtil.money(o.effectiveDisplayPrice()));
        perKm.setText(String.format(Locale.getDefault(), "%s/km", JsonUtil.money(o.perKm)));
        km.setText(o.buildKmSummary(this));
        DriverOfferAdapter.bindRouteContainer(this, routeContainer, o);
        TextView offerHint = offerDetailSheet.findViewById(R.id.offerDetailHint);
        if ("entregas".equals(o.rideType)) {
            offerHint.setVisibility(View.VISIBLE);
            offerHint.setText(getString(R.string.entregas_badge)
                    + (TextUtils.isEmpty(o.receiverName) ? "" : " · " + o.receiverName));
        } else {
            offerHint.setVisibility(View.GONE);
        }

        int min = o.minProposalAmount();
        int max = o.maxProposalAmount();
        String st = o.negotiationStatus();
        boolean awaitPassenger = "await_passenger".equals(st);
        boolean awaitDriver = "await_driver".equals(st);
        boolean locked = awaitPassenger || awaitDriver;

        offerActionSlider.setLabels(getString(R.string.driver_reject), getString(R.string.driver_accept));
        offerActionSlider.setSliderEnabled(!locked);

        // The field starts at the driver's earlier proposal while waiting for the passenger,
        // otherwise at the minimum; then it is clamped, so min 20, max 35 and a proposal of 40
        // give 35.
        int defaultVal = awaitPassenger && o.driverProposedAmount() > 0
                ? (int) Math.round(o.driverProposedAmount())
                : min;
        defaultVal = Math.min(max, Math.max(min, defaultVal));
        // The field accepts as many characters as the maximum has digits; a maximum of 150 allows
        // 3.
        proposalInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(String.valueOf(max).length())
        });
        // A direct opening always resets the field; a poll refresh keeps what the driver typed
        // when shouldPreserveProposalInput allows it.
        if (!(fromPoll && shouldPreserveProposalInput(proposalInput, o))) {
            proposalInput.setText(String.valueOf(defaultVal));
        }
        // The field and the send button are locked while a negotiation waits or once the edit
        // window has closed.
        boolean proposalLocked = locked || !isProposalEditWindowOpen();
        proposalInput.setEnabled(!proposalLocked);
        sendBtn.setEnabled(!proposalLocked);
        // While the passenger's counter waits on the driver, the send button is hidden and the
        // accept-counter button is offered instead.
        sendBtn.setVisibility(awaitDriver ? View.GONE : View.VISIBLE);
        if (awaitPassenger) {
            proposalHint.setText(getString(R.string.driver_proposal_waiting,
                    JsonUtil.money(o.driverProposedAmount())));
        } else if (awaitDriver) {
            proposalHint.setText(getString(R.string.driver_pax_counter_hint,
                    JsonUtil.money(o.passengerCounterAmount())));
        } else if (isProposalEditWindowOpen()) {
            updateProposalCountdown(proposalEditUntilMs - System.currentTimeMillis());
        } else if (detailOpen && proposalEditUntilMs > 0) {
            proposalHint.setText(getString(R.string.driver_proposal_time_expired));
        } else {
            proposalHint.setText(getString(R.string.driver_proposal_hint, min, max));
        }

        // The accept-counter button is shown only when a positive counter amount waits on the
        // driver.
        if (awaitDriver && o.passengerCounterAmount() > 0) {
            acceptPaxBtn.setVisibility(View.VISIBLE);
            acceptPaxBtn.setEnabled(true);
            ((AppCompatButton) acceptPaxBtn)
                    .setText(getString(R.string.driver_accept_price,
                            JsonUtil.money(o.passengerCounterAmount())));
        } else {
            acceptPaxBtn.setVisibility(View.GONE);
        }
    }

    private int readProposalAmount() {
        EditText input = offerDetailSheet.findViewById(R.id.offerProposalInput);
        if (selectedOffer == null || input == null) return 0;
        // Every non-digit is dropped, so "R$ 1.234" becomes 1234; the length filter on the field
        // keeps the digits to the width of the maximum.
        String raw = input.getText() != null ? input.getText().toString().replaceAll("\\D", "") : "";
        // An empty field gives the minimum, and the result is always clamped to the offer's range.
        int n = raw.isEmpty() ? selectedOffer.minProposalAmount() : Integer.parseInt(raw);
        return Math.min(selectedOffer.maxProposalAmount(), Math.max(selectedOffer.minProposalAmount(), n));
    }

    private void sendProposal() {
        if (selectedOffer == null) return;
        // Checked again on send, because the button can still be tapped in the moment between
        // expiry and the next tick.
        if (!isProposalEditWindowOpen()) {
            toast(getString(R.string.driver_proposal_time_up));
            return;
        }
        int amount = readProposalAmount();
        // The offer is captured now because selectedOffer can change or become null while the
        // request runs.
        DriverOffer offer = selectedOffer;
        setDetailLoading(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api().driverSubmitPriceProposal(
                    offer.offerId, offer.rideId, amount);
            runOnUiThread(() -> {
                setDetailLoading(false);
                if (result.ok) {
                    toast(getString(R.string.driver_proposal_sent));
                    // Polls at once so the sheet moves to the waiting state without waiting 4
                    // seconds.
                    pollOffers();
                } else {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                }
            });
        });
    }

    private void acceptPaxCounter() {
        // A negotiation ID of 0 or less means there is no counter to accept, so the tap does
        // nothing.
        if (selectedOffer == null || selectedOffer.negotiationId() <= 0) return;
        int negotiationId = selectedOffer.negotiationId();
        setDetailLoading(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api().driverAcceptPassengerCounter(
                    negotiationId);
            runOnUiThread(() -> {
                setDetailLoading(false);
                if (result.ok) {
                    toast(getString(R.string.driver_ride_accepted));
                    goToActiveRide();
                } else {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                }
            });
        });
    }

    private void respondOffer(boolean accept) {
        if (selectedOffer == null) return;
        DriverOffer offer = selectedOffer;
        setDetailLoading(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api().driverRespondOffer(
                    offer.offerId, offer.rideId, accept);
            runOnUiThread(() -> {
                setDetailLoading(false);
                if (result.ok) {
                    toast(getString(accept ? R.string.driver_ride_accepted : R.string.driver_ride_rejected));
                    if (!accept) {
                        // The rejection is stored in the session so that parseOffers drops this
                        // ride from later lists.
                        session().addRejectedRideId(offer.rideId);
                    }
                    closeOfferDetail();
                    if (accept) {
                        goToActiveRide();
                    } else {
                        pollOffers();
                    }
                } else {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                }
            });
        });
    }

    private void goToActiveRide() {
        // The flag stops every pollOffers call until onResume clears it, so no poll runs between
        // leaving and the next screen opening.
        navigatingToActiveRide = true;
        stopPolling();
        closeOfferDetail();
        DriverOfferAlert.stopIncomingAlert();
        DriverNavigation.openActiveRide(this);
    }

    private void setDetailLoading(boolean loading) {
        homeProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The sheet is dimmed and the slider disabled, which blocks a second accept or reject
        // while one is in flight.
        offerDetailSheet.setAlpha(loading ? 0.6f : 1f);
        if (offerActionSlider != null) {
            offerActionSlider.setSliderEnabled(!loading);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        applyDriverMapUi(map);
        // The camera opens on fixed coordinates at zoom 13 until the location dot is used.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-25.5163, -54.5854), 13f));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set first, so the polls started below may reschedule themselves.
        resumed = true;
        DriverOfferOverlayManager.get().dismissNow();
        DeviceTrackHelper.pingIfLoggedIn(this, api(), session(), "open");
        // Cleared here so polling can run again after returning from the active ride.
        navigatingToActiveRide = false;
        syncHeaderInsets();
        refreshDriverSwitchMenu();
        // The flag is consumed, so a later resume does not reset the offer list again.
        if (RideEndCleanup.consumeDriverJustFinished()) {
            prepareOfferUiAfterRideEnd();
        }
        // The summary refreshes on every resume, even while offline, since it does not depend on
        // the online state.
        startSummaryPolling();
        if (!session().isDriverOnline()) {
            return;
        }
        ensureLocationPermission();
        startLocationTracking();
        // An active ride is checked before polling starts, so returning to this screen during a
        // ride goes back to it rather than showing offers.
        executor.execute(() -> {
            MotoraApiClient.ApiResult active = api().driverActiveRide();
            runOnUiThread(() -> {
                if (!session().isDriverOnline()) return;
                if (active.ok && active.json.optJSONObject("ride") != null) {
                    goToActiveRide();
                    return;
                }
                syncDriverBackground(true);
                startPolling();
            });
        });
    }

    @Override
    protected void onPause() {
        // Cleared before the callbacks are removed, so any answer still in flight does not book a
        // new poll.
        resumed = false;
        stopPolling();
        stopSummaryPolling();
        stopProposalEditTimer();
        if (offerListUnlockRunnable != null) {
            pollHandler.removeCallbacks(offerListUnlockRunnable);
        }
        // The incoming alert stops while the screen is paused; notifyNewOffersIfAny can only start
        // it again after a later poll.
        DriverOfferAlert.stopIncomingAlert();
        super.onPause();
    }

    private void refreshDriverSwitchMenu() {
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api().driverSwitchStatus();
            runOnUiThread(() -> {
                if (result.ok) {
                    session().applyDriverSwitchStatus(result.json);
                }
                // Applied even when the request fails, so the menu still reflects the state cached
                // in the session.
                applyDriverSwitchMenuUi();
            });
        });
    }

    private void applyDriverSwitchMenuUi() {
        if (navigationView == null || navigationView.getMenu() == null) return;
        Menu menu = navigationView.getMenu();
        MenuItem switchItem = menu.findItem(R.id.nav_switch_account);
        MenuItem exitItem = menu.findItem(R.id.nav_switch_exit);
        boolean authorized = session().isDriverSwitchAuthorized();
        boolean switching = session().isDriverSwitchActive();
        if (switchItem != null) {
            // Switching is offered only to authorized drivers not already switched, and leaving
            // only while a switch is active.
            switchItem.setVisible(authorized && !switching);
        }
        if (exitItem != null) {
            exitItem.setVisible(switching);
        }
        if (navigationView.getHeaderView(0) != null) {
            TextView headerEmail = navigationView.getHeaderView(0).findViewById(R.id.navHeaderEmail);
            if (headerEmail != null) {
                if (switching) {
                    String name = session().getDriverSwitchTargetName();
                    // While switched, the header shows the target's name, or the driver's own
                    // email when the name is missing or empty.
                    headerEmail.setText(getString(R.string.driver_switch_header_active,
                            name != null && !name.isEmpty() ? name : session().getEmail()));
                } else {
                    headerEmail.setText(session().getEmail());
                }
            }
        }
    }

    private void exitDriverSwitch() {
        drawerLayout.closeDrawer(GravityCompat.START);
        setSyncing(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult result = api().driverSwitchExit();
            runOnUiThread(() -> {
                setSyncing(false);
                if (result.ok) {
                    session().applyDriverSwitchStatus(result.json);
                    session().clearDriverSwitchLocal();
                    toast(getString(R.string.driver_switch_exited));
                    applyDriverSwitchMenuUi();
                    // The old account's list is dropped and a fresh poll runs at once under the
                    // restored account.
                    stopPolling();
                    offerAdapter.setItems(new ArrayList<>());
                    pollOffers();
                } else {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                }
            });
        });
    }

    @Override
    protected boolean handleMenuItem(int itemId) {
        // Home only closes the drawer, since this screen is already showing.
        if (itemId == R.id.nav_home) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_abrir_corrida) {
            startActivity(new Intent(this, DriverOpenRideActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_historico) {
            startActivity(new Intent(this, DriverHistoryActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_viagens) {
            startActivity(new Intent(this, DriverViagensMineActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_frete_panel) {
            startActivity(new Intent(this, DriverFretePanelActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_perfil_editar) {
            startActivity(new Intent(this, DriverProfileEditActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_financeiro) {
            startActivity(new Intent(this, DriverFinancialActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_lifetime_fleet) {
            startActivity(new Intent(this, DriverLifetimeFleetActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_encontre_me) {
            startActivity(new Intent(this, DriverEncontreMeActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_promocoes) {
            startActivity(new Intent(this, DriverPromotionsActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_privacidade) {
            startActivity(new Intent(this, DriverPrivacyActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_switch_account) {
            startActivity(new Intent(this, DriverSwitchAccountActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        if (itemId == R.id.nav_switch_exit) {
            exitDriverSwitch();
            return true;
        }
        if (itemId == R.id.nav_logout) {
            performLogout();
            return true;
        }
        // Items not handled here are passed to the shared handler of the base activity.
        return handleCommonMenuItem(itemId);
    }

    @Override
    protected void onDestroy() {
        // Every pending runnable is removed so that nothing runs on the Handler after this screen
        // is gone.
        stopPolling();
        stopSummaryPolling();
        stopProposalEditTimer();
        if (offerListUnlockRunnable != null) {
            pollHandler.removeCallbacks(offerListUnlockRunnable);
        }
        stopLocationTracking();
        DriverOfferAlert.stopIncomingAlert();
        // shutdownNow interrupts the running request and discards queued ones, so their results
        // are never posted back.
        executor.shutdownNow();
        super.onDestroy();
    }
}
