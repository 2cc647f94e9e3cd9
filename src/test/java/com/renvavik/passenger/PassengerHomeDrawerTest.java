/*
 * Tests the passenger home's role gate and its drawer. For a passenger, the home stays open and
 * each drawer item starts its page, with logout last because it also clears the session. A ride
 * the passenger cancelled does not make the home start anything. A driver who opens the passenger
 * home is sent to the driver home.
 */
package com.renvavik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.ui.AppUpdatesActivity;
import com.renvavik.ui.LoginActivity;
import com.renvavik.ui.driver.DriverHomeActivity;
import com.renvavik.ui.passenger.PassengerDeliveriesActivity;
import com.renvavik.ui.passenger.PassengerEncontreMeActivity;
import com.renvavik.ui.passenger.PassengerFinancialActivity;
import com.renvavik.ui.passenger.PassengerHomeActivity;
import com.renvavik.ui.passenger.PassengerPrivacyActivity;
import com.renvavik.ui.passenger.PassengerProfileEditActivity;
import com.renvavik.ui.passenger.PassengerPromotionsActivity;
import com.renvavik.ui.passenger.PassengerRecordingsActivity;
import com.renvavik.ui.passenger.PassengerViagensMineActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the passenger's home behind the role gate, and its drawer opening every passenger page. */
@RunWith(RobolectricTestRunner.class)
public class PassengerHomeDrawerTest {

    @Test
    public void passengerHomeDrawerOpensEachPage() {
        Pax.start("passageiro@motora.test");
        PassengerHomeActivity home = Robolectric.buildActivity(PassengerHomeActivity.class).setup().get();
        // The condition is always true and is there only so that Pax.tick gets a turn before the
        // test checks that the home did not close.
        Pax.tick(() -> true);
        assertFalse(home.isFinishing());
        NavigationView nav = home.findViewById(R.id.navigationView);
        // items and pages are parallel arrays of ten entries each: item i must start pages[i].
        int[] items = {R.id.nav_entregas, R.id.nav_viagens, R.id.nav_perfil_editar, R.id.nav_financeiro,
                R.id.nav_encontre_me, R.id.nav_gravacoes, R.id.nav_promocoes, R.id.nav_privacidade,
                R.id.nav_app_updates, R.id.nav_logout};
        Class<?>[] pages = {PassengerDeliveriesActivity.class, PassengerViagensMineActivity.class,
                PassengerProfileEditActivity.class, PassengerFinancialActivity.class,
                PassengerEncontreMeActivity.class, PassengerRecordingsActivity.class,
                PassengerPromotionsActivity.class, PassengerPrivacyActivity.class, AppUpdatesActivity.class,
                LoginActivity.class};
        for (int i = 0; i < items.length; i++) {
            // The menu must report that it handled each item.
            assertTrue(nav.getMenu().performIdentifierAction(items[i], 0));
            // getNextStartedActivity takes the intent off the queue, so each pass sees only the
            // page its own item started.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(pages[i].getName(), next.getComponent().getClassName());
        }
        // Sair limpa a sessão.
        assertFalse(((MotoraApp) RuntimeEnvironment.getApplication()).getSessionStore().isLoggedIn());
    }

    @Test
    public void cancelledRideKeepsTheStartOnHome() throws Exception {
        Pax.start("passageiro@motora.test");
        int rideId = Pax.rideWithOffer();
        // The ride is cancelled through the API with an empty reason before the home is opened.
        assertTrue(((MotoraApp) RuntimeEnvironment.getApplication()).getApiClient().passengerCancelRide(rideId, "").ok);
        PassengerHomeActivity home = Robolectric.buildActivity(PassengerHomeActivity.class).setup().get();
        JSONObject ride = StubTestSupport.server().store().byId("rides", rideId);
        // The home is expected to set pax_seen_final on the cancelled ride, and the test waits for
        // that flag.
        Pax.tick(() -> ride.optBoolean("pax_seen_final"));
        Thread.sleep(500); // the answer reaches the Home
        // Running the main looper's queued tasks delivers any pending navigation, which gives the
        // null check below its meaning.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void driverIsSentToTheDriverHome() {
        Pax.start("motorista@motora.test");
        PassengerHomeActivity home = Robolectric.buildActivity(PassengerHomeActivity.class).setup().get();
        // The driver is turned away during setup: the home is already finishing, and its next
        // started activity is the driver home.
        assertTrue(home.isFinishing());
        assertEquals(DriverHomeActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
