/*
 * Tests the passenger's active-ride screen while the driver side is driven through Pax.driver
 * calls on the same test server. One test counters a driver's price and follows the ride's
 * statuses to completion. Along the way it checks the chat unread badge and the flags left for the
 * home screen. The other test accepts the proposal, sees the driver's uploaded photo and cancels
 * through the confirm dialog. The field a is set by openWithProposal and read by status and
 * waitStatus, so that helper must run before either of them.
 */
package com.renvavik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.ui.passenger.PassengerActiveRideActivity;
import com.renvavik.ui.passenger.PassengerHomeActivity;
import com.renvavik.ui.passenger.PassengerRideChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Job 3: the active ride follows the driver; proposals are countered or accepted; cancel. */
@RunWith(RobolectricTestRunner.class)
public class PassengerActiveRideTest {

    private PassengerActiveRideActivity a;

    private String status() {
        return ((TextView) a.findViewById(R.id.statusBanner)).getText().toString();
    }

    /**
     * The check compares with the resource text rather than a hard-coded string, so it follows
     * whatever text the resource holds.
     */
    private void waitStatus(int res) {
        Pax.tick(() -> status().equals(a.getString(res)));
    }

    private JSONObject ride(int id) {
        return StubTestSupport.server().store().byId("rides", id);
    }

    /** The driver proposes a price and the screen shows it with the counter block. */
    private int openWithProposal(int rideId) throws Exception {
        // Rounds the ride price up and adds 4 so that the proposal sits above it; a price_total of
        // 23.40 gives 24 + 4 = 28.
        int amount = (int) Math.ceil(ride(rideId).getDouble("price_total")) + 4;
        Pax.driver("driver_submit_price_proposal", "offer_id", String.valueOf(Pax.offerId()),
                "ride_id", String.valueOf(rideId), "amount", String.valueOf(amount));
        a = Robolectric.buildActivity(PassengerActiveRideActivity.class).setup().get();
        LinearLayout cards = a.findViewById(R.id.proposalsContainer);
        // Exactly one card is expected, for the one offer, and the status is still searching
        // because nothing has been accepted yet.
        Pax.tick(() -> cards.getChildCount() == 1);
        assertEquals(a.getString(R.string.pax_status_searching), status());
        assertTrue(((TextView) cards.getChildAt(0).findViewById(R.id.proposalDriverName)).getText().toString()
                .contains("Bruno"));
        return amount;
    }

