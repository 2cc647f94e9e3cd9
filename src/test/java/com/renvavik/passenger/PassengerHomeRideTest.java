/*
 * Drives the passenger home screen's ride sheet end to end against the stub server: recents and
 * favorites, destination autocomplete, priced offers, stops and the call. Each test resets the
 * server and logs a passenger in before building the activity, then uses Pax.tick to move the main
 * looper's clock until debounced or polled work shows up in the views. Store rows are read
 * straight from the stub server to check what the app sent.
 */
package com.renvavik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.ui.passenger.PassengerActiveRideActivity;
import com.renvavik.ui.passenger.PassengerHomeActivity;
import com.renvavik.util.JsonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 2: requesting a ride from the home's destination sheet. */
@RunWith(RobolectricTestRunner.class)
public class PassengerHomeRideTest {

    /**
     * Set by openSheet and read by v(), so openSheet must run first in each test.
     */
    private PassengerHomeActivity home;

    /**
     * Pax.start runs before the activity is built, so the activity's first loads already see the
     * fresh server data and the new session.
     */
    private PassengerHomeActivity openSheet(String email) {
        Pax.start(email);
        home = Robolectric.buildActivity(PassengerHomeActivity.class).setup().get();
        // The urban-ride button opens the destination sheet that every later lookup by id expects
        // to find.
        home.findViewById(R.id.btnUrbanRide).performClick();
        return home;
    }

