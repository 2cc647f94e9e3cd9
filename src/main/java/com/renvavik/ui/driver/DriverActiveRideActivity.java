/*
 * Runs the driver's screen for one ride that is in progress, from heading to the pickup through
 * payment, including the pickup and dropoff steps of deliveries. load fetches the ride on a single
 * background thread and hands it to render on the main thread, and render picks the single action
 * the status calls for through renderStep. Each action goes through runStep, which marks the
 * screen busy, sends one request and then calls load again. While busy is set, polled data is not
 * rendered. An empty ride, a confirmed payment or a cancellation all end in rideEnded, which
 * cleans up and returns to the driver home.
 */
package com.renvavik.ui.driver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.ui.widget.DriverLtrSliderView;
import com.renvavik.util.DriverNavigation;
import com.renvavik.util.ExternalAppHelper;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraUi;
import com.renvavik.util.ProfileAvatarHelper;
import com.renvavik.util.RideChatIncomingAlert;
import com.renvavik.util.RideEndCleanup;
import com.renvavik.util.RoleGuard;
import com.renvavik.util.ScreenWakeHelper;
import com.renvavik.util.WhatsappUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Corrida ativa do motorista: mostra passageiro, trajeto, paradas, valor e status, e oferece a
 * próxima etapa (chegada, embarque, início, paradas, conclusão, pagamento; coleta e entrega com
 * código e fotos nas entregas). The ride is reloaded every POLL_MS while the screen is in front;
 * when the server no longer returns it, the ride is over and the driver goes back home.
 */
public class DriverActiveRideActivity extends AppCompatActivity {

    /**
     * Delay before the next reload. It is posted again after each response rather than at a fixed
     * rate, so slow responses do not pile up polls.
     */
    private static final long POLL_MS = 4000L;
    /**
     * Base request code for the photo picker. Slot i uses REQ_PHOTO + i, so 4401 maps back to slot
     * 1 in onActivityResult.
     */
    private static final int REQ_PHOTO = 4400;
    /** Motivos de cancelamento: código enviado ao servidor e texto exibido. */
    private static final String[][] CANCEL_REASONS = {
            {"passageiro_nao_compareceu", "Passageiro não compareceu"},
            {"passageiro_pediu", "Passageiro pediu o cancelamento"},
            {"endereco_incorreto", "Endereço incorreto"},
            {"problema_veiculo", "Problema no veículo"},
            {"outro", "Outro motivo"},
    };

    /**
     * One worker thread, so polls, steps, payment and cancel requests run one after another in the
     * order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks can cancel whichever poll is pending.
     */
    private final Runnable pollRunnable = this::load;
    private MotoraApiClient api;
    /**
     * Starts from the intent extra and is replaced by onNewIntent or by the id the server returns
     * in render.
     */
    private int rideId;
    /**
     * The last rendered ride, or null before the first successful load. navigate and the WhatsApp
     * button read it at click time.
     */
    private JSONObject ride;
    /**
     * Decides whether a load response schedules the next poll.
     */
    private boolean resumed;
    /**
     * Set while a step, payment or cancel request is in flight. It blocks a second runStep, skips
     * rendering of polled data and disables the slider.
     */
    private boolean busy;
    /** Passenger messages already seen; -1 until the first load, which only sets the baseline. */
    private int chatSeen = -1;
    /**
     * The chosen payment code, where empty means none chosen. renderStep only preselects the
     * server's method while this is empty, so the driver's own choice survives polls.
     */
    private String payment = "";
    /**
     * The delivery step shown last ("pickup", "dropoff" or empty). A change clears the code and
     * photos, and the value is also part of the photo file name.
     */
    private String deliveryKind = "";
    /**
     * Three photo slots, where null marks an empty slot.
     */
    private final File[] photos = new File[3];