    @Test
    public void rideFollowsDriverFromCounterProposalToCompletion() throws Exception {
        Pax.start("passageiro@motora.test");
        int rideId = Pax.rideWithOffer();
        int amount = openWithProposal(rideId);
        assertEquals(View.VISIBLE, a.findViewById(R.id.counterSection).getVisibility());
        // Two presses of minus must leave the counter one below the proposal, as the negotiation
        // check after the wait shows.
        a.findViewById(R.id.btnCounterMinus).performClick();
        a.findViewById(R.id.btnCounterMinus).performClick();
        a.findViewById(R.id.btnSendCounter).performClick();
        // The counter block hides once the counter is sent, and the negotiation then waits on the
        // driver.
        Pax.tick(() -> a.findViewById(R.id.counterSection).getVisibility() == View.GONE);
        JSONObject neg = StubTestSupport.server().store().all("ride_negotiations").get(0);
        assertEquals("await_driver", neg.getString("status"));
        assertEquals(amount - 1.0, neg.getDouble("passenger_counter_amount"), 0.001);

        Pax.driver("driver_accept_passenger_counter", "negotiation_id", String.valueOf(neg.getInt("id")));
        waitStatus(R.string.pax_status_approaching);
        assertEquals("Bruno Lima", ((TextView) a.findViewById(R.id.driverName)).getText().toString());
        // The initials are the first letters of the driver's two names, and they are shown in
        // place of the photo, which stays hidden here.
        assertEquals("BL", ((TextView) a.findViewById(R.id.driverInitials)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.driverPhoto).getVisibility());
        // The price is shown with a comma decimal; the accepted counter is a whole number, so the
        // text ends in ,00.
        assertTrue(((TextView) a.findViewById(R.id.txtPrice)).getText().toString().contains(",00"));
        String id = String.valueOf(rideId);
        // A driver message is counted; read in the chat its notification opens, it is not counted again.
        Pax.driver("ride_chat_send", "ride_id", id, "body", "Chego em 5 min");
        TextView unread = a.findViewById(R.id.chatUnreadBadge);
        Pax.tick(() -> unread.getVisibility() == View.VISIBLE && "1".contentEquals(unread.getText()));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // The chat notification uses id 40000 plus the ride id, so ride 7 gives 40007; its saved
        // intent opens the chat screen.
        Intent open = shadowOf(shadowOf(nm).getNotification(40000 + rideId).contentIntent).getSavedIntent();
        ActivityController<PassengerRideChatActivity> chat = Robolectric.buildActivity(PassengerRideChatActivity.class, open).setup();
        RecyclerView thread = chat.get().findViewById(R.id.chatList);
        Pax.tick(() -> thread.getAdapter().getItemCount() == 1);
        // Reading the message in the chat and closing the chat must clear the badge on the ride
        // screen.
        chat.pause().stop().destroy();
        Pax.tick(() -> unread.getVisibility() == View.GONE);
        // The driver's steps run in this order, and each one must move the banner to its own
        // status before the next step is sent.
        Pax.driver("driver_arrived_pickup", "ride_id", id);
        waitStatus(R.string.pax_status_arrived);
        Pax.driver("driver_passenger_boarded", "ride_id", id);
        waitStatus(R.string.pax_status_boarded);
        Pax.driver("driver_start_trip", "ride_id", id);
        waitStatus(R.string.pax_status_trip);
        Pax.driver("driver_complete_ride", "ride_id", id);
        // Fim: flags de comprovante/avaliação e volta à Home limpa.
        Pax.next(a, PassengerHomeActivity.class);
        SessionStore s = ((MotoraApp) RuntimeEnvironment.getApplication()).getSessionStore();
        // PassengerAfterRideTest sets these same two flags by hand to reproduce this state.
        assertTrue(s.isPendingReceiptPoll() && s.isPendingRatingPoll());
        assertTrue(a.isFinishing());
    }

    @Test
    public void passengerAcceptsProposalThenCancels() throws Exception {
        // The driver saves a photo; once he is assigned the passenger sees it in place of his initials.
        Pax.start("motorista@motora.test");
        // The test logs in as the driver first, so the profile update, with the launcher icon as
        // the photo, is saved on the driver's account.
        assertTrue(((MotoraApp) RuntimeEnvironment.getApplication()).getApiClient().driverProfileUpdate(
                MotoraApiClient.params("name", "Bruno Lima"), new File("src/main/res/mipmap-mdpi/ic_launcher.png")).ok);
        // It then switches to the passenger, who creates the ride.
        StubTestSupport.login("passageiro@motora.test");
        int rideId = Pax.rideWithOffer();
        int amount = openWithProposal(rideId);
        LinearLayout cards = a.findViewById(R.id.proposalsContainer);
        cards.getChildAt(0).findViewById(R.id.btnAcceptDriver).performClick();
        waitStatus(R.string.pax_status_approaching);
        // The photo is polled for rather than checked at once; once the photo is set, the initials
        // are hidden.
        Pax.tick(() -> ((ImageView) a.findViewById(R.id.driverPhoto)).getDrawable() != null);
        assertEquals(View.GONE, a.findViewById(R.id.driverInitials).getVisibility());
        // Accepting the proposal rewrites the ride's price_total to the proposed amount.
        assertEquals(amount, ride(rideId).getDouble("price_total"), 0.001);
        a.findViewById(R.id.btnCancelRide).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pax.next(a, PassengerHomeActivity.class);
        assertEquals("CANCELADA_PASSAGEIRO", ride(rideId).getString("status"));
    }
}
