/*
 * Runs the driver's active-ride screen against the test server while DriverFixture's pax helper
 * plays the passenger over HTTP, and checks that each driver action changes the stored ride and
 * what the passenger sees. A ride is prepared with acceptedRide before the screen opens. step
 * waits until the slider shows the expected label and no request is in progress, slides the knob,
 * then compares the server's status with the passenger's. The tests cover a ride with two stops
 * and payment, a delivery with a pickup code and a cancel, the WhatsApp link for a phone number,
 * and the chat between both sides with its unread badge and notification.
 */
package com.renvavik.driver;

import static com.renvavik.StubTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.R;
import com.renvavik.ui.driver.DriverActiveRideActivity;
import com.renvavik.ui.driver.DriverHomeActivity;
import com.renvavik.ui.driver.DriverRideChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

/** The driver's active ride from pickup to a paid ride, deliveries with codes, cancel, and the ride chat. */
@RunWith(RobolectricTestRunner.class)
public class DriverActiveRideTest extends DriverFixture {

    private DriverActiveRideActivity screen() {
        // Called only after the ride has been accepted on the server, so the screen can find it on
        // its first load.
        return Robolectric.buildActivity(DriverActiveRideActivity.class).setup().get();
    }

    /** Waits for the step's slider, slides it, and checks the status both apps then see. */
    private void step(Activity a, int label, int id, String status) throws Exception {
        // The end label names the action the slider will perform next; matching it and waiting for
        // the progress view to be gone keeps the test from sliding while the previous step's
        // request is still running.
        TextView end = a.findViewById(R.id.ltrEndLabel);
        waitUntil(() -> a.getString(label).contentEquals(end.getText())
                && a.findViewById(R.id.rideProgress).getVisibility() == View.GONE);
        // Slides 400 px to the right inside the 480 px wide root that slide lays out.
        slide(a.findViewById(R.id.tripLtrSlider), R.id.ltrKnob, 400);
        // The server status is awaited first, then the passenger's view is fetched, so both sides
        // must agree.
        waitUntil(() -> status.equals(ride(id).optString("status")));
        assertEquals(status, paxStatus());
    }

    @Test
    public void aRideGoesThroughEveryStepToAPaidRide() throws Exception {
        // Two stops passed as JSON text with coordinates; the stop flow below expects one choice
        // button per stop.
        int id = acceptedRide("stops_json", "[{\"text\":\"Mercado Central\",\"lat\":-25.52,\"lng\":-54.58},"
                + "{\"text\":\"Farmácia Boa Saúde\",\"lat\":-25.53,\"lng\":-54.575}]");
        DriverActiveRideActivity a = screen();
        step(a, R.string.driver_im_here, id, "MOTORISTA_CHEGOU");
        step(a, R.string.driver_passenger_boarded, id, "PASSAGEIRO_EMBARCOU");
        step(a, R.string.driver_start_trip, id, "EM_ANDAMENTO");

        LinearLayout choices = a.findViewById(R.id.destPickButtons);
        // After the trip starts, the screen shows one button per stop; clicking index 1 must set
        // target_stop to 1, so the second stop is visited first.
        waitUntil(() -> choices.getChildCount() == 2 && choices.isShown());
        choices.getChildAt(1).performClick();
        waitUntil(() -> ride(id).optInt("target_stop") == 1);
        step(a, R.string.driver_stop_arrived, id, "EM_ANDAMENTO");
        step(a, R.string.driver_stop_continue, id, "EM_ANDAMENTO");
        // After arriving and continuing at stop 1, target_stop moves to 0, the remaining stop;
        // every arrived and continue step keeps the status EM_ANDAMENTO.
        assertEquals(0, ride(id).optInt("target_stop"));
        step(a, R.string.driver_stop_arrived, id, "EM_ANDAMENTO");
        step(a, R.string.driver_stop_continue, id, "EM_ANDAMENTO");
        // The complete label comes up only after both stops are done.
        step(a, R.string.driver_trip_complete, id, "CONCLUIDA");

        waitUntil(() -> a.findViewById(R.id.settlementPanel).isShown());
        // Choosing PIX and confirming closes the screen; isFinishing is polled because the
        // confirmation answer arrives asynchronously.
        a.findViewById(R.id.btnPayPix).performClick();
        a.findViewById(R.id.btnConfirmPayment).performClick();
        waitUntil(a::isFinishing);
        assertEquals("pix", ride(id).optString("payment_method"));
        assertEquals("confirmado", ride(id).optString("payment_status"));
        // The passenger's current-ride answer then carries a pending rating for this ride.
        assertEquals(id, pax("passenger_current_ride").optJSONObject("pending_rating").optInt("ride_id"));
        // started skips any other screens launched along the way.
        assertTrue(started(a, DriverHomeActivity.class));
    }

