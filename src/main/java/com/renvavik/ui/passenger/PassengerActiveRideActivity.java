/*
 * Follows the passenger's current ride by polling the server every few seconds while the screen is
 * resumed. Each poll fetches the ride and, once a driver is assigned, the ride chat. The ride
 * reply drives the banner, driver card, addresses, price, stops, delivery codes, cancel label and
 * price proposals. The chat reply drives the unread badge and new-message alerts. While no driver
 * is assigned, drivers' proposals are shown as cards; the first one awaiting the passenger also
 * feeds a counteroffer block whose value steps by 0.5. When the ride disappears, is finished or is
 * cancelled, `endAndGoHome` sets `ended`, which stops all further polling.
 */
package com.renvavik.ui.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraBottomSheetHelper;
import com.renvavik.util.MotoraToolbarHelper;
import com.renvavik.util.MotoraUi;
import com.renvavik.util.PassengerArrivalAlert;
import com.renvavik.util.ProfileAvatarHelper;
import com.renvavik.util.RideChatIncomingAlert;
import com.renvavik.util.RoleGuard;
import com.renvavik.util.ScreenWakeHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Corrida em andamento do passageiro: acompanha passenger_current_ride, propostas de preço dos
 * motoristas, cancelamento, chat e, ao fim da corrida, volta à Home limpa para comprovante e
 * avaliação.
 */
public class PassengerActiveRideActivity extends AppCompatActivity {

    /**
     * Delay between receiving one poll reply and sending the next request, not a fixed period
     * between requests.
     */
    private static final long POLL_MS = 4000;

    /**
     * A single thread, so polls, proposal replies and cancellations reach the server one at a
     * time, in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView statusBanner;
    private View rideProgress;
    private View driverRow;
    private TextView driverName;
    private TextView driverVehicle;
    private TextView txtOrigin;
    private TextView txtDestination;
    private TextView txtPrice;
    private TextView txtPayment;
    private TextView txtCategory;
    private LinearLayout paradasContainer;
    private View deliveryCodesPanel;
    private TextView proposalsTitle;
    private LinearLayout proposalsContainer;
    private View counterSection;
    private TextView counterAmount;
    private TextView chatUnreadBadge;
    private View btnCancelRide;

    private int rideId;
    /**
     * Status from the previous bind. It detects the change into MOTORISTA_CHEGOU and picks the
     * cancel dialog's text.
     */
    private String status = "";
    private boolean delivery;
    /**
     * Set once any active ride has been bound. It separates "the ride just ended" from "there was
     * never a ride".
     */
    private boolean seenRide;
    /**
     * Once true, queued and in-flight poll replies are dropped and no new poll is scheduled.
     */
    private boolean ended;
    private double ridePrice;
    /** Proposta respondida pelo bloco de contraproposta (a primeira que aguarda o passageiro). */
    private int counterNegotiationId;
    private double counterValue;
    /** Mensagens do motorista: lidas (-1 até a primeira leitura do chat), já alertadas, total. */
    private int seenDriverMessages = -1;
    private int alertedDriverMessages;
    private int driverMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When access is refused the method returns before the layout and views are set, which
        // `onResume` checks by testing `statusBanner`.
        if (!RoleGuard.ensureAccess(this, RoleGuard.Area.PASSENGER)) return;
        setContentView(R.layout.activity_passenger_active_ride);
        MaterialToolbar toolbar = findViewById(R.id.pageToolbar);
        MotoraToolbarHelper.bindBackToolbar(this, toolbar, R.string.ride_active_title);
        statusBanner = findViewById(R.id.statusBanner);
        rideProgress = findViewById(R.id.rideProgress);
        driverRow = findViewById(R.id.driverRow);
        driverName = findViewById(R.id.driverName);
        driverVehicle = findViewById(R.id.driverVehicle);
        txtOrigin = findViewById(R.id.txtOrigin);
        txtDestination = findViewById(R.id.txtDestination);
        txtPrice = findViewById(R.id.txtPrice);
        txtPayment = findViewById(R.id.txtPayment);
        txtCategory = findViewById(R.id.txtCategory);
        paradasContainer = findViewById(R.id.paradasContainer);
        deliveryCodesPanel = findViewById(R.id.deliveryCodesPanel);
        proposalsTitle = findViewById(R.id.proposalsTitle);
        proposalsContainer = findViewById(R.id.proposalsContainer);
        counterSection = findViewById(R.id.counterSection);
        counterAmount = findViewById(R.id.counterAmount);
        chatUnreadBadge = findViewById(R.id.chatUnreadBadge);
        btnCancelRide = findViewById(R.id.btnCancelRide);

