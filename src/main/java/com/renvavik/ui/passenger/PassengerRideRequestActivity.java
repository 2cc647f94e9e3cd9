/*
 * Lets the passenger enter an origin and a destination, ask for a price preview and then request a
 * ride in the category and type passed in the intent. preview and createRide send the fields built
 * by buildFields, and only the request adds a confirmation flag. Each call runs through runApi,
 * and its result is applied on the UI thread.
 */
package com.renvavik.ui.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;

import java.util.Map;

public class PassengerRideRequestActivity extends PassengerBaseActivity {

    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_TYPE = "type";

    private String category = "carro";
    private String type = "normal";
    private TextInputEditText fOrigin;
    private TextInputEditText fDestination;
    private TextView previewInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so category and type already hold their
        // values, with carro and normal as fallbacks, when base-class setup runs.
        category = getIntent().getStringExtra(EXTRA_CATEGORY);
        if (category == null) {
            category = "carro";
        }
        type = getIntent().getStringExtra(EXTRA_TYPE);
        if (type == null) {
            type = "normal";
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_ride_request;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.ride_request_title);
    }

    @Override
    protected void onPageReady() {
        fOrigin = findViewById(R.id.fOrigin);
        fDestination = findViewById(R.id.fDestination);
        previewInfo = findViewById(R.id.previewInfo);
        findViewById(R.id.btnPreview).setOnClickListener(v -> preview());
        findViewById(R.id.btnCall).setOnClickListener(v -> createRide());
    }

    private void preview() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().passengerPreviewRide(buildFields(false));
            runOnUiThread(() -> {
                setLoading(false);
                if (result.ok) {
                    // The price falls back to 0 when absent, and distance_km falls back to a dash.
                    previewInfo.setText(getString(R.string.ride_preview_result,
                            JsonUtil.money(result.json.optDouble("price", 0)),
                            result.json.optString("distance_km", "—")));
                } else {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                }
            });
        });
    }

    private void createRide() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().passengerCreateRide(buildFields(true));
            runOnUiThread(() -> {
                setLoading(false);
                if (result.ok) {
                    // On success the active-ride screen opens and this one finishes, so Back
                    // doesn't return to the form.
                    startActivity(new Intent(this, PassengerActiveRideActivity.class));
                    finish();
                } else if ("pending_fees".equals(result.json.optString("error_code"))) {
                    open(PassengerFinancialActivity.class);
                } else {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                }
            });
        });
    }

    /**
     * Origin and destination are sent as trimmed text, possibly empty, and payment_method is
     * always the fixed value dinheiro.
     */
    private Map<String, String> buildFields(boolean create) {
        Map<String, String> f = MotoraApiClient.params(
                "category", category,
                "type", type,
                "origin", text(fOrigin),
                "destination", text(fDestination),
                "payment_method", "dinheiro");
        // Only the create request carries confirm=1; the preview sends the same fields without it.
        if (create) {
            f.put("confirm", "1");
        }
        return f;
    }

    private static String text(TextInputEditText e) {
        return e.getText() != null ? e.getText().toString().trim() : "";
    }
}