    private TextView statusBanner;
    private View rideProgress;
    private DriverLtrSliderView slider;
    /**
     * The request the slider sends when it is completed. showSlider sets it, and it receives the
     * ride id.
     */
    private IntFunction<MotoraApiClient.ApiResult> sliderStep;
    private View destPickPanel;
    private LinearLayout destPickButtons;
    private View deliveryPanel;
    private View settlementPanel;
    private View chatBadge;
    private View btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the guard refuses, setup stops here and api stays null, so the load called from
        // onResume returns at once.
        if (!RoleGuard.ensureAccess(this, RoleGuard.Area.DRIVER)) return;
        setContentView(R.layout.activity_driver_active_ride);
        api = ((MotoraApp) getApplication()).getApiClient();
        rideId = getIntent().getIntExtra("ride_id", 0);
        statusBanner = findViewById(R.id.statusBanner);
        rideProgress = findViewById(R.id.rideProgress);
        slider = findViewById(R.id.tripLtrSlider);
        // The slider runs whichever step was shown last and does nothing before the first render.
        slider.setListener(() -> {
            if (sliderStep != null) runStep(sliderStep);
        });
        destPickPanel = findViewById(R.id.destPickPanel);
        destPickButtons = findViewById(R.id.destPickButtons);
        deliveryPanel = findViewById(R.id.deliveryActionPanel);
        settlementPanel = findViewById(R.id.settlementPanel);
        chatBadge = findViewById(R.id.chatUnreadBadge);
        btnCancel = findViewById(R.id.btnCancelRide);
        btnCancel.setOnClickListener(v -> askCancel());
        findViewById(R.id.btnChat).setOnClickListener(v -> {
            // The badge is hidden on open, and render shows it again only for messages beyond the
            // stored read count.
            chatBadge.setVisibility(View.GONE);
            startActivity(new Intent(this, DriverRideChatActivity.class).putExtra("ride_id", rideId));
        });
        findViewById(R.id.btnWhatsApp).setOnClickListener(v ->
                WhatsappUtil.openFromDriver(this, JsonUtil.str(ride, "passenger_phone")));
        findViewById(R.id.btnNavigate).setOnClickListener(v -> navigate());
        bindPayment(R.id.btnPayCash, "dinheiro");
        bindPayment(R.id.btnPayPix, "pix");
        bindPayment(R.id.btnPayCard, "cartao");
        bindPayment(R.id.btnPayCredit, "credito");
        findViewById(R.id.btnConfirmPayment).setOnClickListener(v -> confirmPayment());
        int[] photoButtons = {R.id.btnDeliveryPhoto1, R.id.btnDeliveryPhoto2, R.id.btnDeliveryPhoto3};
        // Each button opens a content picker whose request code carries its slot.
        for (int i = 0; i < 3; i++) {
            final int slot = i;
            findViewById(photoButtons[i]).setOnClickListener(v -> startActivityForResult(
                    new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PHOTO + slot));
        }
        findViewById(R.id.btnDeliveryConfirm).setOnClickListener(v -> confirmDelivery());
        findViewById(R.id.btnDeliveryNotifyArrived).setOnClickListener(v -> runStep(api::driverDeliveryNotifyArrived));
        findViewById(R.id.btnDeliveryResendCode).setOnClickListener(v -> runStep(api::driverDeliveryResendDropoffCode));
        // onResume calls load right after this, so two requests queue on the worker at start.
        load();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Reached again through DriverNavigation (SINGLE_TOP): a queued ride id replaces the shown one.
        int id = intent.getIntExtra("ride_id", 0);
        // An id of 0 or an absent extra keeps the ride already shown.
        if (id > 0) rideId = id;
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before load so that its response schedules the next poll.
        resumed = true;
        // While this screen is in front the home stops polling offers.
        DriverNavigation.setActiveRideVisible(true);
        ScreenWakeHelper.keepAwake(this);
        load();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Cancels the pending poll. A response that arrives later sees resumed false and does not
        // post a new one.
        handler.removeCallbacks(pollRunnable);
        DriverNavigation.setActiveRideVisible(false);
        ScreenWakeHelper.allowSleep(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(pollRunnable);
        // Interrupts a running request. execute then skips any new task because the executor is
        // shut down.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void load() {
        if (api == null || isFinishing()) return;
        execute(() -> {
            MotoraApiClient.ApiResult r = api.driverActiveRide(rideId);
            runOnUiThread(() -> {
                // load is called from several places (resume, new intent, after each step), so
                // removing first keeps at most one poll pending.
                handler.removeCallbacks(pollRunnable);
                if (resumed) handler.postDelayed(pollRunnable, POLL_MS);
                // A failed request keeps the screen as it is until the next poll.
                if (!r.ok || isFinishing()) return;
                JSONObject current = r.json.optJSONObject("ride");
                // A successful response without a ride means the ride is over.
                if (current == null) {
                    rideEnded(getString(R.string.driver_trip_finished));
                } else if (!busy) {
                    render(current);
                }
            });
        });
    }

