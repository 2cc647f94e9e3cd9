/*
 * Exercises the passenger's Viagens flow and the ride chat with PaxPages helpers against the store
 * of the test server. A seat request first leads to the subscription screen, and opening the
 * external checkout leaves access unpaid. Once the test inserts a paid access row, the same button
 * files a pending request. My requests lets the passenger agree to a request and chat with the
 * driver. The last test sends a ride chat message, then destroys a second chat screen while the
 * server is held, so a late answer reaches a dead screen.
 */
package com.renvavik.passengerpages;

import static com.renvavik.StubTestSupport.login;
import static com.renvavik.StubTestSupport.waitUntil;
import static com.renvavik.passengerpages.PaxPages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.ui.passenger.PassengerRideChatActivity;
import com.renvavik.ui.passenger.PassengerViagensChatActivity;
import com.renvavik.ui.passenger.PassengerViagensSubscriptionActivity;
import com.renvavik.util.JsonUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Viagens (browse, subscription, my requests, request chat) and the ride chat, as passenger 1. */
@RunWith(RobolectricTestRunner.class)
public class PassengerTripPagesTest {

    /**
     * Each test begins from a reset store with passenger 1 logged in.
     */
    @Before
    public void setUp() {
        StubTestSupport.reset();
        login("passageiro@motora.test");
    }

    /** The first row whose view with the id satisfies the check. */
    private static View rowWhere(RecyclerView list, int id, java.util.function.Predicate<View> check) {
        // Each candidate row is bound afresh through row(), so the check sees current adapter
        // data. The method returns null when no row passes.
        for (int i = 0; i < count(list); i++) {
            View row = row(list, i);
            if (check.test(row.findViewById(id))) return row;
        }
        return null;
    }