        View sheet = findViewById(R.id.rideBottomSheet);
        MotoraBottomSheetHelper.showCollapsed(sheet, MotoraBottomSheetHelper.attach(sheet));

        // Each tap moves the counteroffer by 0.5, and `stepCounter` clamps the result against the
        // ride price.
        findViewById(R.id.btnCounterMinus).setOnClickListener(v -> stepCounter(-0.5));
        findViewById(R.id.btnCounterPlus).setOnClickListener(v -> stepCounter(0.5));
        findViewById(R.id.btnSendCounter).setOnClickListener(v ->
                respond(counterNegotiationId, "counter", counterValue));
        findViewById(R.id.btnKeepOriginal).setOnClickListener(v ->
                respond(counterNegotiationId, "reject", null));
        findViewById(R.id.btnChat).setOnClickListener(v -> openChat());
        btnCancelRide.setOnClickListener(v -> confirmCancel());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // `statusBanner` stays null only when the role check in `onCreate` returned early, so no
        // polling starts in that case.
        if (statusBanner == null) return;
        ScreenWakeHelper.keepAwake(this);
        poll();
    }

    @Override
    protected void onPause() {
        // Stops the scheduled next poll. A request already running still delivers its reply to the
        // UI thread.
        handler.removeCallbacksAndMessages(null);
        ScreenWakeHelper.allowSleep(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Interrupts any running request and rejects later tasks once the screen is gone.
        executor.shutdownNow();
        super.onDestroy();
    }

    private MotoraApiClient api() {
        return ((MotoraApp) getApplication()).getApiClient();
    }

    private SessionStore session() {
        return ((MotoraApp) getApplication()).getSessionStore();
    }

    /** Uma consulta por vez; a próxima é agendada só depois da resposta. */
    private void poll() {
        // Drops any poll already scheduled, so calls from `onResume` or `respond` never leave two
        // poll chains running.
        handler.removeCallbacksAndMessages(null);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().passengerCurrentRide();
            JSONObject ride = r.ok ? r.json.optJSONObject("ride") : null;
            int id = ride != null ? ride.optInt("id", 0) : 0;
            // The chat is fetched only for a ride with a positive id and an assigned driver.
            // Otherwise `chat` stays null and the badge is not touched.
            MotoraApiClient.ApiResult chat = id > 0 && ride.optInt("driver_id", 0) > 0
                    ? api().rideChatThread(id) : null;
            runOnUiThread(() -> {
                // A reply arriving after the ride ended or the screen started finishing is ignored
                // and schedules nothing.
                if (ended || isFinishing()) return;
                if (r.ok) bind(ride);
                if (chat != null && chat.ok) bindChat(chat.json.optJSONArray("messages"));
                // Scheduled only after the reply is handled, so at most one request is in flight.
                // `bind` may have just set `ended`, hence the second check.
                if (!ended) handler.postDelayed(this::poll, POLL_MS);
            });
        });
    }

    private void bind(JSONObject ride) {
        rideProgress.setVisibility(View.GONE);
        String st = ride != null ? JsonUtil.str(ride, "status") : "";
        // Example: if the first poll returns no ride, `seenRide` is false and `ride` is null, so
        // the passenger sees "no ride". If a later poll returns null after a ride was shown, or
        // any poll returns CONCLUIDA, the finish branch runs.
        if (ride == null || "CONCLUIDA".equals(st)) {
            // Sem corrida: terminou (ou nunca houve). A Home consulta comprovante e avaliação.
            if (seenRide || ride != null) {
                // These flags are left in the session so the home screen can fetch the receipt and
                // the rating after this screen closes.
                session().setPendingReceiptPoll(true);
                session().setPendingRatingPoll(true);
                MotoraUi.toast(this, getString(R.string.pax_ride_finished));
            } else {
                MotoraUi.toast(this, getString(R.string.ride_none));
            }
            endAndGoHome();
            return;
        }
        if (st.startsWith("CANCELADA")) {
            // This branch returns before `delivery` is reassigned, so the message uses the type
            // stored by the previous bind.
            MotoraUi.toast(this, getString(delivery ? R.string.ride_cancelled_entrega : R.string.ride_cancelled));
            endAndGoHome();
            return;
        }
        seenRide = true;
        rideId = ride.optInt("id", 0);
        delivery = "entregas".equals(JsonUtil.str(ride, "type"));
        // The sound and toast play only on the change into MOTORISTA_CHEGOU, not on every poll
        // that still reports it.
        if ("MOTORISTA_CHEGOU".equals(st) && !st.equals(status)) {
            PassengerArrivalAlert.play(this);
            MotoraUi.toast(this, getString(R.string.pax_driver_arrived_title));
        }
        status = st;
        statusBanner.setText(statusText(st));

        // A positive driver_id shows the driver card and chat bar and hides the proposal cards.
        boolean hasDriver = ride.optInt("driver_id", 0) > 0;
        driverRow.setVisibility(hasDriver ? View.VISIBLE : View.GONE);
        if (hasDriver) {
            String name = JsonUtil.str(ride, "driver_name");
            driverName.setText(name);
            driverVehicle.setText(JsonUtil.str(ride, "vehicle"));
            ProfileAvatarHelper.bind(findViewById(R.id.driverPhoto),
                    findViewById(R.id.driverInitials), JsonUtil.str(ride, "driver_photo_path"), name);
        }
        txtOrigin.setText(JsonUtil.str(ride, "origin_text"));
        txtDestination.setText(JsonUtil.str(ride, "destination_text"));
        ridePrice = ride.optDouble("price_total", 0);
        txtPrice.setText(getString(R.string.pax_ride_price, JsonUtil.money(ridePrice)));
        txtPayment.setText(JsonUtil.str(ride, "payment_method"));
        txtCategory.setText(JsonUtil.str(ride, "category"));
        bindStops(ride.optJSONArray("stops"));

        deliveryCodesPanel.setVisibility(delivery ? View.VISIBLE : View.GONE);
        if (delivery) {
            ((TextView) findViewById(R.id.txtPickupCode)).setText(
                    getString(R.string.delivery_pickup_code_label, JsonUtil.str(ride, "pickup_code")));
            ((TextView) findViewById(R.id.txtDropoffCode)).setText(
                    getString(R.string.delivery_dropoff_code_label, JsonUtil.str(ride, "dropoff_code")));
            ((TextView) findViewById(R.id.txtDeliveryReceiver)).setText(
                    getString(R.string.delivery_receiver_info, JsonUtil.str(ride, "receiver_name")));
        }
        // Once a driver is assigned no proposals array is passed, which clears the cards and the
        // counteroffer block.
        bindProposals(hasDriver ? null : ride.optJSONArray("proposals"));
        findViewById(R.id.commBar).setVisibility(hasDriver ? View.VISIBLE : View.GONE);
        // While searching, the cancel button cancels the search. Otherwise its label depends on
        // whether the ride is a delivery.
        boolean searching = "PROCURANDO_MOTORISTA".equals(st);
        ((TextView) btnCancelRide).setText(searching ? R.string.ride_cancel_search
                : delivery ? R.string.ride_cancel_entrega : R.string.ride_cancel);
    }

    private String statusText(String st) {
        switch (st) {
            case "PROCURANDO_MOTORISTA":
                return getString(delivery ? R.string.pax_delivery_searching : R.string.pax_status_searching);
            case "MOTORISTA_ATRIBUIDO":
                return getString(R.string.pax_status_assigned);
            case "MOTORISTA_A_CAMINHO":
                return getString(delivery ? R.string.pax_delivery_approaching : R.string.pax_status_approaching);
            case "MOTORISTA_CHEGOU":
                return getString(delivery ? R.string.pax_delivery_arrived : R.string.pax_status_arrived);
            case "PASSAGEIRO_EMBARCOU":
                return getString(delivery ? R.string.pax_delivery_collected : R.string.pax_status_boarded);
            case "EM_ANDAMENTO":
                return getString(delivery ? R.string.pax_delivery_trip : R.string.pax_status_trip);
            default:
                // Any status without a case here gets the generic Portuguese label from
                // `JsonUtil`.
                return JsonUtil.rideStatusPt(st);
        }
    }

    private void bindStops(JSONArray stops) {
        paradasContainer.removeAllViews();
        for (JSONObject s : JsonUtil.asList(stops)) {
            TextView tv = new TextView(this);
            tv.setTextColor(getColor(R.color.motora_text));
            // The number is the count of stops already added plus one, so stops are labelled 1, 2,
            // 3 in array order.
            tv.setText(getString(R.string.ride_stop_numbered_label, paradasContainer.getChildCount() + 1)
                    + ": " + JsonUtil.str(s, "text"));
            paradasContainer.addView(tv);
        }
        paradasContainer.setVisibility(paradasContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Propostas de preço dos motoristas enquanto a corrida procura motorista. */
    private void bindProposals(JSONArray proposals) {
        proposalsContainer.removeAllViews();
        // Zero means no proposal awaits the passenger. Real negotiation ids are positive, because
        // entries with an id of 0 or less are skipped.
        int firstOpen = 0;
        double firstAmount = 0;
        LayoutInflater inflater = LayoutInflater.from(this);
        for (JSONObject p : JsonUtil.asList(proposals)) {
            int negId = p.optInt("negotiation_id", 0);
            if (negId <= 0) continue;
            double amount = p.optDouble("driver_proposed_amount", 0);
            View card = inflater.inflate(R.layout.item_passenger_proposal_card, proposalsContainer, false);
            ((TextView) card.findViewById(R.id.proposalDriverName)).setText(JsonUtil.str(p, "driver_name"));
            ((TextView) card.findViewById(R.id.proposalVehicle)).setText(JsonUtil.str(p, "vehicle"));
            String amounts = getString(R.string.pax_driver_price, JsonUtil.money(amount))
                    + " · " + getString(R.string.pax_your_price, JsonUtil.money(ridePrice));
            ((TextView) card.findViewById(R.id.proposalAmounts)).setText(amounts);
            card.findViewById(R.id.btnAcceptDriver).setOnClickListener(v -> respond(negId, "accept", null));
            proposalsContainer.addView(card);
            // Only the first proposal in await_passenger status is tied to the counteroffer block.
            // Every card still gets its own accept button.
            if (firstOpen == 0 && "await_passenger".equals(JsonUtil.str(p, "status"))) {
                firstOpen = negId;
                firstAmount = amount;
            }
        }
        boolean any = proposalsContainer.getChildCount() > 0;
        proposalsTitle.setVisibility(any ? View.VISIBLE : View.GONE);
        proposalsContainer.setVisibility(any ? View.VISIBLE : View.GONE);
        // The value is reset only when the awaited negotiation changes, so a value stepped by the
        // passenger survives later polls. For example, with a ride price of 20 and a first open
        // proposal of 24, the counter starts at `clampPrice(20, 24)`; steps to 24.5 then persist
        // while that negotiation stays first.
        if (firstOpen != counterNegotiationId) {
            // Nova proposta: a contraproposta começa no valor pedido pelo motorista.
            counterNegotiationId = firstOpen;
            counterValue = PassengerOfferPickerUi.clampPrice(ridePrice, firstAmount);
        }
        // With no open proposal the block is hidden. `respond` would also ignore its buttons,
        // since the id is then 0.
        counterSection.setVisibility(firstOpen > 0 ? View.VISIBLE : View.GONE);
        counterAmount.setText(JsonUtil.money(counterValue));
    }

    private void stepCounter(double delta) {
        // For example, a counter of 24.0 stepped by +0.5 becomes `clampPrice(ridePrice, 24.5)`, so
        // repeated taps cannot leave the range that method allows.
        counterValue = PassengerOfferPickerUi.clampPrice(ridePrice, counterValue + delta);
        counterAmount.setText(JsonUtil.money(counterValue));
    }

    private void respond(int negotiationId, String action, Double amount) {
        // Ignores taps made before any open negotiation exists.
        if (negotiationId <= 0) return;
        rideProgress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().passengerRespondPriceProposal(negotiationId, action, amount);
            runOnUiThread(() -> {
                // On success the progress stays visible until the next bind hides it.
                if (!r.ok) {
                    rideProgress.setVisibility(View.GONE);
                    MotoraUi.toast(this, r.error != null ? r.error : getString(R.string.error_generic));
                }
                // Polls again right away, whether the reply succeeded or failed, so the screen
                // shows the server's view of the negotiation.
                poll();
            });
        });
    }

    private void confirmCancel() {
        boolean searching = "PROCURANDO_MOTORISTA".equals(status);
        // Uses the status from the last bind, which may be up to one poll interval old.
        int msg = searching ? R.string.ride_cancel_search_confirm
                : delivery ? R.string.ride_cancel_confirm_entrega : R.string.ride_cancel_confirm;
        MotoraUi.alert(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> cancelRide(searching))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void cancelRide(boolean searching) {
        rideProgress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            // The `searching` flag captured when the dialog opened chooses both the reason sent to
            // the server and the toast shown afterwards.
            MotoraApiClient.ApiResult r = api().passengerCancelRide(rideId,
                    searching ? "passageiro_cancelou_busca" : "passageiro_cancelou");
            runOnUiThread(() -> {
                rideProgress.setVisibility(View.GONE);
                if (!r.ok) {
                    MotoraUi.toast(this, r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                MotoraUi.toast(this, getString(searching
                        ? (delivery ? R.string.ride_cancel_search_done_entrega : R.string.ride_cancel_search_done)
                        : (delivery ? R.string.ride_cancelled_entrega : R.string.ride_cancelled)));
                // Ends polling right away instead of waiting for a poll to report the
                // cancellation.
                endAndGoHome();
            });
        });
    }

    /** Alerta e selo de mensagens novas do motorista enquanto o chat está fechado. */
    private void bindChat(JSONArray messages) {
        int fromDriver = 0;
        String last = "";
        for (JSONObject m : JsonUtil.asList(messages)) {
            // Every message whose sender_side is not "passageiro" counts as the driver's. `last`
            // ends up holding the body of the latest such message in array order.
            if (!"passageiro".equals(JsonUtil.str(m, "sender_side"))) {
                fromDriver++;
                last = JsonUtil.str(m, "body");
            }
        }
        // On the first chat reply, every message already there counts as read and alerted, so
        // opening the screen does not announce old messages.
        if (seenDriverMessages < 0) {
            seenDriverMessages = fromDriver;
            alertedDriverMessages = fromDriver;
        }
        // A message read in the chat, however it was opened, is neither counted nor announced again.
        seenDriverMessages = Math.max(seenDriverMessages, session().getChatRead(rideId));
        alertedDriverMessages = Math.max(alertedDriverMessages, seenDriverMessages);
        // Example: 3 messages when first seen gives seen 3 and alerted 3. A later poll with 5
        // raises the alert with the latest body, sets alerted to 5, and shows 2 on the badge until
        // the chat is opened or reports them read.
        if (fromDriver > alertedDriverMessages) {
            alertedDriverMessages = fromDriver;
            RideChatIncomingAlert.notifyIncoming(this, rideId, last, false);
        }
        driverMessages = fromDriver;
        // Clamped at 0, in case the read count stored in the session is higher than the count in
        // this reply.
        int unread = Math.max(0, fromDriver - seenDriverMessages);
        chatUnreadBadge.setText(String.valueOf(unread));
        chatUnreadBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    private void openChat() {
        // Marks every driver message counted so far as read before opening the chat, so the badge
        // stays hidden after returning.
        seenDriverMessages = driverMessages;
        chatUnreadBadge.setVisibility(View.GONE);
        Intent i = new Intent(this, PassengerRideChatActivity.class);
        i.putExtra("ride_id", rideId);
        startActivity(i);
    }

    private void endAndGoHome() {
        // Set before leaving so any poll reply still on its way is dropped.
        ended = true;
        handler.removeCallbacksAndMessages(null);
        PassengerHomeActivity.openCleanHome(this);
    }
}
