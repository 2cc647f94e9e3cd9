/*
 * Collects origin and destination through two autocomplete fields, gets the route distance and
 * duration from the API, then submits a manual ride with the agreed price and passenger details.
 * calcRoute stores distanceKm, durationMin and routeFor, and sendRide reads them to decide whether
 * the shown route is still current, calling calcRoute itself when it is not. Each network call
 * runs through runApi, and its result is applied on the UI thread, where the loading state is also
 * cleared. The autocomplete fields are built in onPageReady and released in onDestroy.
 */
package com.renvavik.ui.driver;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.ui.passenger.PlaceAutocompleteField;
import com.renvavik.ui.passenger.PlaceValue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Aba "Abrir Corrida": o motorista informa origem/destino, calcula a
 * rota e envia a corrida avulsa ao WhatsApp/e-mail do passageiro.
 */
public class DriverOpenRideActivity extends DriverDrawerActivity {

    private TextInputEditText fAgreedPrice, fPaxName, fPaxPhone, fPaxEmail, fPaxCpf;
    private TextView routeInfo;
    private PlaceAutocompleteField originField, destField;

    /**
     * Stays 0 until a route call succeeds; sendRide treats any value of 0 or less as having no
     * route.
     */
    private double distanceKm;
    private double durationMin;
    /** Origin and destination coordinates the route above was calculated for. */
    private String routeFor;

    @Override protected int getContentLayoutRes() { return R.layout.content_driver_open_ride; }
    @Override protected CharSequence getPageTitle() { return getString(R.string.nav_abrir_corrida); }

    @Override
    protected void onPageReady() {
        fAgreedPrice = findViewById(R.id.fAgreedPrice);
        fPaxName = findViewById(R.id.fPaxName);
        fPaxPhone = findViewById(R.id.fPaxPhone);
        fPaxEmail = findViewById(R.id.fPaxEmail);
        fPaxCpf = findViewById(R.id.fPaxCpf);
        routeInfo = findViewById(R.id.routeInfo);

        // Each field gets its own suggestion list view, and both fields use the same API client.
        originField = new PlaceAutocompleteField(findViewById(R.id.fOrigin),
                findViewById(R.id.originSuggestions), api());
        destField = new PlaceAutocompleteField(findViewById(R.id.fDestination),
                findViewById(R.id.destSuggestions), api());

        MaterialButton btnCalc = findViewById(R.id.btnCalcRoute);
        MaterialButton btnSend = findViewById(R.id.btnSend);
        btnCalc.setOnClickListener(v -> calcRoute());
        btnSend.setOnClickListener(v -> sendRide());
    }

    private void calcRoute() {
        PlaceValue o = originField.getValue();
        PlaceValue d = destField.getValue();
        // Empty text is checked first, so a user who typed nothing gets the fill-in message rather
        // than the pick-a-suggestion message.
        if (o.text.isEmpty() || d.text.isEmpty()) {
            toast(getString(R.string.driver_open_fill_addresses));
            return;
        }
        if (o.lat == null || o.lng == null || d.lat == null || d.lng == null) {
            toast(getString(R.string.driver_open_pick_suggestion));
            return;
        }
        // The key is taken before the async call, so routeFor records the addresses the request
        // was made for even if the fields change while it runs.
        String route = routeKey(o, d);
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().appRouteMetrics(o.lat, o.lng, d.lat, d.lng);
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) { toast(r.error != null ? r.error : getString(R.string.error_generic)); return; }
                // A missing key yields 0, which leaves sendRide treating the route as absent and
                // recalculating.
                distanceKm = r.json.optDouble("distance_km", 0);
                durationMin = r.json.optDouble("duration_min", 0);
                routeFor = route;
                routeInfo.setText(String.format(Locale.getDefault(),
                        getString(R.string.driver_open_route_fmt), distanceKm, durationMin));
            });
        });
    }

    private void sendRide() {
        PlaceValue o = originField.getValue();
        PlaceValue d = destField.getValue();
        String priceStr = text(fAgreedPrice);

        if (o.text.isEmpty() || d.text.isEmpty() || priceStr.isEmpty()
                || text(fPaxName).isEmpty() || text(fPaxPhone).isEmpty()) {
            toast(getString(R.string.driver_open_required));
            return;
        }
        // Starts the route calculation and stops, so the user must press send again once the route
        // shows. An address changed since the last route asks for it again.
        if (distanceKm <= 0 || !routeKey(o, d).equals(routeFor)) {
            calcRoute(); toast(getString(R.string.driver_open_calc_first)); return;
        }

        // All values are sent as strings; coordinates and numbers go through String.valueOf.
        Map<String, String> fields = new HashMap<>();
        fields.put("origin", o.text);
        fields.put("destination", d.text);
        if (o.lat != null) fields.put("origin_lat", String.valueOf(o.lat));
        if (o.lng != null) fields.put("origin_lng", String.valueOf(o.lng));
        if (d.lat != null) fields.put("destination_lat", String.valueOf(d.lat));
        if (d.lng != null) fields.put("destination_lng", String.valueOf(d.lng));
        // A comma decimal separator becomes a dot, so "25,50" is sent as "25.50"; the text is
        // otherwise passed unchecked.
        fields.put("agreed_price", priceStr.replace(',', '.'));
        fields.put("distance_km", String.valueOf(distanceKm));
        fields.put("duration_min", String.valueOf(durationMin));
        fields.put("passenger_name", text(fPaxName));
        fields.put("passenger_phone", text(fPaxPhone));
        // Email and CPF are optional and are sent as empty strings when left blank.
        fields.put("passenger_email", text(fPaxEmail));
        fields.put("passenger_cpf", text(fPaxCpf));

        setLoading(true);
        runApi(() -> {
            // Preview and send run in sequence on the worker thread; a failed preview shows its
            // error and the send is never made.
            MotoraApiClient.ApiResult preview = api().driverManualRidePreview(fields);
            if (!preview.ok) {
                runOnUiThread(() -> {
                    setLoading(false);
                    toast(preview.error != null ? preview.error : getString(R.string.error_generic));
                });
                return;
            }
            MotoraApiClient.ApiResult res = api().driverManualRideSend(fields);
            runOnUiThread(() -> {
                setLoading(false);
                if (res.ok) {
                    // The message defaults to the WhatsApp text; only the exact value "email"
                    // selects the e-mail text, and the screen closes on success.
                    String via = res.json.optString("sent_via", "whatsapp");
                    toast("email".equals(via) ? getString(R.string.driver_open_sent_email)
                            : getString(R.string.driver_open_sent));
                    finish();
                } else {
                    toast(res.error != null ? res.error : getString(R.string.error_generic));
                }
            });
        });
    }

    /**
     * For origin -23.5,-46.6 and destination -23.6,-46.7 this gives "-23.5,-46.6;-23.6,-46.7"; a
     * null coordinate appears as "null".
     */
    private static String routeKey(PlaceValue o, PlaceValue d) {
        return o.lat + "," + o.lng + ";" + d.lat + "," + d.lng;
    }

    private static String text(TextInputEditText e) {
        // Whitespace-only input trims to "", so it fails the required-field checks.
        return e.getText() != null ? e.getText().toString().trim() : "";
    }

    @Override
    protected void onDestroy() {
        // The null checks cover a destroy that happens before onPageReady has built the fields.
        if (originField != null) originField.destroy();
        if (destField != null) destField.destroy();
        super.onDestroy();
    }
}