    @Test
    public void aSeatNeedsTheSubscriptionWhichStaysUnpaid() throws Exception {
        // This page is reached through the site-link router, the same route a web page link takes.
        Activity browse = link("https://rides.example/motora/index.php?p=viagens");
        RecyclerView trips = browse.findViewById(R.id.recyclerView);
        // The list is loaded once it holds as many rows as the store has open trips.
        waitUntil(() -> count(trips) == store().where("viagens_trips", t -> "open".equals(t.optString("status"))).size());
        JSONObject trip = store().byId("viagens_trips", 102);
        // The trip row is located by its route title rather than by position.
        View row = rowWhere(trips, R.id.itemTitle, v -> text(v).equals("Santos, SP → São Paulo, SP"));
        // Without paid access, the action opens the subscription screen instead of filing a
        // request, as the next assertions check.
        row.findViewById(R.id.actionBtn).performClick();
        waitUntil(() -> shadowOf(browse).peekNextStartedActivity() != null);
        assertEquals(PassengerViagensSubscriptionActivity.class.getName(),
                shadowOf(browse).peekNextStartedActivity().getComponent().getClassName());
        Activity sub = next(browse);
        // The first settings row holds the passenger plan amount shown on the subscription screen.
        JSONObject plan = store().all("viagens_settings").get(0);
        String price = sub.getString(R.string.viagens_plan_price, JsonUtil.money(plan.optDouble("viagens_passenger_amount")));
        waitUntil(() -> text(sub, R.id.planInfo).equals(price));
        // Pay is enabled because passenger 1 has no paid access yet.
        assertTrue(sub.findViewById(R.id.btnPay).isEnabled());

        sub.findViewById(R.id.btnPay).performClick();
        waitUntil(() -> shadowOf(sub).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent. A VIEW action means the checkout opens
        // outside the app.
        Intent pay = shadowOf(sub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // Opening the checkout leaves exactly one pending checkout for user 1.
        assertEquals(1, store().where("viagens_checkouts", c -> c.optInt("user_id") == 1 && "pending".equals(c.optString("status"))).size());
        // Opening the checkout pays nothing: access stays off and the seat is still refused.
        Activity again = start(new Intent(sub, PassengerViagensSubscriptionActivity.class));
        // A fresh subscription screen still shows the price with pay enabled, and no request
        // exists for trip 102.
        waitUntil(() -> text(again, R.id.planInfo).equals(price));
        assertTrue(again.findViewById(R.id.btnPay).isEnabled());
        assertTrue(store().where("viagens_requests", r -> r.optInt("trip_id") == 102).isEmpty());

        // Paid (set here by the test, as the payment side would): the seat request goes through.
        store().insert("viagens_access", new JSONObject().put("user_id", 1).put("access_type", "passageiro").put("status", "paid"));
        // The same detached row is clicked again. With access now paid, the request is filed and a
        // toast confirms it.
        row.findViewById(R.id.actionBtn).performClick();
        waitUntil(() -> toast().equals(browse.getString(R.string.viagens_requested)));
        // The new request for this trip and passenger starts as pending.
        assertEquals("pending", store().where("viagens_requests", r -> r.optInt("trip_id") == trip.optInt("id")
                && r.optInt("passenger_id") == 1).get(0).optString("status"));
    }

    @Test
    public void myRequestsAgreeAndChatWithTheDriver() {
        // The drawer's Viagens item opens the passenger's own requests.
        Activity mine = menu(R.id.nav_viagens);
        RecyclerView list = mine.findViewById(R.id.recyclerView);
        // Loading is complete when the row count equals passenger 1's requests in the store.
        waitUntil(() -> count(list) == store().where("viagens_requests", r -> r.optInt("passenger_id") == 1).size());
        JSONObject req = store().byId("viagens_requests", 101);
        // The row with a visible agree button is expected to be request 101, which the following
        // waits read.
        View row = rowWhere(list, R.id.agreeBtn, v -> v.getVisibility() == View.VISIBLE);
        row.findViewById(R.id.agreeBtn).performClick();
        // Agreeing sets passenger_agreed to 1 on the stored request.
        waitUntil(() -> req.optInt("passenger_agreed") == 1);
        // After the list reloads, no row shows the agree button any more.
        waitUntil(() -> rowWhere(list, R.id.agreeBtn, v -> v.getVisibility() == View.VISIBLE) == null);

        row.findViewById(R.id.chatBtn).performClick();
        // peek leaves the intent in place for next() to consume and start.
        Intent open = shadowOf(mine).peekNextStartedActivity();
        assertEquals(PassengerViagensChatActivity.class.getName(), open.getComponent().getClassName());
        Activity chat = next(mine);
        RecyclerView msgs = chat.findViewById(R.id.chatList);
        // The thread opens with one seeded message from user 2, shown as "sender name: text".
        waitUntil(() -> count(msgs) == 1);
        assertEquals(user(2).optString("name") + ": Bom dia! Saio pontualmente às 8h.", text(row(msgs, 0)));
        ((TextView) chat.findViewById(R.id.messageInput)).setText("Combinado, até lá!");
        // Sending adds a second row with the passenger's own name and a second stored message for
        // request 101.
        chat.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> count(msgs) == 2);
        assertEquals("Ana Souza: Combinado, até lá!", text(row(msgs, 1)));
        assertEquals(2, store().where("viagens_messages", m -> m.optInt("request_id") == 101).size());
    }

    @Test
    public void rideChatShowsTheThreadAndSurvivesClosingDuringAPoll() throws Exception {
        // Ride 960 is under way between passenger 1 and driver 2, so the chat has a ride to post
        // to.
        store().insert("rides", new JSONObject().put("id", 960).put("passenger_id", 1).put("driver_id", 2)
                .put("status", "EM_ANDAMENTO").put("origin_text", "Rua A").put("destination_text", "Rua B"));
        Intent i = new Intent(app(), PassengerRideChatActivity.class).putExtra("ride_id", 960);
        // The chat is built directly with the ride_id extra rather than through a menu.
        Activity chat = Robolectric.buildActivity(PassengerRideChatActivity.class, i).setup().get();
        ((TextView) chat.findViewById(R.id.chatInput)).setText("Estou no portão azul");
        // The message is posted, shown with the "Você" prefix, and stored once for ride 960.
        chat.findViewById(R.id.btnSendChat).performClick();
        RecyclerView msgs = chat.findViewById(R.id.chatList);
        waitUntil(() -> count(msgs) == 1);
        assertEquals("Você: Estou no portão azul", text(row(msgs, 0)));
        assertEquals(1, store().where("ride_chat", m -> m.optInt("ride_id") == 960).size());
        chat.finish();

        // The server holds its answer (the test keeps the store) until the screen is gone.
        ActivityController<PassengerRideChatActivity> c = Robolectric.buildActivity(PassengerRideChatActivity.class, i);
        // The lock on the store holds the server's answer. The screen is set up, given 300 ms to
        // send its request, and destroyed while that request is still waiting.
        synchronized (store()) {
            c.setup();
            Thread.sleep(300);
            c.pause().stop().destroy();
        }
        // Waiting a second after the lock is released lets the held answer arrive after the
        // destroy. Idling the main looper for ten seconds then runs any callbacks and later polls
        // it triggers. The test passes if none of them throws.
        long until = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > until);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }
}
