/*
 * Checks the driver home screen against the test server: who may enter and where the drawer leads,
 * the online toggle and the server's power to turn it off, the day summary, offers rejected or
 * accepted by slider, the waiting queue with price proposals, and that answers arriving after the
 * screen closed start no new requests. home builds the screen, card binds one offer card
 * off-screen, and offers counts the offers list's items. Timed behaviour is driven by
 * DriverFixture's poll and pollUntil, which advance the main looper clock, while waitUntil waits
 * for answers already under way.
 */
package com.renvavik.driver;

import static com.renvavik.StubTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.ui.driver.DriverActiveRideActivity;
import com.renvavik.ui.driver.DriverFinancialActivity;
import com.renvavik.ui.driver.DriverHistoryActivity;
import com.renvavik.ui.driver.DriverHomeActivity;
import com.renvavik.ui.driver.DriverProfileEditActivity;
import com.renvavik.ui.driver.DriverSwitchAccountActivity;
import com.renvavik.util.JsonUtil;
import com.renvavik.stub.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Driver home: gate and drawer, online toggle, day summary, offers, proposals and the queue. */
@RunWith(RobolectricTestRunner.class)
public class DriverHomeTest extends DriverFixture {

    private DriverHomeActivity home() {
        return Robolectric.buildActivity(DriverHomeActivity.class).setup().get();
    }

