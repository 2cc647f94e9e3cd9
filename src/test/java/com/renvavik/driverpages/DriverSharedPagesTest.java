/*
 * Checks the driver pages for finances, manual ride opening, privacy text, account deletion and
 * device tracking, mostly by opening each from the drawer, waiting for its asynchronous load and
 * comparing screen and store. Two tests build a page directly to keep its ActivityController and
 * destroy the page while a request is in flight. One holds the store's lock to keep the answer
 * back until the page is closing and expects its toast anyway; the other only expects that nothing
 * throws.
 */
package com.renvavik.driverpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.ui.driver.DriverAccountDeletionActivity;
import com.renvavik.ui.driver.DriverBaseActivity;
import com.renvavik.ui.driver.DriverEncontreMeActivity;
import com.renvavik.ui.driver.DriverFinancialActivity;
import com.renvavik.ui.driver.DriverOpenRideActivity;
import com.renvavik.ui.driver.DriverPrivacyActivity;
import com.renvavik.util.DeviceTrackHelper;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraLinkRouter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/** The driver pages the first commit holds: financial, open ride, privacy, deletion, Encontre-me. */
@RunWith(RobolectricTestRunner.class)
public class DriverSharedPagesTest extends DriverPageTestBase {

    private static List<JSONObject> openDebts() {
        // Unpaid means any status other than "paid", including a missing one, which optString
        // reads as empty.
        return store().where("debts", d -> d.optInt("driver_id") == 2 && !d.optString("status").equals("paid"));
    }

    @Test
    public void financialShowsUnpaidPlanWalletAndSettlesDebts() {
        DriverFinancialActivity a = fromDrawer(R.id.nav_financeiro, DriverFinancialActivity.class);
        LinearLayout debts = a.findViewById(R.id.debtsContainer);
        // The expected card count is taken from the store before the page has loaded.
        int open = openDebts().size();
        StubTestSupport.waitUntil(() -> debts.getChildCount() == open);
        // JsonUtil.money formats the expected plan price and wallet balance, so the test follows
        // the app's own money formatting.
        assertEquals(str(R.string.driver_finance_sub_inactive, JsonUtil.money(59.9)), text(a.findViewById(R.id.subscriptionStatus)));
        assertEquals(str(R.string.driver_finance_wallet, JsonUtil.money(11.6)), text(a.findViewById(R.id.walletBalance)));
        a.findViewById(R.id.btnPaySubscription).performClick();
        assertEquals(StubTestSupport.server().baseUrl() + "/assinatura-motorista.php",
                shadowOf(a).getNextStartedActivity().getDataString());

        // Cards are found by title rather than by position, since settling one shifts the others.
        debts.getChildAt(card(debts, 901)).findViewById(R.id.debtPaidBtn).performClick();
        confirm();
        // A paid debt's card leaves the list, so card() returning -1 marks success.
        StubTestSupport.waitUntil(() -> card(debts, 901) < 0);
        assertEquals("paid", store().byId("debts", 901).optString("status"));

        // Reactivating the passenger settles what she owes this driver for that ride.
        debts.getChildAt(card(debts, 902)).findViewById(R.id.debtReactivateBtn).performClick();
        confirm();
        StubTestSupport.waitUntil(() -> card(debts, 902) < 0);
        assertEquals("paid", store().byId("debts", 902).optString("status"));
        assertEquals(open - 2, openDebts().size());
    }

    @Test
    public void financialShowsRealsWithADecimalCommaOnABrazilianPhone() {
        Locale before = Locale.getDefault();
        // Locale.setDefault changes the JVM-wide default, so the finally block puts the old one
        // back for later tests.
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            DriverFinancialActivity a = fromDrawer(R.id.nav_financeiro, DriverFinancialActivity.class);
            StubTestSupport.waitUntil(() -> text(a.findViewById(R.id.walletBalance)).contains("R$"));
            // With the Brazilian locale the balance 11.6 reads "R$ 11,60": a decimal comma and two
            // decimals.
            assertEquals(str(R.string.driver_finance_wallet, "R$ 11,60"), text(a.findViewById(R.id.walletBalance)));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aDebtPaidAnswerArrivingAfterThePageClosedIsHarmless() throws Exception {
        // Built directly instead of from the drawer, to keep the controller that later destroys
        // the page.
        ActivityController<DriverFinancialActivity> c = Robolectric.buildActivity(DriverFinancialActivity.class).setup();
        LinearLayout debts = c.get().findViewById(R.id.debtsContainer);
        StubTestSupport.waitUntil(() -> card(debts, 901) >= 0);
        debts.getChildAt(card(debts, 901)).findViewById(R.id.debtPaidBtn).performClick();
        // Holding the store's monitor through the confirm keeps the request from completing before
        // the block ends.
        synchronized (store()) {
            confirm();
            shadowOf(Looper.getMainLooper()).idle(); // the request waits on the server
        }
        // Reading the private executor by reflection ties the test to that field name;
        // getDeclaredField throws if it changes.
        Field executor = DriverBaseActivity.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(c.get())).submit(() -> { }).get(); // the answer is queued
        // The page is destroyed with the answer still queued, so the answer lands after the page
        // has ended.
        c.pause().stop().destroy();
        StubTestSupport.waitUntil(() -> str(R.string.driver_finance_paid_ok).equals(toast()));
    }