    /** Pagamento confirmado, cancelamento ou corrida encerrada pelo outro lado: volta para a home. */
    private void rideEnded(String message) {
        MotoraUi.toast(this, message);
        // Cleanup runs before the home screen opens and this activity finishes.
        RideEndCleanup.onDriverRideEnded(this, rideId);
        DriverNavigation.openDriverHome(this);
        finish();
    }

    private void render(JSONObject r) {
        ride = r;
        // Keeps the local id when the response has no "id".
        rideId = r.optInt("id", rideId);
        String status = JsonUtil.str(r, "status");
        boolean delivery = "entregas".equals(JsonUtil.str(r, "type"));
        statusBanner.setText(banner(status, delivery, r));
        ProfileAvatarHelper.bind(findViewById(R.id.paxPhoto), findViewById(R.id.paxInitials),
                JsonUtil.str(r, "passenger_photo_path"), JsonUtil.str(r, "passenger_name"),
                ProfileAvatarHelper.blurPassengerPhotoForDriver(status));
        this.<TextView>findViewById(R.id.paxName).setText(JsonUtil.str(r, "passenger_name"));
        this.<TextView>findViewById(R.id.txtOrigin).setText("Embarque: " + JsonUtil.str(r, "origin_text"));
        this.<TextView>findViewById(R.id.txtDestination).setText("Destino: " + JsonUtil.str(r, "destination_text"));
        this.<TextView>findViewById(R.id.txtPrice).setText(JsonUtil.money(r.optDouble("price_total", 0)));
        this.<TextView>findViewById(R.id.txtPayment).setText(JsonUtil.str(r, "payment_method"));
        this.<TextView>findViewById(R.id.txtCategory).setText(delivery
                ? getString(R.string.entregas_badge) : JsonUtil.str(r, "category"));
        LinearLayout paradas = findViewById(R.id.paradasContainer);
        // Stops are rebuilt on each render, numbered from 1, and done stops get a check mark.
        paradas.removeAllViews();
        List<JSONObject> stops = JsonUtil.asList(r.optJSONArray("waypoint_stops"));
        for (int i = 0; i < stops.size(); i++) {
            TextView tv = new TextView(this);
            tv.setTextColor(getColor(R.color.motora_text_muted));
            tv.setText(String.format(Locale.getDefault(), "Parada %d: %s%s", i + 1,
                    JsonUtil.str(stops.get(i), "text"), stops.get(i).optBoolean("done") ? " ✓" : ""));
            paradas.addView(tv);
        }
        // A message read in the chat, however it was opened, is not announced again.
        int chatCount = r.optInt("chat_passenger_count", 0);
        int chatRead = ((MotoraApp) getApplication()).getSessionStore().getChatRead(rideId);
        // The first render (chatSeen -1) only records the count. Later an alert fires when the
        // count exceeds both the last polled count and the stored read count. With seen 2, read 3
        // and count 4, the maximum is 3, so it alerts. With count 3 it does not alert, and because
        // 3 <= 3 the badge is hidden.
        if (chatSeen >= 0 && chatCount > Math.max(chatSeen, chatRead)) {
            chatBadge.setVisibility(View.VISIBLE);
            RideChatIncomingAlert.notifyIncoming(this, rideId, JsonUtil.str(r, "chat_last_passenger"), true);
        } else if (chatCount <= chatRead) {
            chatBadge.setVisibility(View.GONE);
        }
        // Updated on every render, so each new message is announced once.
        chatSeen = chatCount;
        renderStep(status, delivery, r);
    }

    private String banner(String status, boolean delivery, JSONObject r) {
        // Known statuses get ride or delivery wording, and any other status falls back to its
        // Portuguese status text.
        switch (status) {
            case "MOTORISTA_ATRIBUIDO":
            case "MOTORISTA_A_CAMINHO":
                return getString(delivery ? R.string.driver_delivery_en_route : R.string.driver_en_route_pickup);
            case "MOTORISTA_CHEGOU":
                return getString(delivery ? R.string.driver_delivery_at_pickup : R.string.driver_at_pickup);
            case "PASSAGEIRO_EMBARCOU":
                return getString(delivery ? R.string.driver_delivery_collected : R.string.driver_start_trip_banner);
            case "EM_ANDAMENTO":
                return getString(delivery ? R.string.driver_delivery_in_trip : R.string.driver_trip_ongoing);
            case "CONCLUIDA":
                return getString(R.string.driver_trip_finished);
            default:
                return JsonUtil.rideStatusPt(status);
        }
    }

