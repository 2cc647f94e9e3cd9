/*
 * Runs the passenger home screen: a service chooser overlay leads either straight to the
 * destination bottom sheet or through a freight chooser, and the sheet collects origin,
 * destination and optional stops, previews price offers and creates the ride. The origin is
 * located automatically, with retries, and addresses come from autocomplete fields, recent places
 * or server geocoding. Network calls run one at a time on a single-thread executor and post their
 * results back with runOnUiThread. A previewGeneration counter lets newer previews, and a sheet
 * close, discard older in-flight results. Shared flags such as offersReady, freightFlow and
 * rideCategory decide which sheet sections, buttons and heights are shown. After a ride, the
 * current-ride endpoint is polled to show a pending rating or receipt, and a ride in progress
 * opens the active-ride screen.
 */
package com.renvavik.ui.passenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.ui.BaseHomeActivity;
import com.renvavik.util.DeviceTrackHelper;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.PassengerDestSheetDragHelper;
import com.renvavik.util.RoleGuard;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Receives the map through onMapReady once the map fragment found in onCreate finishes loading it.
 */
public class PassengerHomeActivity extends BaseHomeActivity implements OnMapReadyCallback {
    /**
     * Boolean intent extra. consumeResetHomeIntent removes it before resetting, so each intent
     * triggers the reset at most once.
     */
    public static final String EXTRA_RESET_HOME = "reset_home";
    /**
     * Delay between polls of the current ride. With MAX_RECEIPT_POLLS = 24, a poll chain gives up
     * after about 24 × 1.5 s = 36 s plus request time.
     */
    private static final long RECEIPT_POLL_MS = 1500;
    private static final int MAX_RECEIPT_POLLS = 24;
    /**
     * Each text or stop change reposts the preview, so only the last change within 450 ms starts a
     * request.
     */
    private static final long PREVIEW_DEBOUNCE_MS = 450;
    /**
     * Counts the first request as well: one initial attempt plus two delayed retries, after which
     * the user is asked to type the pickup by hand.
     */
    private static final int MAX_PICKUP_LOCATE_ATTEMPTS = 3;
    private static final long PICKUP_LOCATE_RETRY_MS = 1500;

    /**
     * Chooses the field a tapped recent place fills. The origin, destination and stop focus
     * listeners update it, and it keeps its value after focus is lost.
     */
    private enum RecentTarget {ORIGIN, DESTINATION, STOP}

    private GoogleMap googleMap;
    private PassengerLocationHelper locationHelper;
    private PlaceAutocompleteField originField;
    private PlaceAutocompleteField destField;

    private View serviceChooserOverlay;
    private View freightChooserOverlay;
    private View destPanel;
    private View destSheet;
    private View destDragZone;
    private View destGripHost;
    private NestedScrollView destScrollBody;
    private ProgressBar destProgress;
    private View destSheetFooter;
    private AppCompatButton btnCallPrimary;
    /**
     * Last sheet height in pixels, recorded by the drag helper and by the code that expands the
     * sheet. -1 means unknown, and reapplyDestSheetLayout then falls back to the measured height
     * or the default opening height.
     */
    private int lastScrollHeightPx = -1;
    private View destAddressBlock;
    private View destSheetExpandable;
    private View categorySection;
    private PassengerOfferPickerUi offerPicker;

    /**
     * True when the sheet was opened from the freight chooser. It enables the delivery receiver
     * section, sends match_mode and receiver data, and lets a ride be created without a selected
     * offer.
     */
    private boolean freightFlow;
    /**
     * Set only after a successful preview; the other paths clear it. It decides whether offers or
     * history are shown, whether the sheet expands to full height and whether the primary action
     * creates the ride.
     */
    private boolean offersReady;
    /**
     * Incremented by every new preview run and by closeDestSheet. Background work compares its
     * captured value with this field and drops its result when they differ.
     */
    private long previewGeneration;
    /**
     * The debounced preview runnable currently posted on destPanel, kept so it can be removed
     * before reposting or on pause.
     */
    private Runnable pendingPreviewRunnable;
    /**
     * All network calls of this screen share this single thread, so they run in submission order.
     * onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Category and type sent to the server. openDestSheet sets both, the offer picker callback
     * changes only the type, and resetHomeState restores these defaults.
     */
    private String rideCategory = "carro";
    private String rideType = "normal";
    /**
     * Route metrics filled by resolveMetrics and sent with the ride fields when present. They are
     * cleared before each route request.
     */
    private Double distanceKm;
    private Double durationMin;
    /**
     * Id of the ride read in handleRidePayload. openDestSheet and closeDestSheet set it back to 0.
     */
    private int activeRideId;
    /**
     * Main-looper handler that runs only the receipt and rating poll chain, so clearing all of its
     * callbacks stops that chain without touching other posted work.
     */
    private final Handler receiptHandler = new Handler(Looper.getMainLooper());
    private int receiptPollCount = 0;
    /**
     * scheduleSyncDestSheetUi keeps the posted sync here so a newer request can remove the older
     * one; syncDestSheetUi clears it when it runs.
     */
    private Runnable pendingSyncDestUi;
    /**
     * Set while syncDestSheetUi runs, so a call made during a sync returns at once.
     */
    private boolean destUiSyncing;
    /**
     * Failed pickup location attempts in the current locate run. autoLocatePickup and each success
     * reset it to 0.
     */
    private int pickupLocateAttempts;
    private Runnable pendingPickupRetry;

    private RecentTarget recentTarget = RecentTarget.DESTINATION;

    private PassengerStopsUi stopsUi;
    private TextView rideDestinationLabel;
    private View destHistorySection;
    private View destOffersSection;
    private PassengerRecentPlacesUi recentPlacesUi;