    /** Index of the debt card of the ride, or -1. */
    private static int card(LinearLayout debts, int rideId) {
        for (int i = 0; i < debts.getChildCount(); i++) {
            TextView title = debts.getChildAt(i).findViewById(R.id.debtTitle);
            // The trailing space keeps ride 901 from matching a title for ride 9010; children
            // without a debtTitle view are skipped.
            if (title != null && text(title).startsWith("Corrida #" + rideId + " ")) return i;
        }
        return -1;
    }

    /** Types into an address field, waits for the suggestions and picks the first one. */
    private static void pick(DriverOpenRideActivity a, int field, int list, String query, String resolved) {
        EditText f = a.findViewById(field);
        RecyclerView rv = a.findViewById(list);
        f.setText(""); // a field picked before neither searches its old text nor keeps its old rows
        f.requestFocus();
        f.setText(query);
        // Moves the main looper clock 300 ms ahead, so work posted with a delay while typing can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        StubTestSupport.waitUntil(() -> rv.getVisibility() == View.VISIBLE && rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        // Picking a suggestion replaces the typed query with the resolved address.
        StubTestSupport.waitUntil(() -> f.getText().toString().equals(resolved));
    }

    @Test
    public void openRideRefusesAMissingFieldThenSendsTheRideToThePassenger() {
        DriverOpenRideActivity a = fromDrawer(R.id.nav_abrir_corrida, DriverOpenRideActivity.class);
        assertEquals(str(R.string.nav_abrir_corrida), title(a));
        // With every field empty, sending is refused with a toast.
        a.findViewById(R.id.btnSend).performClick();
        assertEquals(str(R.string.driver_open_required), toast());

        pick(a, R.id.fOrigin, R.id.originSuggestions, "Rodoviária", "Av. Costa e Silva, 1601 - Foz do Iguaçu");
        pick(a, R.id.fDestination, R.id.destSuggestions, "Aeroporto", "BR-469, km 16,5 - Foz do Iguaçu");
        ((TextView) a.findViewById(R.id.fAgreedPrice)).setText("25,50");
        ((TextView) a.findViewById(R.id.fPaxName)).setText("Rita Paz");
        ((TextView) a.findViewById(R.id.fPaxPhone)).setText("45999990000");
        // The route is calculated before sending, and its text is kept to detect a later reroute.
        a.findViewById(R.id.btnCalcRoute).performClick();
        StubTestSupport.waitUntil(() -> !text(a.findViewById(R.id.routeInfo)).isEmpty());
        String airport = text(a.findViewById(R.id.routeInfo));
        // A destination changed after the route is routed again before the ride is sent.
        pick(a, R.id.fDestination, R.id.destSuggestions, "Catedral", "Praça Getúlio Vargas, 100 - Centro, Foz do Iguaçu");
        a.findViewById(R.id.btnSend).performClick();
        // Changing the destination after routing makes the send refuse with a calculate-first
        // toast.
        assertEquals(str(R.string.driver_open_calc_first), toast());
        // The route text then changes without another tap on the route button, and the next send
        // goes through.
        StubTestSupport.waitUntil(() -> !text(a.findViewById(R.id.routeInfo)).equals(airport));
        a.findViewById(R.id.btnSend).performClick();
        StubTestSupport.waitUntil(a::isFinishing);
        assertEquals(str(R.string.driver_open_sent), toast());
        // The first manual opening row is taken as this ride, so the store must hold none before
        // it.
        JSONObject opening = store().all("manual_openings").get(0);
        assertEquals("sent", opening.optString("status"));
        assertEquals(2, opening.optInt("driver_id"));
        // The price typed as "25,50" with a comma is stored as 25.5.
        assertEquals(25.5, opening.optDouble("agreed_price"), 0.001);
        assertEquals("45999990000", opening.optString("passenger_phone"));
    }

    @Test
    public void privacyShowsTheLegalTextInParagraphs() {
        DriverPrivacyActivity a = fromDrawer(R.id.nav_privacidade, DriverPrivacyActivity.class);
        TextView content = a.findViewById(R.id.contentText);
        StubTestSupport.waitUntil(() -> !text(content).isEmpty());
        String privacy = store().find("legal_texts", "page", "privacy").optString("text");
        // The page shows the stored privacy text trimmed of outer whitespace, and the blank lines
        // between paragraphs survive.
        assertEquals(privacy.trim(), text(content));
        assertTrue(text(content).contains("\n\n"));
    }

