/*
 * Drives each driver drawer page end to end: open it from the home drawer, wait for its
 * asynchronous load, act on its views, then check both the screen and the store for the effect.
 * Assertions lean on seeded data, with user id 2 as the driver logged in by the base setup.
 * Several tests write straight into the store to change what a later refresh or tap must show.
 */
package com.renvavik.driverpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.data.SessionStore;
import com.renvavik.ui.driver.DriverFretePanelActivity;
import com.renvavik.ui.driver.DriverHistoryActivity;
import com.renvavik.ui.driver.DriverHomeActivity;
import com.renvavik.ui.driver.DriverLifetimeFleetActivity;
import com.renvavik.ui.driver.DriverProfileEditActivity;
import com.renvavik.ui.driver.DriverPromotionsActivity;
import com.renvavik.ui.driver.DriverSwitchAccountActivity;
import com.renvavik.ui.driver.DriverViagensMineActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The driver pages that were missing: history, viagens, freight panel, profile, fleet, promotions, switch. */
@RunWith(RobolectricTestRunner.class)
public class DriverPagesTest extends DriverPageTestBase {

    @Test
    public void historyListsTheDriversFinishedRidesNewestFirst() {
        DriverHistoryActivity a = fromDrawer(R.id.nav_historico, DriverHistoryActivity.class);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // The list is complete only once all three of the driver's seeded rides are bound.
        StubTestSupport.waitUntil(() -> rv.getChildCount() == 3);
        // Row 0 is the newest ride; each row starts with the ride number, time and status, joined
        // by " · ".
        assertTrue(row(rv, 0), row(rv, 0).startsWith("#903 · 2024-05-04 18:10 · Cancelada pelo passageiro"));
        assertTrue(row(rv, 2), row(rv, 2).contains("Concluída\nAvenida Paulista"));
    }

    @Test
    public void viagensShowsTheAlertAndConfirmsASeatRequest() {
        DriverViagensMineActivity a = fromDrawer(R.id.nav_viagens, DriverViagensMineActivity.class);
        TextView banner = a.findViewById(R.id.alertsBanner);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Waits for both the list and the alert banner, since either may fill in first.
        StubTestSupport.waitUntil(() -> rv.getChildCount() > 0 && banner.getVisibility() == View.VISIBLE);
        assertTrue(text(banner), text(banner).startsWith("Ana Souza pediu 1 vaga(s)"));
        // The scan that follows walks rows until one shows a pending count of 1, the trip that
        // holds the seeded request.
        int trip = 0;
        while (!row(rv, trip).contains(str(R.string.driver_viagens_pending) + ": 1")) trip++;
        rv.getChildAt(trip).performClick();
        // Tapping the trip opens a dialog listing its requests; the click on position 0 is
        // simulated with a view built from the adapter.
        ListView requests = dialog().getListView();
        requests.performItemClick(requests.getAdapter().getView(0, null, requests), 0, 0);
        // confirm() taps the positive button on the latest showing dialog, the one opened by
        // picking the request.
        confirm();
        StubTestSupport.waitUntil(() -> banner.getVisibility() == View.GONE);
        assertEquals("accepted", store().byId("viagens_requests", 901).optString("status"));
    }

    private static void select(Spinner s, String label) {
        // More than one entry means the spinner has been filled beyond its initial content. The
        // loop keeps going after a match, so with duplicate labels the last one wins, and with no
        // match the selection stays as it was.
        StubTestSupport.waitUntil(() -> s.getCount() > 1);
        for (int i = 0; i < s.getCount(); i++) {
            if (label.equals(s.getItemAtPosition(i))) s.setSelection(i);
        }
    }

    private static List<JSONObject> brunosAds() {
        // Filters the city ads down to driver 2, the one logged in, to count what the panel added
        // or removed.
        return store().where("frete_city_ads", ad -> ad.optInt("driver_id") == 2);
    }