    @Test
    public void aDeliveryNeedsTheRightCodeAndACancelWithAReasonEndsIt() throws Exception {
        int id = acceptedRide("type", "entregas", "delivery_receiver_name", "Caio Reis",
                "delivery_receiver_whatsapp", "45999990000");
        // The correct code is read from the passenger's side of the API, which is the only place
        // the test gets it.
        String code = pax("passenger_current_ride").optJSONObject("ride").optString("pickup_code");
        DriverActiveRideActivity a = screen();
        step(a, R.string.driver_im_here, id, "MOTORISTA_CHEGOU");
        waitUntil(() -> a.findViewById(R.id.deliveryActionPanel).isShown());

        // The photo button launches a picker; the test answers that intent with a content URI
        // whose three bytes are registered on the shadow resolver so the screen can read them.
        a.findViewById(R.id.btnDeliveryPhoto1).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        Uri photo = Uri.parse("content://fotos/volume.jpg");
        shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // A wrong code produces the error toast and leaves the status at MOTORISTA_CHEGOU.
        a.<EditText>findViewById(R.id.deliveryCodeInput).setText("0000");
        a.findViewById(R.id.btnDeliveryConfirm).performClick();
        waitUntil(() -> "Código de coleta incorreto.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("MOTORISTA_CHEGOU", ride(id).optString("status"));

        // With the code from the passenger's ride, confirming moves both sides to
        // PASSAGEIRO_EMBARCOU.
        a.<EditText>findViewById(R.id.deliveryCodeInput).setText(code);
        a.findViewById(R.id.btnDeliveryConfirm).performClick();
        waitUntil(() -> "PASSAGEIRO_EMBARCOU".equals(ride(id).optString("status")));
        assertEquals("PASSAGEIRO_EMBARCOU", paxStatus());

        a.findViewById(R.id.btnCancelRide).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitUntil(a::isFinishing);
        assertEquals("CANCELADA_MOTORISTA", ride(id).optString("status"));
        assertEquals("passageiro_nao_compareceu", ride(id).optString("cancel_reason_code"));
        assertEquals("CANCELADA_MOTORISTA", paxStatus());
    }

    @Test
    public void whatsAppAddsTheCountryCodeToALocalNumberWithAreaCode55() throws Exception {
        // The formatted number reduces to the 11 digits 55991234567; its area code is also 55, yet
        // the expected link still puts the country code 55 in front, giving 5555991234567.
        com.renvavik.StubTestSupport.server().store().byId("users", 1).put("phone", "(55) 99123-4567");
        acceptedRide();
        DriverActiveRideActivity a = screen();
        // Waiting for the passenger name makes sure the ride, and the phone with it, is loaded
        // before the click.
        waitUntil(() -> a.<TextView>findViewById(R.id.paxName).length() > 0);
        a.findViewById(R.id.btnWhatsApp).performClick();
        assertEquals("https://wa.me/5555991234567", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void driverAndPassengerSeeEachOthersChatMessages() throws Exception {
        int id = acceptedRide();
        // Kept as a controller rather than just the activity, so the test can pause and resume it
        // around the chat screen.
        ActivityController<DriverActiveRideActivity> rideScreen = Robolectric.buildActivity(DriverActiveRideActivity.class).setup();
        View badge = rideScreen.get().findViewById(R.id.chatUnreadBadge);
        waitUntil(() -> rideScreen.get().<TextView>findViewById(R.id.paxName).length() > 0);
        // A passenger message is announced, and its notification opens the chat.
        assertTrue(pax("ride_chat_send", "ride_id", String.valueOf(id), "body", "Já estou no ponto").optBoolean("ok"));
        // pollUntil advances the main looper clock so the screen's periodic check can pick up the
        // new message.
        pollUntil(() -> badge.getVisibility() == View.VISIBLE);
        NotificationManager nm = (NotificationManager) rideScreen.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under 40000 plus the ride id; the intent saved in its
        // contentIntent starts the chat screen, proving the notification leads there.
        Intent open = shadowOf(shadowOf(nm).getNotification(40000 + id).contentIntent).getSavedIntent();
        // The ride screen is paused while the chat is in front, as it would be when the chat opens
        // over it.
        rideScreen.pause();
        ActivityController<DriverRideChatActivity> chatScreen = Robolectric.buildActivity(DriverRideChatActivity.class, open).setup();
        DriverRideChatActivity chat = chatScreen.get();
        chat.<EditText>findViewById(R.id.chatInput).setText("Estou chegando");
        chat.findViewById(R.id.btnSendChat).performClick();
        // Two rows in ride_chat: the passenger's first message and the driver's reply.
        waitUntil(() -> com.renvavik.StubTestSupport.server().store().all("ride_chat").size() == 2);
        JSONArray thread = pax("ride_chat_thread", "ride_id", String.valueOf(id)).optJSONArray("messages");
        // Index 1 in the passenger's thread is the driver's reply, tagged with the driver side.
        assertEquals("motorista", thread.optJSONObject(1).optString("sender_side"));
        assertEquals("Estou chegando", thread.optJSONObject(1).optString("body"));

        assertTrue(pax("ride_chat_send", "ride_id", String.valueOf(id), "body", "Ok, aguardo").optBoolean("ok"));
        RecyclerView list = chat.findViewById(R.id.chatList);
        // The passenger's second message reaches the open chat through its own polling, making
        // three items.
        pollUntil(() -> list.getAdapter().getItemCount() == 3);
        // View type 0 is used for every chat row; binding position 2 gives the newest message with
        // its sender prefix.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, 2);
        assertEquals("Passageiro: Ok, aguardo", ((TextView) h.itemView).getText().toString());

        // Back on the ride screen, the messages read in the chat are not announced again; a new one is.
        chatScreen.pause().stop().destroy();
        rideScreen.resume();
        // Two polls with a real 300 ms sleep between them give the background request time to
        // return and be applied, so a badge left hidden means the read messages were not announced
        // again.
        poll();
        Thread.sleep(300);
        poll();
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(pax("ride_chat_send", "ride_id", String.valueOf(id), "body", "Pode buzinar").optBoolean("ok"));
        pollUntil(() -> badge.getVisibility() == View.VISIBLE);
        // Tapping chat hides the badge at once and starts the chat with the ride id in the int
        // extra ride_id.
        rideScreen.get().findViewById(R.id.btnChat).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(id, shadowOf(rideScreen.get()).getNextStartedActivity().getIntExtra("ride_id", 0));
    }
}
