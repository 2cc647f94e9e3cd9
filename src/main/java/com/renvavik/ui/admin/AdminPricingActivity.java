/*
 * Shows and edits the driver search radius and the base and per-km fares for cars and motorbikes.
 * onPageReady binds five fields and a status text and wires Save, then calls load at once. load
 * fetches current settings and fills the fields. save reads them back as trimmed strings and sends
 * all five in one request. Both calls go through runApi, toggle setLoading around the request and
 * update views inside runOnUiThread.
 */
package com.renvavik.ui.admin;

import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdminPricingActivity extends AdminBaseActivity {

    private TextInputEditText radiusInput;
    private TextInputEditText carBaseInput;
    private TextInputEditText carKmInput;
    private TextInputEditText motoBaseInput;
    private TextInputEditText motoKmInput;
    private TextView statusView;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_admin_pricing;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_pricing);
    }

    @Override
    protected void onPageReady() {
        radiusInput = findViewById(R.id.pricingRadius);
        carBaseInput = findViewById(R.id.pricingCarBase);
        carKmInput = findViewById(R.id.pricingCarKm);
        motoBaseInput = findViewById(R.id.pricingMotoBase);
        motoKmInput = findViewById(R.id.pricingMotoKm);
        statusView = findViewById(R.id.pricingStatus);
        findViewById(R.id.btnPricingSave).setOnClickListener(v -> save());
        load();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().adminAppSettingsGet();
            runOnUiThread(() -> {
                setLoading(false);
                if (!result.ok) {
                    statusView.setText(result.error);
                    return;
                }
                // Radius comes from the top level and the fares from a nested pricing object. A
                // missing key becomes 0, which String.valueOf(double) shows as "0.0".
                radiusInput.setText(String.valueOf(result.json.optDouble("driver_search_radius_km", 0)));
                JSONObject pricing = result.json.optJSONObject("pricing");
                // If pricing is absent, the four fare fields keep whatever text they already had.
                if (pricing != null) {
                    carBaseInput.setText(String.valueOf(pricing.optDouble("car_base", 0)));
                    carKmInput.setText(String.valueOf(pricing.optDouble("car_per_km", 0)));
                    motoBaseInput.setText(String.valueOf(pricing.optDouble("moto_base", 0)));
                    motoKmInput.setText(String.valueOf(pricing.optDouble("moto_per_km", 0)));
                }
            });
        });
    }

    /**
     * Fields are sent as typed, with no local number check, so an empty or non-numeric field
     * reaches the server unchanged. The fare keys are sent flat at the top level, although load
     * reads them from the nested pricing object.
     */
    private void save() {
        Map<String, String> fields = new HashMap<>();
        fields.put("driver_search_radius_km", text(radiusInput));
        fields.put("car_base", text(carBaseInput));
        fields.put("car_per_km", text(carKmInput));
        fields.put("moto_base", text(motoBaseInput));
        fields.put("moto_per_km", text(motoKmInput));
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().adminAppSettingsSave(fields);
            runOnUiThread(() -> {
                setLoading(false);
                // Falls back to "Erro" when a failed result carries no message.
                statusView.setText(result.ok ? "Salvo." : (result.error != null ? result.error : "Erro"));
            });
        });
    }

    /**
     * A null-safe trim of a field's text that returns "" for a null Editable.
     */
    private static String text(TextInputEditText input) {
        return input.getText() != null ? input.getText().toString().trim() : "";
    }
}