    /** Shows the one action the status asks for. */
    private void renderStep(String status, boolean delivery, JSONObject r) {
        // Everything is hidden first, so each render shows at most one action panel.
        slider.setVisibility(View.GONE);
        destPickPanel.setVisibility(View.GONE);
        deliveryPanel.setVisibility(View.GONE);
        settlementPanel.setVisibility(View.GONE);
        // Cancelling is offered until the ride reaches CONCLUIDA.
        btnCancel.setVisibility("CONCLUIDA".equals(status) ? View.GONE : View.VISIBLE);
        // -1 means no stop is currently targeted.
        int target = r.optInt("target_stop", -1);
        switch (status) {
            case "MOTORISTA_ATRIBUIDO":
            case "MOTORISTA_A_CAMINHO":
                showSlider(R.string.driver_im_here, api::driverArrivedPickup);
                break;
            case "MOTORISTA_CHEGOU":
                if (delivery) showDelivery("pickup", r);
                else showSlider(R.string.driver_passenger_boarded, api::driverPassengerBoarded);
                break;
            case "PASSAGEIRO_EMBARCOU":
                showSlider(R.string.driver_start_trip, api::driverStartTrip);
                break;
            case "EM_ANDAMENTO":
                // During the trip the order is: choose the next stop, arrive at or leave the
                // targeted stop, confirm the dropoff for deliveries, otherwise complete the ride.
                if (r.optBoolean("ask_destination_order")) {
                    showDestinationPick(r);
                } else if (target >= 0) {
                    if (r.optBoolean("at_stop")) showSlider(R.string.driver_stop_continue, api::driverConfirmWaypointStop);
                    else showSlider(R.string.driver_stop_arrived, api::driverWaypointStopArrived);
                } else if (delivery) {
                    showDelivery("dropoff", r);
                } else {
                    showSlider(R.string.driver_trip_complete, api::driverCompleteRide);
                }
                break;
            case "CONCLUIDA":
                settlementPanel.setVisibility(View.VISIBLE);
                this.<TextView>findViewById(R.id.settlementTotal).setText(JsonUtil.money(r.optDouble("price_total", 0)));
                // Preselects the server's payment method only if the driver has not chosen one.
                if (payment.isEmpty()) selectPayment(JsonUtil.str(r, "payment_method"));
                break;
            default:
                break;
        }
    }

    private void showSlider(int labelRes, IntFunction<MotoraApiClient.ApiResult> step) {
        // Replaced on every render and re-enabled, so the slider always sends the step for the
        // latest status.
        sliderStep = step;
        slider.setEndLabel(getString(labelRes));
        slider.setSliderEnabled(true);
        slider.setVisibility(View.VISIBLE);
    }

    /** One button per pending stop; the driver chooses which one comes next. */
    private void showDestinationPick(JSONObject r) {
        destPickPanel.setVisibility(View.VISIBLE);
        destPickButtons.removeAllViews();
        JSONArray stops = r.optJSONArray("waypoint_stops");
        // A missing array gives no buttons. Done stops are skipped, but index stays the array
        // position: if stop 0 is done and stop 1 is pending, the button reads 2 and sends index 1.
        for (int i = 0; stops != null && i < stops.length(); i++) {
            JSONObject stop = stops.optJSONObject(i);
            if (stop == null || stop.optBoolean("done")) continue;
            final int index = i;
            MaterialButton b = new MaterialButton(this);
            b.setText(getString(R.string.driver_pick_dest_btn, i + 1, JsonUtil.str(stop, "text")));
            // runStep supplies the ride id, and index is fixed when the button is built.
            b.setOnClickListener(v -> runStep(id -> api.driverSelectDestination(id, index)));
            destPickButtons.addView(b);
        }
    }