    @Test
    public void deletionLinkStartsARequestRefusesAWrongCodeAndQueuesIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The page is opened with the intent the router builds for a web link, not from the
        // drawer.
        Intent link = MotoraLinkRouter.route(app, Uri.parse("https://rides.example/motora/exclusao-cadastro.php"),
                ((MotoraApp) app).getSessionStore());
        DriverAccountDeletionActivity a = Robolectric.buildActivity(DriverAccountDeletionActivity.class, link).setup().get();
        ((TextView) a.findViewById(R.id.fReason)).setText("Vou parar de dirigir");
        a.findViewById(R.id.btnStart).performClick();
        // Starting the request reveals the code form and sends a code.
        StubTestSupport.waitUntil(() -> a.findViewById(R.id.formCode).getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.deletion_code_sent), toast());
        // The last deletion request is the one just created, and it belongs to user 2.
        JSONObject request = store().all("account_deletion_requests").get(store().all("account_deletion_requests").size() - 1);
        assertEquals(2, request.optInt("user_id"));

        TextView code = a.findViewById(R.id.fCode);
        // Always types a code different from the real one: "111111" when the real code is
        // "000000", otherwise "000000".
        code.setText("000000".equals(request.optString("code")) ? "111111" : "000000");
        a.findViewById(R.id.btnVerify).performClick();
        // This message is matched as a literal, not a resource.
        StubTestSupport.waitUntil(() -> "Código incorreto.".equals(toast()));
        code.setText(request.optString("code"));
        a.findViewById(R.id.btnVerify).performClick();
        StubTestSupport.waitUntil(() -> str(R.string.deletion_queued).equals(toast()));
        // Reads the request object fetched before verifying, not a fresh lookup.
        assertEquals("pending", request.optString("status"));
    }

    @Test
    public void encontreMeShowsTheDevicesAndRefreshSendsThisPhonesPosition() {
        DriverEncontreMeActivity a = fromDrawer(R.id.nav_encontre_me, DriverEncontreMeActivity.class);
        TextView devices = a.findViewById(R.id.statDevices), points = a.findViewById(R.id.statPoints);
        RecyclerView list = a.findViewById(R.id.deviceList);
        // One registered device with three points, yet two rows: the list puts this phone first,
        // ahead of the seeded device.
        StubTestSupport.waitUntil(() -> text(devices).equals("1\nAparelhos") && text(points).equals("3\nPontos GPS")
                && list.getChildCount() == 2);
        list.getChildAt(1).performClick(); // the seeded tablet, after this phone
        StubTestSupport.waitUntil(() -> text(a.findViewById(R.id.trailStatus)).equals("Tablet do carro: trajeto com 3 pontos."));
        // The report opens with the trail's point count and distance, with a decimal comma.
        assertTrue(text(a.findViewById(R.id.reportGrid)).startsWith("Pontos GPS: 3\nDistância: 0,9 km"));

        Application app = RuntimeEnvironment.getApplication();
        // Granting fine location, enabling GPS and feeding a fix gives the refresh a position to
        // send for this phone.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-25.54);
        here.setLongitude(-54.58);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        a.findViewById(R.id.btnRefresh).performClick();
        // This phone now counts as a second device, with its one fix as a fourth point.
        StubTestSupport.waitUntil(() -> text(devices).equals("2\nAparelhos") && text(points).equals("4\nPontos GPS"));
        String key = DeviceTrackHelper.getDeviceKey(a);
        assertEquals(-25.54, store().find("device_track_points", "device_key", key).optDouble("lat"), 1e-6);
        assertTrue(text(a.findViewById(R.id.currentLabel)).endsWith(" · online"));
    }

    @Test
    public void leavingEncontreMeDuringARefreshPostsNothingToTheClosedScreen() throws Exception {
        // Built directly to keep the controller that destroys the page mid-refresh.
        ActivityController<DriverEncontreMeActivity> c = Robolectric.buildActivity(DriverEncontreMeActivity.class).setup();
        TextView trail = c.get().findViewById(R.id.trailStatus);
        // A trail status ending in a period marks the first load as done.
        StubTestSupport.waitUntil(() -> text(trail).endsWith("."));
        c.get().findViewById(R.id.btnRefresh).performClick();
        Thread.sleep(100); // within the refresh's 600 ms pause
        c.pause().stop().destroy();
        // Waiting 1.5 s gives any late result time to arrive; the test passes if nothing throws in
        // that window.
        long end = System.currentTimeMillis() + 1500;
        // A late result would start the trail load on the stopped executor and throw.
        StubTestSupport.waitUntil(() -> System.currentTimeMillis() > end);
    }
}