    /** The slot's row, scrolled into view (the screen holds about one card). */
    private static View slot(RecyclerView rv, int pos) {
        // A scroll only requests layout, so the holder is awaited; positions here are adapter
        // positions, unlike row(), which reads attached children.
        rv.scrollToPosition(pos);
        StubTestSupport.waitUntil(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test
    public void fretePanelRefusesAnAdWithoutCityThenAddsAndDeletesOne() {
        DriverFretePanelActivity a = fromDrawer(R.id.nav_frete_panel, DriverFretePanelActivity.class);
        assertEquals(str(R.string.nav_frete_panel), title(a));
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Slot 0 holds the driver's seeded ad; slot 1 is the empty one with an add button.
        StubTestSupport.waitUntil(() -> text(slot(rv, 0).findViewById(R.id.itemTitle)).equals("São Paulo — SP · Pinheiros"));
        slot(rv, 1).findViewById(R.id.btnAdd).performClick();
        AlertDialog d = dialog();
        // Confirming with no city gives a toast and leaves the dialog open, so the same dialog is
        // filled next.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(str(R.string.frete_ad_city_required), toast());
        // The state is picked first; the city spinner is then awaited until it has entries to
        // choose from.
        select(d.findViewById(R.id.dlgUf), "SP");
        select(d.findViewById(R.id.dlgCity), "Santos");
        ((TextView) d.findViewById(R.id.dlgBairro)).setText("Gonzaga");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubTestSupport.waitUntil(() -> text(slot(rv, 1).findViewById(R.id.itemTitle)).equals("Santos — SP · Gonzaga"));
        assertEquals(2, brunosAds().size());
        slot(rv, 1).findViewById(R.id.btnDelete).performClick();
        confirm();
        StubTestSupport.waitUntil(() -> slot(rv, 1).findViewById(R.id.btnAdd).getVisibility() == View.VISIBLE);
        assertEquals(1, brunosAds().size());
    }

    @Test
    public void profileRefusesAnEmptyNameAndTakesANewPhoneOnlyWithItsCode() {
        DriverProfileEditActivity a = fromDrawer(R.id.nav_perfil_editar, DriverProfileEditActivity.class);
        TextView name = a.findViewById(R.id.fName), phone = a.findViewById(R.id.fPhone);
        TextView plate = a.findViewById(R.id.fVehiclePlate), otp = a.findViewById(R.id.fOtp);
        View save = a.findViewById(R.id.btnSaveProfile);
        StubTestSupport.waitUntil(() -> text(name).equals("Bruno Lima"));
        assertEquals("ABC1D23", text(plate));
        name.setText("");
        save.performClick();
        // The toast is asserted without waiting, so the empty name is refused synchronously.
        assertEquals(str(R.string.register_full_name_required), toast());

        name.setText("Bruno Lima");
        phone.setText("11990000088");
        plate.setText("XYZ2E45");
        // A changed phone makes the save ask for a code first; the store keeps the old number
        // until the code is given.
        save.performClick();
        StubTestSupport.waitUntil(() -> str(R.string.profile_otp_sent).equals(toast()));
        JSONObject user = store().byId("users", 2);
        assertEquals("11990000002", user.optString("phone"));
        List<JSONObject> codes = store().all("contact_changes");
        // The most recent contact_changes row holds the code just sent.
        otp.setText(codes.get(codes.size() - 1).optString("code"));
        save.performClick();
        StubTestSupport.waitUntil(() -> str(R.string.saved_ok).equals(toast()));
        // Reads the user object fetched before the save, not a fresh lookup; the plate below is
        // applied by the same coded save.
        assertEquals("11990000088", user.optString("phone"));
        assertEquals("XYZ2E45", store().find("driver_profiles", "user_id", 2).optString("vehicle_plate"));
    }

    @Test
    public void lifetimeFleetCountsOnlineAndOfflineDrivers() throws Exception {
        // Logs in as the second seeded driver after setup's login, so the page is seen from that
        // account.
        StubTestSupport.login("motorista2@motora.test");
        DriverLifetimeFleetActivity a = fromDrawer(R.id.nav_lifetime_fleet, DriverLifetimeFleetActivity.class);
        TextView summary = a.findViewById(R.id.fleetSummary);
        // The summary arguments go from (0, 2) to (1, 1) once user 2 is marked online: one driver
        // moves from the second count to the first.
        StubTestSupport.waitUntil(() -> text(summary).equals(str(R.string.driver_fleet_summary, 0, 2)));
        // The write goes straight into the store, so only the refresh tap can bring it to the
        // screen.
        store().byId("users", 2).put("is_online", 1);
        a.findViewById(R.id.btnFleetRefresh).performClick();
        StubTestSupport.waitUntil(() -> text(summary).equals(str(R.string.driver_fleet_summary, 1, 1)));
    }

    @Test
    public void promotionsShowCodeQrAndReferralsAndShareTheLink() throws Exception {
        DriverPromotionsActivity a = fromDrawer(R.id.nav_promocoes, DriverPromotionsActivity.class);
        TextView code = a.findViewById(R.id.promoCode);
        StubTestSupport.waitUntil(() -> !text(code).isEmpty());
        // The expected count comes from the store rather than a fixed number.
        int referred = store().where("referrals", r -> r.optInt("referrer_id") == 2).size();
        assertEquals(String.valueOf(referred), text(a.findViewById(R.id.promoCount)));
        // The expected link is the server base URL plus the registration path, with the shown code
        // as ref.
        String link = StubTestSupport.server().baseUrl() + "/cadastro.php?ref=" + text(code);
        assertEquals(link, text(a.findViewById(R.id.promoLink)));
        assertNotNull(((ImageView) a.findViewById(R.id.promoQrImage)).getDrawable());

        store().insert("referrals", new JSONObject().put("referrer_id", 2).put("referred_name", "Paula Nunes")
                .put("phone_last4", "5555").put("created_at", "2024-06-01 10:00:00").put("completed_rides", 2));
        // The referral inserted above only shows after this tap reloads the list.
        a.findViewById(R.id.btnReferrals).performClick();
        TextView list = a.findViewById(R.id.referralsList);
        // Each line is name, masked last four phone digits, the stored timestamp as
        // day/month/year, and the ride count.
        StubTestSupport.waitUntil(() -> text(list).startsWith("Paula Nunes · ****5555 · 01/06/2024 · 2 corrida(s)\n"));

        a.findViewById(R.id.btnShare).performClick();
        // Sharing starts a chooser, whose EXTRA_INTENT carries the actual send intent with the
        // text.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test
    public void switchAccountEntersAnotherDriverAndHomeOffersTheExit() throws Exception {
        // Puts the logged-in driver's email into a switch group, which lets the page list the
        // other driver.
        store().insert("switch_accounts", new JSONObject().put("email", "motorista@motora.test").put("label", "Frota"));
        DriverSwitchAccountActivity a = fromDrawer(R.id.nav_switch_account, DriverSwitchAccountActivity.class);
        RecyclerView list = a.findViewById(R.id.switchDriversList);
        // The single row is the other driver, with name and email on separate lines.
        StubTestSupport.waitUntil(() -> list.getChildCount() == 1);
        assertTrue(row(list, 0).startsWith("Eva Rocha\nmotorista2@motora.test"));
        list.getChildAt(0).performClick();
        confirm();
        StubTestSupport.waitUntil(a::isFinishing);
        SessionStore session = ((MotoraApp) RuntimeEnvironment.getApplication()).getSessionStore();
        assertTrue(session.isDriverSwitchActive());
        assertEquals("motorista2@motora.test",
                ((MotoraApp) RuntimeEnvironment.getApplication()).getApiClient().me().json.optString("email"));
        // A home built after the switch shows the exit item in its drawer.
        NavigationView nav = home().findViewById(R.id.navigationView);
        StubTestSupport.waitUntil(() -> nav.getMenu().findItem(R.id.nav_switch_exit).isVisible());
        assertEquals(DriverHomeActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