    private void showDelivery(String kind, JSONObject r) {
        deliveryPanel.setVisibility(View.VISIBLE);
        boolean pickup = "pickup".equals(kind);
        // Resetting only when the kind changes keeps the typed code and chosen photos across the
        // four-second polls.
        if (!kind.equals(deliveryKind)) {
            // A new delivery step starts with an empty code and no photos.
            deliveryKind = kind;
            this.<EditText>findViewById(R.id.deliveryCodeInput).setText("");
            for (int i = 0; i < 3; i++) setPhoto(i, null);
        }
        this.<TextView>findViewById(R.id.deliveryActionTitle).setText(pickup
                ? R.string.delivery_collect_title : R.string.delivery_dropoff_title);
        this.<TextView>findViewById(R.id.btnDeliveryConfirm).setText(pickup
                ? R.string.delivery_confirm_collect : R.string.delivery_confirm_dropoff);
        JSONObject meta = r.optJSONObject("delivery_meta");
        String whatsapp = JsonUtil.str(meta, "receiver_whatsapp");
        this.<TextView>findViewById(R.id.deliveryReceiverInfo).setText(getString(R.string.delivery_receiver_info,
                JsonUtil.str(meta, "receiver_name") + (whatsapp.isEmpty() ? "" : " · " + whatsapp)));
        // Notifying arrival and resending the code are offered only for the dropoff.
        findViewById(R.id.btnDeliveryNotifyArrived).setVisibility(pickup ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnDeliveryResendCode).setVisibility(pickup ? View.GONE : View.VISIBLE);
    }

    private void confirmDelivery() {
        EditText input = findViewById(R.id.deliveryCodeInput);
        String code = input.getText() != null ? input.getText().toString().trim() : "";
        List<File> files = new ArrayList<>();
        // Filled slots are gathered in order. The code is checked first, then at least one photo
        // is required.
        for (File f : photos) if (f != null) files.add(f);
        if (code.isEmpty()) {
            MotoraUi.toast(this, getString(R.string.delivery_code_required));
            return;
        }
        if (files.isEmpty()) {
            MotoraUi.toast(this, getString(R.string.delivery_photo_required));
            return;
        }
        // The kind of the last shown step picks the collect or dropoff endpoint.
        boolean pickup = "pickup".equals(deliveryKind);
        runStep(id -> pickup ? api.driverDeliveryCollectConfirm(id, code, files)
                : api.driverDeliveryDropoffConfirm(id, code, files));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Turns the request code back into a slot. Other codes, cancelled picks and results
        // without a URI are ignored.
        int slot = requestCode - REQ_PHOTO;
        if (slot < 0 || slot > 2 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // The name is built from ride, kind and slot, so picking the same slot again overwrites
        // the earlier copy.
        File out = new File(getCacheDir(), "entrega_" + rideId + "_" + deliveryKind + "_" + (slot + 1) + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) fos.write(buf, 0, n);
            // The slot is set only after the copy finishes without an exception.
            setPhoto(slot, out);
        } catch (Exception e) {
            // On any failure the slot keeps its previous file.
            MotoraUi.toast(this, getString(R.string.error_generic));
        }
    }

    private void setPhoto(int slot, File file) {
        photos[slot] = file;
        int[] views = {R.id.deliveryPhoto1, R.id.deliveryPhoto2, R.id.deliveryPhoto3};
        // A null file clears the preview.
        this.<ImageView>findViewById(views[slot]).setImageURI(file != null ? Uri.fromFile(file) : null);
    }

    private void bindPayment(int buttonId, String method) {
        findViewById(buttonId).setOnClickListener(v -> selectPayment(method));
    }

    private void selectPayment(String method) {
        payment = method;
        // ids and methods are parallel arrays in the same order as the bindPayment calls.
        int[] ids = {R.id.btnPayCash, R.id.btnPayPix, R.id.btnPayCard, R.id.btnPayCredit};
        String[] methods = {"dinheiro", "pix", "cartao", "credito"};
        for (int i = 0; i < ids.length; i++) {
            // The chosen method is shown at full opacity and the others are dimmed to 0.45.
            findViewById(ids[i]).setAlpha(methods[i].equals(method) ? 1f : 0.45f);
        }
    }