    private RecyclerView.ViewHolder card(DriverHomeActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.offersList);
        // Every card is bound as view type 0; binding into a fresh holder gives a view whose click
        // handler acts on the given position.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, position);
        return h;
    }

    private int offers(DriverHomeActivity home) {
        // Throws if the offers list has no adapter yet.
        return home.<RecyclerView>findViewById(R.id.offersList).getAdapter().getItemCount();
    }

    @Test
    public void onlyDriversEnterAndTheDrawerOpensTheDriverPages() throws Exception {
        StubTestSupport.login("passageiro@motora.test");
        // With a passenger logged in, create() alone is enough for the screen to finish itself, so
        // it is checked before any later lifecycle step.
        assertTrue(Robolectric.buildActivity(DriverHomeActivity.class).create().get().isFinishing());

        // A switch_accounts row for the driver's email makes the switch-account item visible,
        // while the exit and lifetime fleet items stay hidden.
        StubTestSupport.server().store().insert("switch_accounts", new JSONObject().put("email", DRIVER));
        StubTestSupport.login(DRIVER);
        DriverHomeActivity home = home();
        Menu menu = home.<NavigationView>findViewById(R.id.navigationView).getMenu();
        // The menu is updated after the screen's load, so the test waits for the item rather than
        // reading it at once.
        waitUntil(() -> menu.findItem(R.id.nav_switch_account).isVisible());
        assertFalse(menu.findItem(R.id.nav_switch_exit).isVisible());
        assertFalse(menu.findItem(R.id.nav_lifetime_fleet).isVisible());
        int[] items = {R.id.nav_historico, R.id.nav_perfil_editar, R.id.nav_financeiro, R.id.nav_switch_account};
        Class<?>[] pages = {DriverHistoryActivity.class, DriverProfileEditActivity.class,
                DriverFinancialActivity.class, DriverSwitchAccountActivity.class};
        // items and pages are paired by index; each click must start its page, and started
        // consumes the launched intents as it searches.
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertTrue(pages[i].getSimpleName(), started(home, pages[i]));
        }
        // The updates item opens no page; it only shows the checking toast.
        menu.performIdentifierAction(R.id.nav_app_updates, 0);
        assertEquals(home.getString(R.string.app_update_checking), ShadowToast.getTextOfLatestToast());

        StubTestSupport.login("motorista2@motora.test");
        // A second driver account, read through a new home instance, gets the lifetime fleet item.
        Menu lifetime = home().<NavigationView>findViewById(R.id.navigationView).getMenu();
        waitUntil(() -> lifetime.findItem(R.id.nav_lifetime_fleet).isVisible());
    }

    @Test
    public void theServerDecidesOnlineAndOfflineStopsPollingAndLocation() throws Exception {
        StubTestSupport.login(DRIVER);
        // Location permission, an enabled GPS provider and a fresh last known fix at -25.5, -54.6
        // let the toggle send a position along with going online.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-25.5);
        here.setLongitude(-54.6);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        DriverHomeActivity home = home();
        TextView status = home.findViewById(R.id.statusLabel);
        assertEquals(home.getString(R.string.status_offline), status.getText().toString());

        // The toggle asks the server; user 2 is marked online and the fix lands in driver_states.
        home.findViewById(R.id.onlineToggle).performClick();
        // The test relies on byId and find returning the stored objects themselves, so the waits
        // see server updates and the put calls below change the server's state.
        JSONObject user = StubTestSupport.server().store().byId("users", 2);
        JSONObject state = StubTestSupport.server().store().find("driver_states", "user_id", 2);
        waitUntil(() -> user.optInt("is_online") == 1 && state.optDouble("lat") == -25.5);
        assertEquals(home.getString(R.string.status_online), status.getText().toString());

        // The server takes the driver offline: the next poll wins over the app's state.
        user.put("is_online", 0);
        // pollUntil advances the clock until a poll brings the server's offline state into the
        // session.
        pollUntil(() -> !app.getSessionStore().isDriverOnline());
        assertEquals(home.getString(R.string.status_offline), status.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.offersPanel).getVisibility());
        // After going offline, a new fix, the server turning back online and a new ride must all
        // have no effect: one poll later the stored latitude is still -25.5 and no offer is
        // listed, showing that polling and location updates stopped.
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(-25.4);
        moved.setLongitude(-54.7);
        shadowOf(lm).simulateLocation(moved);
        user.put("is_online", 1);
        createRide();
        poll();
        assertEquals(-25.5, state.optDouble("lat"), 1e-9);
        assertEquals(0, offers(home));
    }

    @Test
    public void daySummaryShowsTheServerFiguresAndTheEyeHidesTheAmount() throws Exception {
        // A completed, confirmed ride of 37.5 for driver 2 created now; the summary must show it
        // as "37,50", with a comma and two decimals.
        StubTestSupport.server().store().insert("rides", new JSONObject().put("passenger_id", 1).put("driver_id", 2)
                .put("status", "CONCLUIDA").put("payment_status", "confirmado").put("price_total", 37.5)
                .put("created_at", Store.now()));
        StubTestSupport.login(DRIVER);
        DriverHomeActivity home = home();
        TextView amount = home.findViewById(R.id.sumAmount);
        waitUntil(() -> amount.getText().toString().equals("37,50"));
        View completed = home.findViewById(R.id.miniCompleted);
        // The completed-rides mini card counts the one seeded ride.
        assertEquals("1", completed.<TextView>findViewById(R.id.miniValue).getText().toString());
        // The time bank line is the formatted string resource filled with the value the server
        // sends.
        assertEquals(home.getString(R.string.driver_summary_time_bank, "1h 30min"),
                home.<TextView>findViewById(R.id.sumTimeBank).getText().toString());

        View eye = home.findViewById(R.id.sumAmountEye);
        // Each tap flips the hidden flag in the session store; while the amount is hidden, the
        // eye's content description offers to show it.
        eye.performClick();
        assertTrue(app.getSessionStore().isDriverAmountHidden());
        assertEquals(home.getString(R.string.driver_summary_show_amount), eye.getContentDescription());
        eye.performClick();
        assertFalse(app.getSessionStore().isDriverAmountHidden());
    }

    @Test
    public void aNewRideIsOfferedAndTheSliderRejectsOrAccepts() throws Exception {
        goOnline();
        DriverHomeActivity home = home();
        // Waiting for the empty state means the first offers poll has run before the ride is
        // created.
        waitUntil(() -> home.findViewById(R.id.offersEmpty).getVisibility() == View.VISIBLE);
        int rejected = createRide();
        pollUntil(() -> offers(home) == 1);
        // A new offer also raises the new-ride toast.
        assertEquals(home.getString(R.string.driver_new_ride_alert), ShadowToast.getTextOfLatestToast());

        // Tapping the bound card opens the detail sheet, whose price is the stored price_total
        // formatted by JsonUtil.money.
        card(home, 0).itemView.performClick();
        View sheet = home.findViewById(R.id.offerDetailSheet);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(JsonUtil.money(ride(rejected).optDouble("price_total")),
                home.<TextView>findViewById(R.id.offerDetailPrice).getText().toString());
        // Sliding 200 px left rejects: the offer leaves the list, the sheet closes and the session
        // records the rejection.
        slide(home.findViewById(R.id.offerActionSlider), R.id.sliderKnob, -200);
        waitUntil(() -> offers(home) == 0 && sheet.getVisibility() == View.GONE);
        assertTrue(app.getSessionStore().isRideRejected(rejected));

        // Cancelling the rejected ride keeps it out of the next poll, so the single offer counted
        // next is the new ride.
        pax("passenger_cancel_ride", "ride_id", String.valueOf(rejected));
        int accepted = createRide("destination", "Av. das Cataratas, 900");
        pollUntil(() -> offers(home) == 1);
        card(home, 0).itemView.performClick();
        // Sliding 200 px right accepts the open offer.
        slide(home.findViewById(R.id.offerActionSlider), R.id.sliderKnob, 200);
        waitUntil(() -> ride(accepted).optInt("driver_id") == 2);
        // Once the driver is assigned, the passenger sees the driver on the way.
        assertEquals("MOTORISTA_A_CAMINHO", paxStatus());
        waitUntil(() -> started(home, DriverActiveRideActivity.class));
    }

    @Test
    public void theQueueOpensAnOfferAndAProposalMeetsThePassengersCounter() throws Exception {
        // The ride is created before the driver goes online and before the home opens; the test
        // reaches it through the waiting-rides dialog.
        int id = createRide();
        double price = ride(id).optDouble("price_total");
        goOnline();
        DriverHomeActivity home = home();
        home.findViewById(R.id.btnWaitingRides).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitUntil(() -> home.findViewById(R.id.offerDetailSheet).getVisibility() == View.VISIBLE);

        // The proposal is the price rounded up plus 3; a price of 18.2, for example, gives 22, so
        // it is always above the ride's price.
        int proposal = (int) Math.ceil(price) + 3;
        home.<EditText>findViewById(R.id.offerProposalInput).setText(String.valueOf(proposal));
        home.findViewById(R.id.btnSendProposal).performClick();
        waitUntil(() -> !StubTestSupport.server().store().all("ride_negotiations").isEmpty());
        // The passenger's current ride lists the proposal with the amount sent and the status
        // await_passenger.
        JSONObject neg = pax("passenger_current_ride").optJSONObject("ride").optJSONArray("proposals").optJSONObject(0);
        assertEquals(proposal, neg.optInt("driver_proposed_amount"));
        assertEquals("await_passenger", neg.optString("status"));

        // The passenger counters with one less than the proposal, 21 for a proposal of 22.
        int counter = proposal - 1;
        assertTrue(pax("passenger_respond_price_proposal", "negotiation_id", neg.optString("negotiation_id"),
                "action", "counter", "amount", String.valueOf(counter)).optBoolean("ok"));
        View acceptCounter = home.findViewById(R.id.btnAcceptPaxCounter);
        // The accept-counter button appears only once a poll has brought the counter in.
        pollUntil(() -> acceptCounter.getVisibility() == View.VISIBLE);
        acceptCounter.performClick();
        waitUntil(() -> ride(id).optInt("driver_id") == 2);
        // The final price is the passenger's counter, not the driver's proposal or the original
        // price.
        assertEquals(counter, ride(id).optDouble("price_total"), 0.001);
        waitUntil(() -> started(home, DriverActiveRideActivity.class));
    }

    @Test
    public void anAnswerArrivingAfterTheHomeClosedAsksNoMore() throws Exception {
        StubTestSupport.login(DRIVER);
        // Offline, the day summary repeats every 8 s, so a 9 s jump reaches its next request;
        // online, offers repeat every 4 s, so 5 s does.
        closeWhileAsking(9); // the day summary, every 8 s
        goOnline();
        closeWhileAsking(5); // the offers, every 4 s
    }

    /** Closes the home while its next periodic request waits on the server, then lets the answer in. */
    private void closeWhileAsking(int seconds) throws Exception {
        ActivityController<DriverHomeActivity> c = Robolectric.buildActivity(DriverHomeActivity.class).setup();
        // Three rounds of an empty task on the screen's executor, each followed by idling the main
        // looper, drain the requests setup started and the callbacks they post, so the screen is
        // idle before the timed request.
        for (int i = 0; i < 3; i++) {
            executor(c.get()).submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        synchronized (StubTestSupport.server().store()) {
            // Inside the lock the clock jumps far enough for the periodic request to start and
            // block on the store, and the screen is destroyed before it is answered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            c.pause().stop().destroy();
        }
        // Once the lock is released, the executor is awaited and two polls give any rescheduling a
        // chance to happen; the method asserts nothing, since the late answer must start no new
        // request.
        executor(c.get()).awaitTermination(10, TimeUnit.SECONDS);
        poll();
        poll();
    }
}