    /**
     * Views are looked up before the bind methods run because those methods use the overlay, panel
     * and sheet fields directly.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When access is refused, onCreate returns before the layout is inflated, so no view
        // fields or listeners are set up.
        if (!RoleGuard.ensureAccess(this, RoleGuard.Area.PASSENGER)) return;
        setContentView(R.layout.activity_passenger_home);
        setupDrawer();
        locationHelper = new PassengerLocationHelper(this, api());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // The map loads asynchronously. Until onMapReady runs, googleMap is null and moveMap does
        // nothing.
        if (mapFragment != null) mapFragment.getMapAsync(this);
        serviceChooserOverlay = findViewById(R.id.serviceChooserOverlay);
        freightChooserOverlay = findViewById(R.id.freightChooserOverlay);
        destPanel = findViewById(R.id.destPanel);
        destSheet = findViewById(R.id.destSheet);
        bindServiceChooser();
        bindFreightChooser();
        bindDestSheet();
        syncPassengerGenderFromServer();
        // Handles a reset request carried by the launching intent, then asks the server for any
        // current ride, pending rating or receipt.
        consumeResetHomeIntent(getIntent());
        checkActiveRide();
    }

    /**
     * Starts the home screen with SINGLE_TOP and CLEAR_TOP, so an existing instance is brought to
     * the top and receives the intent in onNewIntent instead of being recreated. The reset extra
     * makes it return to the clean state. When the caller is an Activity, it is finished.
     */
    public static void openCleanHome(Context ctx) {
        Intent intent = new Intent(ctx, PassengerHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_RESET_HOME, true);
        ctx.startActivity(intent);
        if (ctx instanceof Activity) {
            ((Activity) ctx).finish();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in onResume see this intent. The extra is already removed by
        // then, so the reset does not run a second time.
        setIntent(intent);
        consumeResetHomeIntent(intent);
    }

    private void consumeResetHomeIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_RESET_HOME, false)) {
            intent.removeExtra(EXTRA_RESET_HOME);
            resetHomeState();
        }
    }

    /**
     * Each resume sends an "open" device ping, refreshes gender-dependent texts and handles any
     * reset extra. It then resumes the post-ride poll or checks for a ride in progress.
     */
    @Override protected void onResume() {
        super.onResume();
        DeviceTrackHelper.pingIfLoggedIn(this, api(), session(), "open");
        refreshPassengerGenderUi();
        consumeResetHomeIntent(getIntent());
        // Retoma o polling pós-corrida (comprovante/avaliação) se pendente.
        if (session().isPendingReceiptPoll()) {
            startReceiptPoll();
        } else if (session().isPendingRatingPoll()) {
            // Both flags start the same chain, because pollReceiptOnce keeps going while either
            // the receipt flag or the rating flag is set.
            startReceiptPoll();
        } else {
            // Only when no post-ride poll is pending, so a rating or receipt dialog is not raced
            // by a jump to the active-ride screen.
            redirectIfActiveRide();
            // Refreshes history and favorites when the user comes back to an open destination
            // sheet.
            if (destPanel != null && destPanel.getVisibility() == View.VISIBLE) {
                loadRecentPlaces(false);
            }
        }
    }

    /**
     * Se o cliente tem uma corrida em andamento, redireciona pra tela de
     * corrida. Corridas CONCLUIDA/CANCELADA não redirecionam, e corrida
     * ainda procurando motorista é tratada aqui na Home.
     */
    private void redirectIfActiveRide() {
        // The request runs on the executor, and the decision is made on the UI thread once the
        // answer arrives.
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().passengerCurrentRide();
            runOnUiThread(() -> {
                if (!r.ok) return; // erro de rede: fica na Home normal
                JSONObject ride = r.json.optJSONObject("ride");
                if (ride == null) return; // sem corrida ativa
                // Passed to isFinishedRide, which reads CONCLUIDA and any CANCELADA prefix as
                // finished.
                String st = JsonUtil.str(ride, "status");
                // Estados de histórico: deixa o usuário escolher corrida nova
                if (isFinishedRide(st)) return;
                // Ainda sem motorista: fica na Home
                if (ride.optInt("driver_id", 0) <= 0 && "PROCURANDO_MOTORISTA".equals(st)) {
                    // Passing false lets a pending rating or receipt be shown, but never opens the
                    // active-ride screen.
                    handleRidePayload(r, false);
                    return;
                }
                // Corrida realmente em andamento → vai pra tela ativa
                Intent i = new Intent(this, PassengerActiveRideActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an active-ride screen already in the back stack
                // instead of stacking a second one.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            });
        });
    }

    @Override protected void onPause() {
        // Stops the poll chain and any pending debounced preview while the screen is hidden.
        // onResume restarts the poll when the session flags are still set.
        receiptHandler.removeCallbacksAndMessages(null);
        cancelDebouncedPreview();
        super.onPause();
    }

    private void bindServiceChooser() {
        // The urban ride button opens the sheet as a normal car ride without the freight flow. The
        // freight button only swaps overlays, and the vehicle is chosen in the freight chooser.
        findViewById(R.id.btnUrbanRide).setOnClickListener(v -> openDestSheet("carro", "normal", false));
        findViewById(R.id.btnFrete).setOnClickListener(v -> {
            serviceChooserOverlay.setVisibility(View.GONE);
            freightChooserOverlay.setVisibility(View.VISIBLE);
        });
        // Banner "Woman to Woman" oculto na home de passageiro (vínculo null-safe).
        View woman = findViewById(R.id.txtWomanToWoman);
        if (woman != null) woman.setVisibility(View.GONE);
    }

    /** Atualiza o picker de ofertas e os slogans conforme o gênero do passageiro. */
    private void refreshPassengerGenderUi() {
        // The picker gets the woman flag from the session, and both overlays get their slogan, so
        // the slogan stays in step with the cached gender.
        if (offerPicker != null) offerPicker.configurePassengerGender(session().isPassengerWoman());
        applyBrandSlogan(serviceChooserOverlay);
        applyBrandSlogan(freightChooserOverlay);
    }

    /**
     * Slogan "MOTORA Woman to Woman" / "MOTORA Man to Woman".
     * brand_lead sempre visível.
     */
    private void applyBrandSlogan(View overlay) {
        if (overlay == null) return;
        TextView lead = overlay.findViewById(R.id.brandLead);
        if (lead == null) return;
        lead.setVisibility(View.VISIBLE);
        // Only an explicit man value picks the man slogan; every other value falls to the else
        // branch.
        if (session().isPassengerMan()) {
            lead.setText(R.string.brand_slogan_man);
        } else {
            // Mulher ou gênero desconhecido: slogan do tema principal.
            lead.setText(R.string.brand_slogan_woman);
        }
    }

    /**
     * Sincroniza gênero do passageiro via /api/me quando não há valor em cache.
     */
    private void syncPassengerGenderFromServer() {
        // A gender already in the session is used as is, with no network call.
        String cached = session().getPassengerGender();
        if (!cached.isEmpty()) {
            refreshPassengerGenderUi();
            return;
        }
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().me();
            runOnUiThread(() -> {
                // A failed request or a blank gender leaves the session unchanged, but the UI is
                // still refreshed so the default slogan is shown.
                if (r.ok) {
                    String gender = r.json.optString("passenger_gender", "").trim();
                    if (!gender.isEmpty()) session().setPassengerGender(gender);
                }
                refreshPassengerGenderUi();
            });
        });
    }

    private void bindFreightChooser() {
        // The freight overlay reuses the brandLead view with its own text. applyBrandSlogan later
        // writes the slogan into the same view, so the text seen depends on which call ran last.
        TextView lead = freightChooserOverlay.findViewById(R.id.brandLead);
        if (lead != null) lead.setText(R.string.freight_lead);
        findViewById(R.id.btnFreightBack).setOnClickListener(v -> {
            freightChooserOverlay.setVisibility(View.GONE);
            serviceChooserOverlay.setVisibility(View.VISIBLE);
        });
        // Each freight vehicle opens the sheet with its own category (carro, moto or frete), the
        // type "entregas" and the freight flow turned on.
        findViewById(R.id.btnFreightCar).setOnClickListener(v -> openDestSheet("carro", "entregas", true));
        findViewById(R.id.btnFreightMoto).setOnClickListener(v -> openDestSheet("moto", "entregas", true));
        findViewById(R.id.btnFreightPickup).setOnClickListener(v -> openDestSheet("frete", "entregas", true));
        // Hides the freight chooser before starting the list screen, so neither overlay is visible
        // when the user returns.
        findViewById(R.id.btnFreightBrowseFreteiros).setOnClickListener(v -> {
            freightChooserOverlay.setVisibility(View.GONE);
            startActivity(new Intent(this, PassengerFreteirosActivity.class));
        });
    }

    /**
     * Wires the sheet once: the offer picker, the origin and destination autocomplete fields, the
     * stops editor, the focus rules that pick the recent-place target, the footer insets,
     * dragging, text watchers and the recent places list. openDestSheet later only clears the
     * values.
     */
    private void bindDestSheet() {
        EditText originInput = destSheet.findViewById(R.id.rideOrigin);
        EditText destInput = destSheet.findViewById(R.id.rideDestination);
        RecyclerView originSuggestions = destSheet.findViewById(R.id.originSuggestions);
        RecyclerView destSuggestions = destSheet.findViewById(R.id.destSuggestions);
        destProgress = destSheet.findViewById(R.id.destProgress);
        destSheetFooter = destPanel.findViewById(R.id.destSheetFooter);
        // The call button sits in the panel footer, outside destSheet, so it is looked up in
        // destPanel.
        btnCallPrimary = destPanel.findViewById(R.id.btnCall);

        // Troca de categoria recalcula a prévia sem fechar o sheet.
        offerPicker = new PassengerOfferPickerUi(destSheet);
        offerPicker.setCallback(new PassengerOfferPickerUi.Callback() {
            @Override public void onCategoryChanged(String categoryType) {
                rideType = categoryType;
                // A category change before any offers exist only records the type. Once offers are
                // shown, it schedules a new debounced preview for the new type.
                if (offersReady) runAutoPreview();
            }
            @Override public void onOfferSelected(PassengerOfferPickerUi.OfferRow row) {
                // Selecting an offer can change whether the footer button is needed, so its state
                // is recomputed.
                updatePrimaryCallButton();
            }
            @Override public void onCallDriverClick() {
                createRide();
            }
        });

        originField = new PlaceAutocompleteField(originInput, originSuggestions, api());
        destField = new PlaceAutocompleteField(destInput, destSuggestions, api());
        // Both fields report when they show suggestions, and the other dropdowns are then closed,
        // so only one list is visible.
        wireAddressAutocompleteField(originField);
        wireAddressAutocompleteField(destField);
        stopsUi = new PassengerStopsUi(destSheet, api());
        // Any stop change goes through onStopsChanged, which invalidates offers and reschedules
        // the preview once no stop row is empty.
        stopsUi.setListener(this::onStopsChanged);
        // Dropdown de uma parada fecha os dropdowns dos demais campos.
        stopsUi.setSuggestionVisibilityListener(this::onAddressSuggestionsShown);
        // A stop gaining focus makes recent places fill that stop and closes every open address
        // dropdown.
        stopsUi.setFocusListener(pos -> {
            recentTarget = RecentTarget.STOP;
            hideAddressAutocompleteSuggestions();
            syncRecentPlacesVisibility();
        });
        rideDestinationLabel = destSheet.findViewById(R.id.rideDestinationLabel);
        // Gaining focus sets the recent-place target and closes the other dropdowns. Losing focus
        // only resyncs history visibility.
        originField.setExternalFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                recentTarget = RecentTarget.ORIGIN;
                hideAddressAutocompleteSuggestionsExcept(originField);
            }
            syncRecentPlacesVisibility();
        });
        destField.setExternalFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                recentTarget = RecentTarget.DESTINATION;
                hideAddressAutocompleteSuggestionsExcept(destField);
            }
            syncRecentPlacesVisibility();
        });
        // A picked origin biases destination and stop suggestions toward its coordinates, and a
        // preview is scheduled if the destination is filled.
        originField.setListener(place -> {
            destField.hideSuggestions();
            if (place.hasCoords()) moveMap(place.lat, place.lng, true);
            destField.setLocationBias(place.lat, place.lng);
            if (stopsUi != null) {
                stopsUi.setLocationBias(place.lat, place.lng);
            }
            maybeSchedulePreview();
        });
        destField.setListener(place -> {
            // A picked destination closes the origin and stop dropdowns and moves the map without
            // the origin marker title.
            originField.hideSuggestions();
            if (stopsUi != null) stopsUi.hideAllSuggestions();
            if (place.hasCoords()) moveMap(place.lat, place.lng, false);
            maybeSchedulePreview();
        });

        destSheet.findViewById(R.id.btnDestBack).setOnClickListener(v -> closeDestSheet());
        destSheet.findViewById(R.id.btnPreview).setOnClickListener(v -> previewRide());
        if (btnCallPrimary != null) {
            // The footer button either previews or creates the ride; onPrimaryDestAction decides
            // from offersReady.
            btnCallPrimary.setOnClickListener(v -> onPrimaryDestAction());
        }

        destScrollBody = destSheet.findViewById(R.id.destScrollBody);
        destGripHost = destSheet.findViewById(R.id.destSheetGripHost);
        destDragZone = destSheet.findViewById(R.id.destSheetDragZone);
        destSheetExpandable = destSheet.findViewById(R.id.destSheetExpandable);
        categorySection = destSheet.findViewById(R.id.offerCategorySection);
        destAddressBlock = destSheet.findViewById(R.id.destSheetAddressBlock);
        destHistorySection = destSheet.findViewById(R.id.destHistorySection);
        destOffersSection = destSheet.findViewById(R.id.destOffersSection);
        if (destSheetFooter != null) {
            // Keeps the footer above the system navigation bar: bottom padding = 12 dp + bar
            // inset. For example, at density 2.75 with a 48 px inset: (int)(12 × 2.75) = 33, plus
            // 48, gives 81 px.
            ViewCompat.setOnApplyWindowInsetsListener(destSheetFooter, (v, insets) -> {
                int inset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                int dp12 = (int) (12 * getResources().getDisplayMetrics().density);
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), dp12 + inset);
                return insets;
            });
            ViewCompat.requestApplyInsets(destSheetFooter);
        }
        // The drag zone is used when the layout has one; otherwise the grip host is used. Every
        // height calculation below uses the same choice.
        View dragTarget = destDragZone != null ? destDragZone : destGripHost;
        if (dragTarget != null && destScrollBody != null && destSheetExpandable != null) {
            // The helper reports each new height through the callback, which is how
            // lastScrollHeightPx follows the user's drag.
            PassengerDestSheetDragHelper.bindSheet(dragTarget, destSheet, destSheetExpandable,
                    destAddressBlock, destScrollBody, null,
                    h -> lastScrollHeightPx = h);
        }

        destInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While the destination field reports an external selection as active, text
                // changes are ignored, so filling the field from code neither clears offers nor
                // schedules a second preview.
                if (destField != null && destField.isExternalSelectionActive()) return;
                // Definir destino novo invalida oferta calculada e o preço exibido.
                resetOffersState();
                syncRecentPlacesVisibility();
                // Keystrokes feed the 450 ms debounce, so for example five keys 100 ms apart
                // produce one preview about 450 ms after the last key.
                scheduleDebouncedPreview();
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        originInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Origin edits only change which section is shown. Unlike destination edits, they
                // do not clear offers or schedule a preview.
                syncRecentPlacesVisibility();
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        recentPlacesUi = new PassengerRecentPlacesUi(destSheet);
        recentPlacesUi.setListener(new PassengerRecentPlacesUi.Listener() {
            // A tapped recent place fills the field picked by applyRecentPlace. The star toggles a
            // favorite, and delete removes a history entry.
            @Override public void onPlaceSelected(PassengerRecentPlacesUi.RecentPlace place) {
                applyRecentDestination(place);
            }
            @Override public void onFavoriteToggle(PassengerRecentPlacesUi.RecentPlace place, boolean currentlyFavorite) {
                toggleFavorite(place, currentlyFavorite);
            }
            @Override public void onHistoryDelete(PassengerRecentPlacesUi.RecentPlace place) {
                deleteHistoryPlace(place);
            }
        });
    }

    private void applyRecentDestination(PassengerRecentPlacesUi.RecentPlace place) {
        applyRecentPlace(place);
    }

    private void applyRecentPlace(PassengerRecentPlacesUi.RecentPlace place) {
        // Entries without text are ignored. Open dropdowns are closed before a field is filled, so
        // a list from another field does not stay over the result.
        if (place == null || place.placeText == null || place.placeText.trim().isEmpty()) return;
        originField.hideSuggestions();
        destField.hideSuggestions();
        if (stopsUi != null) stopsUi.hideAllSuggestions();

        // A focused stop row takes priority. When no stop is focused but the last focus was a
        // stop, the last row is used. For example, with two stop rows and none focused, index 1 is
        // filled.
        int targetStop = stopsUi != null ? stopsUi.getFocusedStopIndex() : -1;
        if (targetStop < 0 && recentTarget == RecentTarget.STOP && stopsUi != null && stopsUi.getStopCount() > 0) {
            targetStop = stopsUi.getStopCount() - 1;
        }
        if (targetStop >= 0) {
            applyRecentToStop(place, targetStop);
            return;
        }

        // Without a stop target, only an origin target fills the origin; every other case fills
        // the destination.
        if (recentTarget == RecentTarget.ORIGIN) {
            applyRecentToOrigin(place);
        } else {
            applyRecentToDestination(place);
        }
    }

    private void applyRecentToOrigin(PassengerRecentPlacesUi.RecentPlace place) {
        // With coordinates, the origin is set directly: the loading hint is replaced, suggestion
        // bias and map follow, and a preview is scheduled when a destination exists.
        if (place.hasCoords()) {
            originField.setPlaceFromExternal(place.placeText, place.lat, place.lng);
            EditText originInput = destSheet.findViewById(R.id.rideOrigin);
            if (originInput != null) originInput.setHint(getString(R.string.ride_origin_hint));
            destField.setLocationBias(place.lat, place.lng);
            if (stopsUi != null) stopsUi.setLocationBias(place.lat, place.lng);
            moveMap(place.lat, place.lng, true);
            PlaceValue dest = destField.getValue();
            if (dest != null && !dest.text.isEmpty()) {
                runAutoPreview();
            }
            return;
        }
        // Without coordinates, the text is set first so the user sees it, and geocoding fills the
        // position later.
        originField.setPlaceFromExternal(place.placeText, null, null);
        geocodeOriginPlace(place.placeText);
    }

    private void applyRecentToDestination(PassengerRecentPlacesUi.RecentPlace place) {
        // The destination is set even when the coordinates are null. In that case it is resolved
        // by address before the preview.
        destField.setPlaceFromExternal(place.placeText, place.lat, place.lng);
        if (place.hasCoords()) {
            moveMap(place.lat, place.lng, false);
            runAutoPreview();
        } else {
            resolveDestinationAndPreview(place.placeText);
        }
    }

    private void applyRecentToStop(PassengerRecentPlacesUi.RecentPlace place, int stopIndex) {
        // Stop index out of range or blank text does nothing. With coordinates the stop is filled
        // at once; otherwise geocodeStopPlace fills it later.
        if (stopsUi == null || stopIndex < 0 || stopIndex >= stopsUi.getStopCount()) return;
        String text = place.placeText != null ? place.placeText.trim() : "";
        if (text.isEmpty()) return;
        if (place.hasCoords()) {
            stopsUi.applyPlace(stopIndex, text, place.lat, place.lng);
            onStopsChanged();
            return;
        }
        stopsUi.applyPlace(stopIndex, text, null, null);
        geocodeStopPlace(text, stopIndex);
    }

    private void geocodeOriginPlace(String address) {
        // Addresses under 5 characters after trimming are not geocoded. The spinner is shown for
        // the request.
        if (address == null || address.trim().length() < 5) return;
        setDestLoading(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().appForwardGeocode(address.trim());
            runOnUiThread(() -> {
                setDestLoading(false);
                if (!r.ok) return;
                double lat = r.json.optDouble("lat", 0);
                double lng = r.json.optDouble("lng", 0);
                // A (0, 0) answer counts as no result, and the origin keeps the text without
                // coordinates.
                if (lat == 0 && lng == 0) return;
                // Label order: the server's "address", then "formatted_address", then the trimmed
                // input.
                String label = r.json.optString("address", r.json.optString("formatted_address", address.trim()));
                originField.setPlaceFromExternal(label, lat, lng);
                EditText originInput = destSheet.findViewById(R.id.rideOrigin);
                if (originInput != null) originInput.setHint(getString(R.string.ride_origin_hint));
                destField.setLocationBias(lat, lng);
                if (stopsUi != null) stopsUi.setLocationBias(lat, lng);
                moveMap(lat, lng, true);
                PlaceValue dest = destField.getValue();
                if (dest != null && !dest.text.isEmpty()) {
                    runAutoPreview();
                }
            });
        });
    }

    private void geocodeStopPlace(String address, int stopIndex) {
        // Every exit, including short text, failure and a (0, 0) answer, ends in onStopsChanged,
        // so the stop UI and preview scheduling update even when the stop stays without
        // coordinates.
        if (address == null || address.trim().length() < 5) {
            onStopsChanged();
            return;
        }
        setDestLoading(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().appForwardGeocode(address.trim());
            runOnUiThread(() -> {
                setDestLoading(false);
                if (!r.ok || stopsUi == null) {
                    onStopsChanged();
                    return;
                }
                double lat = r.json.optDouble("lat", 0);
                double lng = r.json.optDouble("lng", 0);
                if (lat == 0 && lng == 0) {
                    onStopsChanged();
                    return;
                }
                String label = r.json.optString("address", r.json.optString("formatted_address", address.trim()));
                stopsUi.applyPlace(stopIndex, label, lat, lng);
                onStopsChanged();
            });
        });
    }

    /**
     * A changed destination makes the shown offers and price out of date. This clears them, brings
     * back the search button and schedules a layout sync.
     */
    private void resetOffersState() {
        offersReady = false;
        if (offerPicker != null) {
            offerPicker.clear();
        }
        if (stopsUi != null) stopsUi.setPreviewReady(false);
        updatePrimaryCallButton();
        scheduleSyncDestSheetUi();
    }

    /**
     * The result is bound even when the request failed, so the list view handles the error state.
     * Passing true reschedules the sheet layout after the list renders.
     */
    private void loadRecentPlaces(boolean syncDestUi) {
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().passengerRecentList();
            runOnUiThread(() -> {
                if (recentPlacesUi != null) recentPlacesUi.bind(r);
                if (syncDestUi) {
                    // Reaplica layout após renderizar histórico/favoritos.
                    scheduleSyncDestSheetUi();
                }
            });
        });
    }

    private void toggleFavorite(PassengerRecentPlacesUi.RecentPlace place, boolean currentlyFavorite) {
        // Removes a favorite by its id, or adds the place as a favorite with its coordinates. The
        // list is then reloaded in the same background task, so the UI shows the server state
        // after the change.
        executor.execute(() -> {
            MotoraApiClient.ApiResult r;
            if (currentlyFavorite) {
                r = api().passengerShortcutDelete(place.id);
            } else {
                r = api().passengerRecentAdd(
                        place.placeText, place.label, true,
                        place.lat, place.lng
                );
            }
            MotoraApiClient.ApiResult reload = api().passengerRecentList();
            runOnUiThread(() -> {
                if (!r.ok) {
                    String msg = r.error != null ? r.error : getString(R.string.error_generic);
                    // When adding fails with an error that mentions "favorit", the message is
                    // replaced by the maximum-favorites message.
                    if (!currentlyFavorite && msg.toLowerCase(Locale.ROOT).contains("favorit")) {
                        msg = getString(R.string.dest_favorites_max);
                    }
                    toast(msg);
                }
                if (recentPlacesUi != null) recentPlacesUi.bind(reload);
            });
        });
    }

    private void deleteHistoryPlace(PassengerRecentPlacesUi.RecentPlace place) {
        // Favorites and entries without a positive id cannot be deleted from history here.
        if (place == null || place.id <= 0 || place.favorite) return;
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().passengerRecentDelete(place.id);
            MotoraApiClient.ApiResult reload = api().passengerRecentList();
            runOnUiThread(() -> {
                if (!r.ok) {
                    String msg = r.error != null ? r.error : getString(R.string.error_generic);
                    // An error mentioning "favorit" is shown as the history-removal-blocked
                    // message.
                    if (msg.contains("favorit")) msg = getString(R.string.dest_remove_history_blocked);
                    toast(msg);
                }
                if (recentPlacesUi != null) recentPlacesUi.bind(reload);
            });
        });
    }

    /**
     * Starts a fresh destination session for the chosen service. It resets the ride state, offers
     * and stops, shows the panel at its default opening height, loads recent places, configures
     * the freight parts and the offer picker, clears both address fields and starts locating the
     * pickup.
     */
    private void openDestSheet(String category, String type, boolean freight) {
        rideCategory = category;
        rideType = type;
        freightFlow = freight;
        offersReady = false;
        distanceKm = null;
        durationMin = null;
        activeRideId = 0;
        if (offerPicker != null) offerPicker.clear();
        if (stopsUi != null) {
            stopsUi.clear();
            stopsUi.setPreviewReady(false);
            // Stops are allowed only for non-freight rides whose category is not "guincho".
            stopsUi.setStopsEnabled(!freight && !"guincho".equals(category));
        }
        serviceChooserOverlay.setVisibility(View.GONE);
        freightChooserOverlay.setVisibility(View.GONE);
        if (destPanel != null) destPanel.setVisibility(View.VISIBLE);
        lastScrollHeightPx = -1;
        offersReady = false;
        // Na abertura, o sheet fica na altura padrão de abertura (não maximiza).
        View openDragTarget = destDragZone != null ? destDragZone : destGripHost;
        if (destSheet != null && destSheetExpandable != null && openDragTarget != null) {
            // Opens at the default height, not the maximum. The footer counts toward the height
            // only when it is visible.
            int openH = PassengerDestSheetDragHelper.defaultOpenHeight(destSheet, openDragTarget, layoutFooterRef());
            int minH = PassengerDestSheetDragHelper.minSheetHeight(openDragTarget);
            int maxH = PassengerDestSheetDragHelper.maxSheetHeight(destSheet, openDragTarget, layoutFooterRef());
            applyDestSheetHeight(openDragTarget, openH, minH, maxH);
            lastScrollHeightPx = openH;
        }
        loadRecentPlaces(true);
        // Seção "Pra quem é a entrega?" no sheet só aparece no fluxo de frete
        View deliverySection = destSheet.findViewById(R.id.deliveryReceiverSection);
        TextView sheetTitle = destSheet.findViewById(R.id.destSheetTitle);
        // The receiver section and the freight title appear only in the freight flow;
        // validateDeliveryReceiver reads the same section.
        if (deliverySection != null) deliverySection.setVisibility(freight ? View.VISIBLE : View.GONE);
        if (sheetTitle != null) sheetTitle.setText(freight ? R.string.dest_sheet_title_freight : R.string.dest_sheet_title);
        if (offerPicker != null) {
            offerPicker.configurePassengerGender(session().isPassengerWoman());
            offerPicker.setFreightMode(freight, category);
            // The picker restarts on the type chosen by the button, so the category picked in an
            // earlier session is not kept.
            offerPicker.resetCategory(type);
        }
        // Limpa campos mas não re-liga o autocomplete — feito no bind 1×
        EditText originInput = destSheet.findViewById(R.id.rideOrigin);
        if (originInput != null) {
            originInput.setText("");
            // The loading hint stays until pickup location succeeds, fails over to manual entry,
            // or a recent place is applied.
            originInput.setHint(getString(R.string.ride_origin_loading));
        }
        if (destField != null) {
            destField.hideSuggestions();
            EditText destInput = destSheet.findViewById(R.id.rideDestination);
            if (destInput != null) destInput.setText("");
        }
        // false passes a request for no extra error toast. The manual pickup prompt is still shown
        // when locating fails.
        autoLocatePickup(false);
        syncDestinationLabels();
        updatePrimaryCallButton();
    }

    /**
     * Coalesces sync requests: the previous posted runnable is removed before a new one is posted,
     * so several calls before the next frame produce one sync.
     */
    private void scheduleSyncDestSheetUi() {
        if (destPanel == null) return;
        if (pendingSyncDestUi != null) {
            destPanel.removeCallbacks(pendingSyncDestUi);
        }
        pendingSyncDestUi = this::syncDestSheetUi;
        destPanel.post(pendingSyncDestUi);
    }

    /**
     * Categorias e histórico compartilham a mesma área (oferta ocupa
     * o espaço do histórico). Quando há oferta(s), o sheet abre na altura máxima.
     */
    private void syncDestSheetUi() {
        pendingSyncDestUi = null;
        // Skipped when the sheet views are missing or a sync is already running. The flag is
        // cleared in the finally block even if a step throws.
        if (destPanel == null || destScrollBody == null || destUiSyncing) return;
        destUiSyncing = true;
        try {
            PlaceValue dest = destField != null ? destField.getValue() : null;
            boolean hasDest = dest != null && dest.text != null && !dest.text.trim().isEmpty();
            // Offer categories are never shown for the freight flow or "guincho", even when
            // offersReady is true.
            boolean showOffers = !freightFlow && !"guincho".equals(rideCategory)
                    && offersReady;
            if (categorySection != null) {
                categorySection.setVisibility(showOffers ? View.VISIBLE : View.GONE);
            }
            syncRecentPlacesVisibility();
            updatePrimaryCallButton();
            if (stopsUi != null) stopsUi.setPreviewReady(offersReady);
            syncDestinationLabels();
            // Once offers are ready, the sheet expands to its maximum height and records it, so
            // later reapply calls keep it there.
            if (offersReady && destSheet != null && destSheetExpandable != null) {
                View dragTarget = destDragZone != null ? destDragZone : destGripHost;
                if (dragTarget != null) {
                    int minH = PassengerDestSheetDragHelper.minSheetHeight(dragTarget);
                    int maxH = PassengerDestSheetDragHelper.maxSheetHeight(
                            destSheet, dragTarget, layoutFooterRef());
                    lastScrollHeightPx = maxH;
                    applyDestSheetHeight(dragTarget, maxH, minH, maxH);
                }
            }
        } finally {
            destUiSyncing = false;
            // Runs after every sync, including an early failure, so label and section changes are
            // always followed by a height pass.
            reapplyDestSheetLayout();
        }
    }

    private void onStopsChanged() {
        // While an empty stop row exists, the current offers stay and no preview is scheduled. For
        // example, tapping "+ Parada" keeps the offers shown, while filling that row clears them
        // and schedules a new preview 450 ms later.
        if (stopsUi == null || !stopsUi.hasEmptyStopRows()) {
            offersReady = false;
            if (offerPicker != null) offerPicker.clear();
            if (stopsUi != null) stopsUi.setPreviewReady(false);
        }
        syncDestinationLabels();
        syncRecentPlacesVisibility();
        scheduleSyncDestSheetUi();
        reapplyDestSheetLayout();
        if (stopsUi == null || !stopsUi.hasEmptyStopRows()) {
            scheduleDebouncedPreview();
        }
    }

    /**
     * Checks origin first, then destination, then the focused stop input. It returns null when no
     * address field has focus.
     */
    private EditText getFocusedAddressField() {
        if (destSheet == null) return null;
        EditText origin = destSheet.findViewById(R.id.rideOrigin);
        EditText dest = destSheet.findViewById(R.id.rideDestination);
        if (origin != null && origin.hasFocus()) return origin;
        if (dest != null && dest.hasFocus()) return dest;
        if (stopsUi != null) {
            EditText stop = stopsUi.getFocusedStopInput();
            if (stop != null) return stop;
        }
        return null;
    }

    private boolean isAddressFieldTyping() {
        EditText f = getFocusedAddressField();
        if (f == null) return false;
        CharSequence t = f.getText();
        // One non-space character counts as typing, which hides history so suggestions can use the
        // space.
        return t != null && t.toString().trim().length() >= 1;
    }

    /**
     * With a focused field, history is shown only while that field is empty. With no focus,
     * history is hidden once offers are ready and otherwise shown while the destination is empty.
     */
    private boolean shouldShowRecentPlaces() {
        if (isAddressFieldTyping()) return false;
        EditText focused = getFocusedAddressField();
        if (focused != null) {
            CharSequence t = focused.getText();
            return t == null || t.toString().trim().isEmpty();
        }
        if (offersReady) return false;
        PlaceValue dest = destField != null ? destField.getValue() : null;
        return dest == null || dest.text == null || dest.text.trim().isEmpty();
    }

    private void wireAddressAutocompleteField(PlaceAutocompleteField field) {
        field.setOnSuggestionsShownListener(this::onAddressSuggestionsShown);
    }

    /**
     * Fecha dropdowns dos endereços quando outro campo (inclusive "+ Parada")
     * mostra sua lista de sugestões.
     */
    private void onAddressSuggestionsShown(PlaceAutocompleteField active) {
        hideAddressAutocompleteSuggestionsExcept(active);
    }

    /**
     * A null argument closes every dropdown, including all stop dropdowns.
     */
    private void hideAddressAutocompleteSuggestionsExcept(PlaceAutocompleteField active) {
        if (active != originField && originField != null) originField.hideSuggestions();
        if (active != destField && destField != null) destField.hideSuggestions();
        if (stopsUi != null) stopsUi.hideAllSuggestionsExcept(active);
    }

    private void hideAddressAutocompleteSuggestions() {
        hideAddressAutocompleteSuggestionsExcept(null);
    }

    /**
     * Histórico e ofertas compartilham a mesma área — não renderiza os
     * dois ao mesmo tempo quando há ofertas para escolher.
     */
    private void syncRecentPlacesVisibility() {
        // An empty stop row hides offers, even when offersReady is still true from the last
        // preview.
        boolean stopEditing = stopsUi != null && stopsUi.hasEmptyStopRows();
        boolean showOffers = offersReady && !stopEditing;
        boolean showHistory = shouldShowRecentPlaces();
        // Showing history closes all dropdowns, since both use the same sheet area.
        if (showHistory) {
            hideAddressAutocompleteSuggestions();
        }
        if (destHistorySection != null) {
            destHistorySection.setVisibility(showHistory ? View.VISIBLE : View.GONE);
        }
        if (destOffersSection != null) {
            destOffersSection.setVisibility(showOffers ? View.VISIBLE : View.GONE);
        }
        if (showHistory && destScrollBody != null) {
            View dragTarget = destDragZone != null ? destDragZone : destGripHost;
            // The sheet expands to its maximum for history when a stop row is empty, when there is
            // no stops editor, or when a stop row has focus. Otherwise the current height is kept.
            if (dragTarget != null && destSheet != null && destSheetExpandable != null
                    && (stopEditing || stopsUi == null || stopsUi.getFocusedStopIndex() >= 0)) {
                int minH = PassengerDestSheetDragHelper.minSheetHeight(dragTarget);
                int maxH = PassengerDestSheetDragHelper.maxSheetHeight(
                        destSheet, dragTarget, layoutFooterRef());
                lastScrollHeightPx = maxH;
                applyDestSheetHeight(dragTarget, maxH, minH, maxH);
            } else {
                reapplyDestSheetLayout();
            }
            if (recentPlacesUi != null) {
                // History is reloaded each time it is shown, so favorites and entries changed
                // elsewhere appear.
                loadRecentPlaces(false);
            }
        }
    }

    private void scheduleDebouncedPreview() {
        PlaceValue origin = originField.getValue();
        PlaceValue dest = destField.getValue();
        // Nothing is scheduled until both texts are present. Coordinates are resolved later in
        // runAutoPreviewNow.
        if (origin.text.isEmpty() || dest.text.isEmpty()) return;
        if (pendingPreviewRunnable != null && destPanel != null) {
            destPanel.removeCallbacks(pendingPreviewRunnable);
        }
        // The runnable clears its own field before running, so cancelDebouncedPreview does not
        // later remove an entry that has already run.
        pendingPreviewRunnable = () -> {
            pendingPreviewRunnable = null;
            runAutoPreviewNow();
        };
        if (destPanel != null) {
            destPanel.postDelayed(pendingPreviewRunnable, PREVIEW_DEBOUNCE_MS);
        } else {
            runAutoPreviewNow();
        }
    }

    private void cancelDebouncedPreview() {
        if (pendingPreviewRunnable != null && destPanel != null) {
            destPanel.removeCallbacks(pendingPreviewRunnable);
            pendingPreviewRunnable = null;
        }
    }

    /**
     * Reaplica a altura do bottom sheet após mudanças de layout (labels de
     * destino, paradas, preview), mantendo a última altura conhecida.
     */
    private void reapplyDestSheetLayout() {
        // Posted on the address block so it runs after the pending layout pass. The height comes
        // first from the last known value, then the measured sheet, then the default opening
        // height, passed with the current min and max.
        if (destSheet == null || destScrollBody == null || destAddressBlock == null) return;
        View dragTarget = destDragZone != null ? destDragZone : destGripHost;
        if (dragTarget == null) return;
        destAddressBlock.post(() -> {
            int cur = lastScrollHeightPx > 0 ? lastScrollHeightPx
                    : PassengerDestSheetDragHelper.sheetHeightPx(destSheet);
            if (cur <= 0) {
                cur = PassengerDestSheetDragHelper.defaultOpenHeight(
                        destSheet, dragTarget, layoutFooterRef());
            }
            int minH = PassengerDestSheetDragHelper.minSheetHeight(dragTarget);
            int maxH = PassengerDestSheetDragHelper.maxSheetHeight(destSheet, dragTarget, layoutFooterRef());
            applyDestSheetHeight(dragTarget, cur, minH, maxH);
        });
    }

    private void applyDestSheetHeight(View dragTarget, int heightPx, int minH, int maxH) {
        // Does nothing until all sheet views are present, so it can be called from any path
        // without checks.
        if (destSheet == null || destSheetExpandable == null || destScrollBody == null
                || destAddressBlock == null || dragTarget == null) {
            return;
        }
        PassengerDestSheetDragHelper.applySheetHeight(
                destSheet, destSheetExpandable, destAddressBlock, destScrollBody, dragTarget,
                null, heightPx, minH, maxH);
    }

    /**
     * Always writes the same destination label; with stops or without, the label does not change
     * here.
     */
    private void syncDestinationLabels() {
        if (rideDestinationLabel != null) {
            rideDestinationLabel.setText(R.string.ride_destination_label);
        }
    }

    private boolean hasAddressesForPreview() {
        PlaceValue origin = originField != null ? originField.getValue() : null;
        PlaceValue dest = destField != null ? destField.getValue() : null;
        if (origin == null || dest == null || origin.text.isEmpty() || dest.text.isEmpty()) {
            return false;
        }
        // Preview needs both texts and no empty stop row. Coordinates are not required, since the
        // preview paths geocode missing ones.
        return stopsUi == null || !stopsUi.hasEmptyStopRows();
    }

    /** O footer só entra no cálculo de altura quando está visível. */
    private View layoutFooterRef() {
        return destSheetFooter != null && destSheetFooter.getVisibility() == View.VISIBLE
                ? destSheetFooter : null;
    }

    /**
     * With ready offers and offer rows, the footer is hidden and the picker's own call button
     * (onCallDriverClick) is used. Otherwise the footer shows the search button, enabled at full
     * opacity only when hasAddressesForPreview holds, and at 0.45 opacity when disabled.
     */
    private void updatePrimaryCallButton() {
        if (btnCallPrimary == null || destSheetFooter == null) return;
        if (offersReady && offerPicker != null && offerPicker.hasOfferRows()) {
            destSheetFooter.setVisibility(View.GONE);
            reapplyDestSheetLayout();
            return;
        }
        destSheetFooter.setVisibility(View.VISIBLE);
        btnCallPrimary.setVisibility(View.VISIBLE);
        boolean canSearch = hasAddressesForPreview();
        btnCallPrimary.setText(R.string.ride_search_driver);
        btnCallPrimary.setEnabled(canSearch);
        btnCallPrimary.setAlpha(canSearch ? 1f : 0.45f);
    }

    private void onPrimaryDestAction() {
        // offersReady can be true without offer rows in the freight flow or for "guincho". The
        // footer then stays visible, and this button creates the ride.
        if (offersReady) {
            createRide();
        } else {
            previewRide();
        }
    }

    private void closeDestSheet() {
        // Raising the generation makes any preview still in flight drop its result when it
        // returns. The field texts are kept; resetHomeState clears them.
        cancelDebouncedPreview();
        previewGeneration++;
        if (destPanel != null) destPanel.setVisibility(View.GONE);
        offersReady = false;
        activeRideId = 0;
        lastScrollHeightPx = -1;
        if (stopsUi != null) {
            stopsUi.clear();
            stopsUi.setPreviewReady(false);
        }
        serviceChooserOverlay.setVisibility(View.VISIBLE);
    }

    /** Volta ao estado limpo da Home. */
    private void resetHomeState() {
        // Stops the poll chain, restores the default service, clears both address fields and the
        // offers, and finally closes the sheet, which also invalidates in-flight previews and
        // shows the service chooser again.
        receiptHandler.removeCallbacksAndMessages(null);
        distanceKm = null;
        durationMin = null;
        freightFlow = false;
        rideCategory = "carro";
        rideType = "normal";
        if (freightChooserOverlay != null) {
            freightChooserOverlay.setVisibility(View.GONE);
        }
        // Limpa campos de origem/destino e prévia de preço
        if (originField != null) {
            originField.hideSuggestions();
            if (destSheet != null) {
                EditText origin = destSheet.findViewById(R.id.rideOrigin);
                if (origin != null) origin.setText("");
            }
        }
        if (destField != null) {
            destField.hideSuggestions();
            if (destSheet != null) {
                EditText destInput = destSheet.findViewById(R.id.rideDestination);
                if (destInput != null) destInput.setText("");
            }
        }
        if (offerPicker != null) {
            offerPicker.clear();
        }
        closeDestSheet();
    }

    /**
     * Cancels any pending retry from an earlier run and starts a new run with the attempt counter
     * at 0.
     */
    private void autoLocatePickup(boolean showToastOnFailure) {
        if (pendingPickupRetry != null) {
            destPanel.removeCallbacks(pendingPickupRetry);
            pendingPickupRetry = null;
        }
        pickupLocateAttempts = 0;
        attemptPickupLocate(showToastOnFailure);
    }

    /**
     * The spinner stays on through retries. Results are applied through runOnUiThread, so the
     * callback can come from any thread.
     */
    private void attemptPickupLocate(boolean showToastOnFailure) {
        setDestLoading(true);
        locationHelper.requestPickupLocation(new PassengerLocationHelper.Callback() {
            @Override public void onResult(String address, double lat, double lng) {
                runOnUiThread(() -> {
                    pickupLocateAttempts = 0;
                    setDestLoading(false);
                    // A located pickup fills the origin, replaces the loading hint, biases
                    // suggestions, centres the map and schedules a preview when a destination
                    // exists.
                    originField.setPlace(address, lat, lng);
                    EditText originInput = destSheet.findViewById(R.id.rideOrigin);
                    if (originInput != null) {
                        originInput.setHint(getString(R.string.ride_origin_hint));
                    }
                    destField.setLocationBias(lat, lng);
                    if (stopsUi != null) stopsUi.setLocationBias(lat, lng);
                    moveMap(lat, lng, true);
                    maybeSchedulePreview();
                });
            }
            @Override public void onError(String message) {
                runOnUiThread(() -> {
                    pickupLocateAttempts++;
                    // Attempts 1 and 2 fail into a retry 1.5 s later. The third failure hides the
                    // spinner and asks for manual entry. Retries always pass false for the error
                    // toast.
                    if (pickupLocateAttempts < MAX_PICKUP_LOCATE_ATTEMPTS) {
                        pendingPickupRetry = () -> attemptPickupLocate(false);
                        if (destPanel != null) {
                            destPanel.postDelayed(pendingPickupRetry, PICKUP_LOCATE_RETRY_MS);
                        } else {
                            attemptPickupLocate(false);
                        }
                        return;
                    }
                    setDestLoading(false);
                    promptManualPickup(message, showToastOnFailure);
                });
            }
        });
    }

    /**
     * Focuses the origin field with the normal hint and shows the manual-entry prompt. The
     * server's error message is added only when the caller asked for it and it is not blank.
     */
    private void promptManualPickup(String errorMessage, boolean showToastOnFailure) {
        EditText originInput = destSheet.findViewById(R.id.rideOrigin);
        if (originInput != null) {
            originInput.setHint(getString(R.string.ride_origin_hint));
            originInput.requestFocus();
        }
        toast(getString(R.string.ride_origin_manual_prompt));
        if (showToastOnFailure && errorMessage != null && !errorMessage.trim().isEmpty()) {
            toast(errorMessage);
        }
    }

    /**
     * Every automatic preview goes through the 450 ms debounce.
     */
    private void runAutoPreview() {
        scheduleDebouncedPreview();
    }

    /**
     * Schedules a preview only when both fields exist and have text, which makes it usable from
     * the location and selection callbacks.
     */
    private void maybeSchedulePreview() {
        PlaceValue origin = originField != null ? originField.getValue() : null;
        PlaceValue dest = destField != null ? destField.getValue() : null;
        if (origin == null || dest == null || origin.text.isEmpty() || dest.text.isEmpty()) return;
        runAutoPreview();
    }

    /**
     * The debounce target. Both texts must be present with no empty stop row; a missing origin
     * position is geocoded first, then a missing destination position, and only with both does the
     * preview start.
     */
    private void runAutoPreviewNow() {
        PlaceValue origin = originField.getValue();
        PlaceValue dest = destField.getValue();
        if (origin.text.isEmpty() || dest.text.isEmpty()) return;
        if (stopsUi != null && stopsUi.hasEmptyStopRows()) return;

        if (!origin.hasCoords()) {
            geocodeOriginThenPreview(origin.text);
            return;
        }
        if (!dest.hasCoords()) {
            resolveDestinationAndPreview(dest.text);
            return;
        }
        startPreviewRun(origin, dest);
    }

    /**
     * Needs at least 3 characters of origin and a destination text. It takes a new generation
     * before the request, so a later preview makes this one stop.
     */
    private void geocodeOriginThenPreview(String address) {
        if (address == null || address.trim().length() < 3) return;
        PlaceValue dest = destField.getValue();
        if (dest.text.isEmpty()) return;
        long gen = ++previewGeneration;
        setDestLoading(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().appForwardGeocode(address.trim());
            // Starts from the field value and is replaced by the geocoded place only when the
            // server gives a position other than (0, 0).
            PlaceValue origin = originField.getValue();
            if (r.ok) {
                double lat = r.json.optDouble("lat", 0);
                double lng = r.json.optDouble("lng", 0);
                String label = r.json.optString("address", r.json.optString("formatted_address", address));
                if (lat != 0 || lng != 0) {
                    origin = new PlaceValue();
                    origin.text = label;
                    origin.lat = lat;
                    origin.lng = lng;
                    final PlaceValue o = origin;
                    runOnUiThread(() -> {
                        originField.setPlaceFromExternal(o.text, o.lat, o.lng);
                        destField.setLocationBias(o.lat, o.lng);
                        if (stopsUi != null) stopsUi.setLocationBias(o.lat, o.lng);
                        moveMap(o.lat, o.lng, true);
                    });
                }
            }
            // When a newer preview or a sheet close came in during the request, only the spinner
            // is cleared.
            if (gen != previewGeneration) {
                runOnUiThread(() -> setDestLoading(false));
                return;
            }
            PlaceValue currentDest = destField.getValue();
            if (!currentDest.hasCoords()) {
                // When the destination also lacks coordinates, this hands off to its own resolver,
                // on the UI thread. That resolver takes a newer generation, so this one retires.
                runOnUiThread(() -> {
                    if (!executor.isShutdown()) resolveDestinationAndPreview(currentDest.text);
                });
                return;
            }
            // The preview re-reads the fields, so it runs after the UI thread has applied the origin.
            final PlaceValue o = origin;
            runOnUiThread(() -> {
                // The executor is checked because onDestroy may have shut it down while this was
                // waiting on the UI thread.
                if (!executor.isShutdown()) executor.execute(() -> previewRideInternal(o, currentDest, gen));
            });
        });
    }

    /**
     * Resolves a destination of at least 5 characters, when an origin text exists, then previews
     * with the origin read at call time. A failed or (0, 0) answer still previews with the
     * unresolved destination, and resolveMetrics then returns false.
     */
    private void resolveDestinationAndPreview(String address) {
        if (address == null || address.trim().length() < 5) return;
        PlaceValue origin = originField.getValue();
        if (origin.text.isEmpty()) return;
        long gen = ++previewGeneration;
        setDestLoading(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().appForwardGeocode(address.trim());
            PlaceValue dest = destField.getValue();
            if (r.ok) {
                double lat = r.json.optDouble("lat", 0);
                double lng = r.json.optDouble("lng", 0);
                String label = r.json.optString("address", r.json.optString("formatted_address", address));
                if (lat != 0 || lng != 0) {
                    dest = new PlaceValue();
                    dest.text = label;
                    dest.lat = lat;
                    dest.lng = lng;
                    final PlaceValue d = dest;
                    runOnUiThread(() -> {
                        destField.setPlaceFromExternal(d.text, d.lat, d.lng);
                        moveMap(d.lat, d.lng, false);
                    });
                }
            }
            if (gen == previewGeneration) {
                // As above: the geocoded destination reaches the field before the preview reads it.
                final PlaceValue d = dest;
                runOnUiThread(() -> {
                    if (!executor.isShutdown()) executor.execute(() -> previewRideInternal(origin, d, gen));
                });
            } else {
                // A newer generation took over, so only the spinner is cleared.
                runOnUiThread(() -> setDestLoading(false));
            }
        });
    }

    /**
     * Manual preview from the buttons. It cancels any debounced preview, explains missing
     * addresses or a missing receiver with a toast, and resolves missing coordinates before
     * starting.
     */
    private void previewRide() {
        cancelDebouncedPreview();
        PlaceValue origin = originField.getValue();
        PlaceValue dest = destField.getValue();
        if (origin.text.isEmpty() || dest.text.isEmpty()) {
            toast(getString(R.string.ride_fill_addresses));
            return;
        }
        if (stopsUi != null && stopsUi.hasEmptyStopRows()) {
            toast(getString(R.string.ride_fill_addresses));
            return;
        }
        if (!validateDeliveryReceiver()) {
            return;
        }
        if (!origin.hasCoords()) {
            geocodeOriginThenPreview(origin.text);
            return;
        }
        if (!dest.hasCoords()) {
            resolveDestinationAndPreview(dest.text);
            return;
        }
        startPreviewRun(origin, dest);
    }

    private void startPreviewRun(PlaceValue origin, PlaceValue dest) {
        // Each run takes a new generation, so any earlier run still in flight drops its result.
        long gen = ++previewGeneration;
        setDestLoading(true);
        executor.execute(() -> previewRideInternal(origin, dest, gen));
    }

    /**
     * Runs on the executor. The parameters only gate the first empty check: the preview itself
     * re-reads the live field values, so a place set on the UI thread after the request was queued
     * is the one priced.
     */
    private void previewRideInternal(PlaceValue origin, PlaceValue dest, long gen) {
        if (origin.text.isEmpty() || dest.text.isEmpty()) {
            runOnUiThread(() -> setDestLoading(false));
            return;
        }
        Runnable runPreview = () -> {
        // The generation is checked before the route call, after it, and again on the UI thread,
        // so a superseded run does no binding and shows no toast.
        if (gen != previewGeneration) return;
        PlaceValue liveOrigin = originField.getValue();
        PlaceValue liveDest = destField.getValue();
        if (liveOrigin.text.isEmpty() || liveDest.text.isEmpty()) {
            runOnUiThread(() -> setDestLoading(false));
            return;
        }
        // Without route metrics, with missing coordinates or a distance of 0.05 km or less, no
        // price is requested and a route-failure toast is shown.
        if (!resolveMetrics(liveOrigin, liveDest)) {
            runOnUiThread(() -> {
                if (gen != previewGeneration) return;
                setDestLoading(false);
                toast(getString(R.string.ride_route_calc_failed));
            });
            return;
        }
        if (gen != previewGeneration) return;
        Map<String, String> fields = buildRideFields(liveOrigin, liveDest, false);
        // The picker's active type replaces the rideType put by buildRideFields.
        fields.put("type", offerPicker != null ? offerPicker.getActiveType() : rideType);
        MotoraApiClient.ApiResult result = api().passengerPreviewRide(fields);
        runOnUiThread(() -> {
            if (gen != previewGeneration) return;
            setDestLoading(false);
            if (result.ok && offerPicker != null) {
                offerPicker.bindPreview(result.json, rideCategory);
                // Offers count as ready when the picker selected a row, or always for the freight
                // flow or "guincho".
                offersReady = offerPicker.getSelected() != null || freightFlow || "guincho".equals(rideCategory);
                // Clearing the stored height lets the sync that follows expand the sheet to its
                // maximum for the offers.
                lastScrollHeightPx = -1;
                scheduleSyncDestSheetUi();
                updatePrimaryCallButton();
                if (destScrollBody != null && offersReady) {
                    // Scrolls to the bottom of the sheet once it has been laid out, so the offers
                    // come into view.
                    destScrollBody.post(() -> destScrollBody.fullScroll(View.FOCUS_DOWN));
                }
                if (destSheetFooter != null) {
                    destSheetFooter.post(this::reapplyDestSheetLayout);
                }
            } else if (!result.ok) {
                String msg = result.error;
                if (msg == null || msg.isEmpty()) {
                    // With no server message, the HTTP code is added when known, for example the
                    // generic error followed by " (502)".
                    msg = result.httpCode > 0
                            ? getString(R.string.error_generic) + " (" + result.httpCode + ")"
                            : getString(R.string.error_generic);
                }
                toast(msg);
            }
        });
        };
        // With stop rows, the stops editor geocodes missing stops before it runs the preview;
        // otherwise the preview runs at once on the current executor thread.
        if (stopsUi != null && stopsUi.getStopCount() > 0) {
            stopsUi.geocodeMissingStops(api(), executor, new Handler(Looper.getMainLooper()), runPreview);
        } else {
            runPreview.run();
        }
    }

    /**
     * Validates addresses, stops and the freight receiver. Outside freight and "guincho", a
     * selected offer is required; without one, a toast is shown and a preview scheduled. The
     * request then runs in the background with the chosen offer's category, tier and price.
     */
    private void createRide() {
        PlaceValue origin = originField.getValue();
        PlaceValue dest = destField.getValue();
        if (origin.text.isEmpty() || dest.text.isEmpty()) {
            toast(getString(R.string.ride_fill_addresses));
            return;
        }
        if (stopsUi != null && stopsUi.hasEmptyStopRows()) {
            toast(getString(R.string.ride_fill_addresses));
            return;
        }
        if (!validateDeliveryReceiver()) {
            return;
        }
        PassengerOfferPickerUi.OfferRow picked = offerPicker != null ? offerPicker.getSelected() : null;
        if (picked == null && !freightFlow && !"guincho".equals(rideCategory)) {
            toast(getString(R.string.ride_select_offer_first));
            runAutoPreview();
            return;
        }
        setDestLoading(true);
        final String destText = dest.text;
        Runnable createTask = () -> {
        // The boolean is ignored: the ride is created even when metrics fail, only without
        // distance and duration fields.
        resolveMetrics(origin, dest);
        Map<String, String> fields = buildRideFields(origin, dest, true);
        if (picked != null) {
            fields.put("category", picked.vehicleCategory);
            fields.put("passenger_offer_tier", String.valueOf(picked.tier));
            // Formatted with Locale.US so the decimal separator is always a dot. For example, 23.5
            // becomes "23.50" whatever the device locale.
            fields.put("passenger_commit_price", String.format(Locale.US, "%.2f", picked.displayPrice));
        }
        // As in the preview, the picker's active type wins over rideType.
        fields.put("type", offerPicker != null ? offerPicker.getActiveType() : rideType);
        MotoraApiClient.ApiResult result = api().passengerCreateRide(fields);
        // Salva o destino no histórico do passageiro; o resultado é ignorado
        // e não bloqueia o fluxo.
        if (result.ok && destText != null && !destText.isEmpty()) {
            // Coordinates come from the live destination field, while the text is the one captured
            // before the task was queued.
            PlaceValue destVal = destField != null ? destField.getValue() : null;
            Double dlat = destVal != null ? destVal.lat : null;
            Double dlng = destVal != null ? destVal.lng : null;
            api().passengerRecentAdd(destText, null, false, dlat, dlng);
        }
        runOnUiThread(() -> {
            setDestLoading(false);
            // Success opens the active-ride screen. An error_code of "pending_fees" opens the
            // financial screen. Any other failure shows the server error or the generic message.
            if (result.ok) {
                Intent i = new Intent(this, PassengerActiveRideActivity.class);
                startActivity(i);
            } else if ("pending_fees".equals(result.json.optString("error_code"))) {
                startActivity(new Intent(this, PassengerFinancialActivity.class));
            } else {
                toast(result.error != null ? result.error : getString(R.string.error_generic));
            }
        });
        };
        // Same rule as the preview: with stop rows, missing stops are geocoded first and the stops
        // editor runs the task. Otherwise the task is queued directly.
        if (stopsUi != null && stopsUi.getStopCount() > 0) {
            stopsUi.geocodeMissingStops(api(), executor, new Handler(Looper.getMainLooper()), createTask);
        } else {
            executor.execute(createTask);
        }
    }

    private boolean resolveMetrics(PlaceValue origin, PlaceValue dest) {
        // The metrics are cleared first, so a failure never leaves values from an earlier route in
        // the ride fields.
        distanceKm = null;
        durationMin = null;
        if (!origin.hasCoords() || !dest.hasCoords()) return false;
        String stopsJson = stopsUi != null ? stopsUi.stopsJsonPayload() : "";
        MotoraApiClient.ApiResult m = api().appRouteMetrics(
                origin.lat, origin.lng, dest.lat, dest.lng, origin.text, dest.text,
                stopsJson != null && stopsJson.length() > 2 ? stopsJson : null);
        if (m.ok) {
            double km = m.json.optDouble("distance_km", 0);
            double min = m.json.optDouble("duration_min", 0);
            // Routes of 0.05 km or less are rejected. For example, 0.04 km returns false. A
            // duration of 0 is stored as null and left out of the fields.
            if (km > 0.05) {
                distanceKm = km;
                durationMin = min > 0 ? min : null;
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the form fields shared by preview and creation. Coordinates and metrics are added
     * only when present, receiver data only for freight, and the stops payload only when at least
     * one stop is filled. confirm = true adds "confirm" = "1".
     */
    private Map<String, String> buildRideFields(PlaceValue origin, PlaceValue dest, boolean confirm) {
        Map<String, String> f = new HashMap<>();
        f.put("category", rideCategory);
        f.put("type", rideType);
        f.put("origin", origin.text);
        f.put("destination", dest.text);
        // Pagamento sempre enviado como 'dinheiro'.
        f.put("payment_method", "dinheiro");
        if (origin.lat != null) f.put("origin_lat", String.valueOf(origin.lat));
        if (origin.lng != null) f.put("origin_lng", String.valueOf(origin.lng));
        if (dest.lat != null) f.put("destination_lat", String.valueOf(dest.lat));
        if (dest.lng != null) f.put("destination_lng", String.valueOf(dest.lng));
        if (distanceKm != null) f.put("distance_km", String.valueOf(distanceKm));
        if (durationMin != null) f.put("duration_min", String.valueOf(durationMin));
        if (freightFlow) {
            // Freight requests add match_mode "nearest".
            f.put("match_mode", "nearest");
        }
        // Dados de quem recebe — só enviados no fluxo de frete/entregas
        if (freightFlow) {
            EditText rName = destSheet.findViewById(R.id.deliveryReceiverName);
            EditText rWa = destSheet.findViewById(R.id.deliveryReceiverWhatsapp);
            String name = rName != null && rName.getText() != null ? rName.getText().toString().trim() : "";
            // Only digits are kept from the WhatsApp field. For example, "+1 (23) 4-5" becomes
            // "12345". A blank value is still sent, as an empty string.
            String wa = rWa != null && rWa.getText() != null ? rWa.getText().toString().replaceAll("\\D", "") : "";
            f.put("delivery_receiver_name", name);
            f.put("delivery_receiver_whatsapp", wa);
        }
        if (stopsUi != null) {
            List<PlaceValue> filled = stopsUi.filledStops();
            if (!filled.isEmpty()) {
                f.put("stops_json", stopsUi.stopsJsonPayload());
            }
        }
        if (confirm) f.put("confirm", "1");
        return f;
    }

    /** Frete exige nome de quem recebe. */
    private boolean validateDeliveryReceiver() {
        // Outside the freight flow there is nothing to check. In freight, a trimmed receiver name
        // is required; the WhatsApp number is not checked.
        if (!freightFlow) return true;
        EditText rName = destSheet.findViewById(R.id.deliveryReceiverName);
        String name = rName != null && rName.getText() != null ? rName.getText().toString().trim() : "";
        if (name.isEmpty()) {
            toast(getString(R.string.delivery_receiver_required));
            return false;
        }
        return true;
    }

    private void setDestLoading(boolean loading) {
        // All flows share one spinner, so the last call decides whether it is visible.
        destProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void moveMap(double lat, double lng, boolean isOrigin) {
        if (googleMap == null) return;
        LatLng pos = new LatLng(lat, lng);
        // Zooms to 16 on the point and adds a marker titled "Embarque" for the origin or "Destino"
        // otherwise. Earlier markers are left on the map.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 16f));
        googleMap.addMarker(new MarkerOptions().position(pos).title(isOrigin ? "Embarque" : "Destino"));
    }

    @Override public void onMapReady(GoogleMap map) {
        googleMap = map;
        map.getUiSettings().setZoomControlsEnabled(true);
        // Starting view at zoom 13, used until the first moveMap call.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-25.5163, -54.5854), 13f));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the permission result to the location helper, which requested the permission.
        locationHelper.onPermissionResult(requestCode, grantResults);
    }

    /**
     * Unlike redirectIfActiveRide, this path also opens the active-ride screen for a ride still
     * searching for a driver, unless a rating or receipt takes precedence; a finished ride stays.
     */
    private void checkActiveRide() {
        // Runs once from onCreate. With the redirect flag set, handleRidePayload may also open the
        // active-ride screen.
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().passengerCurrentRide();
            runOnUiThread(() -> handleRidePayload(r, true));
        });
    }

    private void startReceiptPoll() {
        // Resets the count and clears anything already posted, so only one poll chain runs at a
        // time.
        receiptPollCount = 0;
        receiptHandler.removeCallbacksAndMessages(null);
        pollReceiptOnce();
    }

    private void pollReceiptOnce() {
        // Consulta a corrida atual enquanto houver comprovante ou avaliação pendente.
        if (!session().isPendingReceiptPoll() && !session().isPendingRatingPoll()) return;
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().passengerCurrentRide();
            runOnUiThread(() -> {
                // A rating or receipt was shown, so the chain ends here without reposting.
                if (handleRidePayload(r, false)) return;
                receiptPollCount++;
                // Reposts every 1.5 s while a flag is set and fewer than 24 polls were made. After
                // that, both flags are cleared, so the next onResume does not restart the chain.
                if (receiptPollCount < MAX_RECEIPT_POLLS
                        && (session().isPendingReceiptPoll()
                        || session().isPendingRatingPoll())) {
                    receiptHandler.postDelayed(this::pollReceiptOnce, RECEIPT_POLL_MS);
                    return;
                }
                session().setPendingReceiptPoll(false);
                session().setPendingRatingPoll(false);
            });
        });
    }

    /** @return true se abriu tela modal (rating ou receipt) e polling deve parar */
    private boolean handleRidePayload(MotoraApiClient.ApiResult r, boolean withActiveRedirect) {
        // A failed request reports false, which lets the poll chain try again.
        if (!r.ok) return false;
        JSONObject pendingRating = r.json.optJSONObject("pending_rating");
        String notice = readNoticeSafe(r.json);
        // A rating takes priority. A notice from the same answer is handed to the receipt notifier
        // and the receipt flag is set, so the next resume starts polling again.
        if (maybeLaunchRating(pendingRating)) {
            if (!notice.isEmpty()) {
                PassengerReceiptNotifier.deferNotice(this, notice);
                session().setPendingReceiptPoll(true);
            }
            return true;
        }
        if (!notice.isEmpty()) {
            // Showing the receipt ends the poll chain and clears the receipt flag. Closing the
            // dialog resets the home screen.
            session().setPendingReceiptPoll(false);
            receiptHandler.removeCallbacksAndMessages(null);
            // Ao fechar o comprovante, a Home volta ao estado limpo
            PassengerReceiptNotifier.showDialog(this, notice, this::resetHomeState);
            return true;
        }
        // Only checkActiveRide passes true. A finished ride records its id but stays on the home
        // screen.
        if (withActiveRedirect && r.json.optJSONObject("ride") != null) {
            JSONObject ride = r.json.optJSONObject("ride");
            if (ride != null) activeRideId = ride.optInt("id", 0);
            String st = JsonUtil.str(ride, "status");
            if (isFinishedRide(st)) return false;
            startActivity(new Intent(this, PassengerActiveRideActivity.class));
        }
        return false;
    }

    /** Completed, or cancelled by anyone (CANCELADA_PASSAGEIRO, _MOTORISTA, _SISTEMA). */
    private static boolean isFinishedRide(String status) {
        // Compares the exact status for completion and uses a prefix check for cancellation.
        return "CONCLUIDA".equals(status) || status.startsWith("CANCELADA");
    }

    private boolean maybeLaunchRating(JSONObject pendingRating) {
        // A rating whose ride id is not positive, or matches the last ride id prompted, is
        // skipped, so the same ride does not open the rating screen twice.
        if (!PassengerRatingLauncher.isValid(pendingRating)) return false;
        int rideId = pendingRating.optInt("ride_id", 0);
        if (rideId <= 0 || rideId == session().getLastRatingPromptRideId()) return false;
        // The rating flag is cleared before launching, so polling does not start again for this
        // rating.
        session().setPendingRatingPoll(false);
        // Reset da Home antes de abrir a avaliação
        resetHomeState();
        startActivity(PassengerRatingLauncher.buildIntent(this, pendingRating));
        return true;
    }

    private static String readNoticeSafe(JSONObject json) {
        // JSON null, the literal text "null" in any case, and blank text all count as no notice.
        // For example, " null " trims to "null" and becomes "".
        if (json == null || json.isNull("notice")) return "";
        String notice = json.optString("notice", "").trim();
        return "null".equalsIgnoreCase(notice) || notice.isEmpty() ? "" : notice;
    }

    @Override protected void onDestroy() {
        // Removes the pending pickup retry and the poll chain before shutting the executor.
        // Lambdas that are still posted check isShutdown before queueing more work.
        if (pendingPickupRetry != null && destPanel != null) {
            destPanel.removeCallbacks(pendingPickupRetry);
        }
        receiptHandler.removeCallbacksAndMessages(null);
        // shutdownNow also tries to interrupt the task that is running. After this, calls to
        // execute from UI code are rejected, which is why the posted lambdas check isShutdown
        // first.
        executor.shutdownNow();
        if (originField != null) originField.destroy();
        if (destField != null) destField.destroy();
        if (stopsUi != null) stopsUi.destroy();
        super.onDestroy();
    }

    @Override protected boolean handleMenuItem(int itemId) {
        // The home item closes the drawer and the destination sheet, going back to the service
        // chooser. Other ids are passed to the shared passenger menu navigation.
        if (itemId == R.id.nav_home) {
            drawerLayout.closeDrawer(GravityCompat.START);
            closeDestSheet();
            return true;
        }
        if (PassengerMenuNavigation.handle(this, itemId, drawerLayout, getClass())) return true;
        return false;
    }
}