    private <T extends View> T v(int id) {
        return home.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) v(id)).setText(text);
    }

    @Test
    public void passengerPicksPlacesPricesOfferAndCallsRide() throws Exception {
        openSheet("passageiro@motora.test");
        LinearLayout favs = v(R.id.favoritesContainer);
        LinearLayout hist = v(R.id.historyContainer);
        // Loading is asynchronous: the wait holds until one favorite row and one recent row are
        // drawn.
        Pax.tick(() -> favs.getChildCount() == 1 && hist.getChildCount() == 1);
        // Estrela no recente vira favorito; tirar a estrela devolve ao histórico; ✕ remove.
        hist.getChildAt(0).findViewById(R.id.recentStar).performClick();
        // Starring the only recent row moves it into favorites, leaving the history list empty.
        Pax.tick(() -> favs.getChildCount() == 2 && hist.getChildCount() == 0);
        // Sem nome próprio (label JSON null), o recente não mostra rótulo.
        StubTestSupport.server().store().byId("passenger_recent", 1).put("label", JSONObject.NULL);
        // The label was set to JSON null in the store before this click, so the reload this click
        // causes is the one that must hide the label.
        favs.getChildAt(1).findViewById(R.id.recentStar).performClick();
        Pax.tick(() -> favs.getChildCount() == 1 && hist.getChildCount() == 1);
        assertEquals(View.GONE, hist.getChildAt(0).findViewById(R.id.recentLabel).getVisibility());
        hist.getChildAt(0).findViewById(R.id.recentRemove).performClick();
        Pax.tick(() -> hist.getChildCount() == 0 && favs.getChildCount() == 1);
        // Passageira: opção de motorista mulher.
        assertEquals(View.VISIBLE, v(R.id.passengerDriverModeSection).getVisibility());

        // Destino pelo autocomplete; embarque digitado, geocodificado pelo servidor em "Ver preço".
        type(R.id.rideDestination, "Catedral");
        RecyclerView destSuggestions = v(R.id.destSuggestions);
        // The autocomplete is debounced, so the clock must advance before the list turns visible
        // and fills.
        Pax.tick(() -> destSuggestions.getVisibility() == View.VISIBLE && destSuggestions.getAdapter().getItemCount() > 0);
        Pax.item(destSuggestions, 0).performClick();
        // Picking a suggestion replaces the typed text with the suggestion's own name, which here
        // starts with "Praça".
        Pax.tick(() -> ((TextView) v(R.id.rideDestination)).getText().toString().startsWith("Praça"));
        type(R.id.rideOrigin, "Rodoviária Internacional");
        v(R.id.btnPreview).performClick();
        RecyclerView offers = v(R.id.offersList);
        // Four offers are expected once the server has geocoded the typed origin and priced the
        // route.
        Pax.tick(() -> offers.getVisibility() == View.VISIBLE && offers.getAdapter().getItemCount() == 4);
        assertTrue(((TextView) v(R.id.routeMetrics)).getText().toString().contains("km"));

        // Até duas paradas: a primeira preenchida reprecifica; a segunda é removida.
        v(R.id.btnAddRideStop).performClick();
        LinearLayout stops = v(R.id.passengerStopsWrap);
        ((EditText) stops.getChildAt(0).findViewById(R.id.stopInput)).setText("Shopping Catuaí");
        // Filling the first stop reprices, and the wait holds until the list again shows four
        // offers.
        Pax.tick(() -> offers.getVisibility() == View.VISIBLE && offers.getAdapter().getItemCount() == 4);
        stops.getChildAt(0).findViewById(R.id.btnStopAddInline).performClick();
        assertEquals(2, stops.getChildCount());
        // The second stop hides its inline add button, which keeps the sheet at two stops.
        assertEquals(View.GONE, stops.getChildAt(1).findViewById(R.id.btnStopAddInline).getVisibility());
        // Removida logo após digitar, a parada não busca mais sugestões.
        ((EditText) stops.getChildAt(1).findViewById(R.id.stopInput)).setText("Rua");
        stops.getChildAt(1).findViewById(R.id.btnStopRemove).performClick();
        assertEquals(1, stops.getChildCount());
        // After the removal the offers must settle again at four.
        Pax.tick(() -> offers.getVisibility() == View.VISIBLE && offers.getAdapter().getItemCount() == 4);

        // Oferta padrão (carro), preço +R$ 0,50 e chamar; Bruno (homem) online não recebe a corrida mulher.
        Pax.driver("driver_set_online", "is_online", "1");
        View row = Pax.item(offers, 0);
        // The price is read before the plus click, so it is the base that price_initial must
        // equal.
        String base = ((TextView) row.findViewById(R.id.offerPickPrice)).getText().toString();
        row.findViewById(R.id.btnOfferPricePlus).performClick();
        Pax.item(offers, 3).findViewById(R.id.btnOfferCallDriver).performClick();
        Pax.tick(() -> !StubTestSupport.server().store().where("rides", r -> "PROCURANDO_MOTORISTA".equals(r.optString("status"))).isEmpty());
        JSONObject ride = StubTestSupport.server().store().where("rides", r -> "PROCURANDO_MOTORISTA".equals(r.optString("status"))).get(0);
        assertEquals(base, JsonUtil.money(ride.getDouble("price_initial")));
        // O preço anda em passos de R$ 0,50.
        assertEquals(Math.round((ride.getDouble("price_initial") + 0.5) * 2) / 2.0, ride.getDouble("price_total"), 0.001);
        assertEquals("mulher", ride.getString("type"));
        // No ride_offers row exists for this ride, so the online driver was not offered it.
        assertTrue(StubTestSupport.server().store().where("ride_offers", o -> o.optInt("ride_id") == ride.optInt("id")).isEmpty());
        // Only the filled stop is stored; the removed second stop is not sent.
        assertEquals(1, ride.getJSONArray("stops").length());
        // Calling the ride records the places in the recents, which brings the table to two rows.
        Pax.tick(() -> StubTestSupport.server().store().all("passenger_recent").size() == 2);
        Pax.next(home, PassengerActiveRideActivity.class);
    }

    @Test
    public void manPassengerHasNoWomenOptionAndBadRoutesAreRefused() {
        openSheet("passageiro2@motora.test");
        // For this account the women-driver section stays hidden.
        assertEquals(View.GONE, v(R.id.passengerDriverModeSection).getVisibility());
        type(R.id.rideOrigin, "Catedral São João Batista");
        v(R.id.btnPreview).performClick();
        // With only the origin filled, the refusal toast appears at once, before any network call,
        // so no wait is needed.
        assertEquals(home.getString(R.string.ride_fill_addresses), ShadowToast.getTextOfLatestToast());
        // Mesmo lugar nos dois campos: rota curta demais.
        type(R.id.rideDestination, "Praça Getúlio Vargas");
        v(R.id.btnPreview).performClick();
        // The same place in both fields gives a route too short to price, and the server's refusal
        // arrives as a toast.
        Pax.tick(() -> home.getString(R.string.ride_route_calc_failed).equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> rides = StubTestSupport.server().store().where("rides", r -> "PROCURANDO_MOTORISTA".equals(r.optString("status")));
        assertTrue(rides.isEmpty());
    }
}