    private void confirmPayment() {
        if (payment.isEmpty()) {
            MotoraUi.toast(this, getString(R.string.driver_select_payment));
            return;
        }
        // Copied so that a later tap on another method does not change the request already sent.
        String method = payment;
        setBusy(true);
        execute(() -> {
            MotoraApiClient.ApiResult r = api.driverConfirmPayment(rideId, method);
            runOnUiThread(() -> {
                setBusy(false);
                if (!r.ok) {
                    MotoraUi.toast(this, r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                // The message adds the email-and-WhatsApp text when receipt_whatsapp is 1,
                // otherwise the email-only text.
                rideEnded(getString(R.string.driver_payment_confirmed) + " " + getString(
                        r.json.optInt("receipt_whatsapp", 0) == 1
                                ? R.string.driver_receipt_email_whatsapp : R.string.driver_receipt_email_only));
            });
        });
    }

    private void askCancel() {
        String[] labels = new String[CANCEL_REASONS.length];
        // The dialog shows the second column, and the tapped index maps back to the code in the
        // first column.
        for (int i = 0; i < labels.length; i++) labels[i] = CANCEL_REASONS[i][1];
        MotoraUi.alert(this)
                .setTitle(R.string.driver_cancel_reason)
                .setItems(labels, (d, which) -> cancelRide(CANCEL_REASONS[which][0]))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void cancelRide(String reasonCode) {
        setBusy(true);
        execute(() -> {
            MotoraApiClient.ApiResult r = api.driverCancelRide(rideId, reasonCode);
            runOnUiThread(() -> {
                setBusy(false);
                if (r.ok) {
                    // The toast uses the Portuguese text of the driver-cancelled status.
                    rideEnded(JsonUtil.rideStatusPt("CANCELADA_MOTORISTA"));
                } else {
                    MotoraUi.toast(this, r.error != null ? r.error : getString(R.string.error_generic));
                }
            });
        });
    }

    /** Sends one step for this ride, then reloads it; an error is shown and the step stays. */
    private void runStep(IntFunction<MotoraApiClient.ApiResult> step) {
        // Taps arriving while a request is in flight are dropped.
        if (busy) return;
        setBusy(true);
        // Captured now, because onNewIntent or render may change rideId before the worker runs the
        // step.
        int id = rideId;
        execute(() -> {
            MotoraApiClient.ApiResult r = step.apply(id);
            runOnUiThread(() -> {
                setBusy(false);
                if (!r.ok) MotoraUi.toast(this, r.error != null ? r.error : getString(R.string.error_generic));
                // Reloads whether or not the step succeeded, so the screen follows the server.
                // After an error the same step is shown again.
                load();
            });
        });
    }

    private void setBusy(boolean b) {
        busy = b;
        rideProgress.setVisibility(b ? View.VISIBLE : View.GONE);
        // The slider cannot be used while a request is running.
        slider.setSliderEnabled(!b);
    }

    /** Opens the navigation app at the next point: pickup, the chosen stop, or the destination. */
    private void navigate() {
        if (ride == null) return;
        String status = JsonUtil.str(ride, "status");
        String prefix = "origin";
        JSONObject point = ride;
        int target = ride.optInt("target_stop", -1);
        JSONArray stops = ride.optJSONArray("waypoint_stops");
        // During the trip with a valid targeted stop, the stop object is used with unprefixed
        // keys: lat, lng and text.
        if ("EM_ANDAMENTO".equals(status) && target >= 0 && stops != null && stops.optJSONObject(target) != null) {
            point = stops.optJSONObject(target);
            prefix = "";
        } else if ("EM_ANDAMENTO".equals(status) || "PASSAGEIRO_EMBARCOU".equals(status)) {
            // After boarding, or during the trip with no targeted stop, destination_ keys are
            // used. Otherwise origin_ keys are used.
            prefix = "destination";
        }
        String key = prefix.isEmpty() ? "" : prefix + "_";
        // Coordinates are used when both are present, otherwise the encoded address text. For
        // example, origin_lat -23.5 and origin_lng -46.6 give q "-23.5,-46.6".
        String q = point.isNull(key + "lat") || point.isNull(key + "lng")
                ? Uri.encode(JsonUtil.str(point, prefix.isEmpty() ? "text" : prefix + "_text"))
                : point.optDouble(key + "lat") + "," + point.optDouble(key + "lng");
        // Tries the google.navigation scheme first, then a geo URI, and shows an error if nothing
        // can handle either.
        Intent nav = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + q));
        if (nav.resolveActivity(getPackageManager()) == null) {
            nav = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + q));
        }
        if (nav.resolveActivity(getPackageManager()) == null) {
            MotoraUi.toast(this, getString(R.string.error_generic));
            return;
        }
        ExternalAppHelper.openDriverExternalApp(this, nav);
    }

    private void execute(Runnable task) {
        // Tasks submitted after onDestroy are skipped instead of being rejected by the executor.
        if (!executor.isShutdown()) executor.execute(task);
    }
}
