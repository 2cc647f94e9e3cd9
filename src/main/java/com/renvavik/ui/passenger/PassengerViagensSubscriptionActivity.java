/*
 * Shows the passenger subscription plan and starts its checkout. load makes two calls in one
 * background task, plan info then access status, and applies both on the UI thread. The plan text
 * shows a free-mode notice or the formatted price, and the pay button is disabled when access is
 * reported. checkout asks the server for a checkout URL and opens it with a view intent, or just
 * confirms when no URL comes back.
 */
package com.renvavik.ui.passenger;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;

public class PassengerViagensSubscriptionActivity extends PassengerBaseActivity {
    private TextView planInfo;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_viagens_sub;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.viagens_subscription);
    }

    @Override
    protected void onPageReady() {
        planInfo = findViewById(R.id.planInfo);
        MaterialButton pay = findViewById(R.id.btnPay);
        pay.setOnClickListener(v -> checkout());
        load();
    }

    private void load() {
        runApi(() -> {
            MotoraApiClient.ApiResult plan = api().viagensPlanInfo();
            MotoraApiClient.ApiResult access = api().viagensAccessStatus();
            runOnUiThread(() -> {
                // When the plan call fails, the text keeps whatever the layout set.
                if (plan.ok) {
                    // Only the value 1 counts as enabled; a missing key gives 0, so the free-mode
                    // text shows.
                    boolean enabled = plan.json.optInt("viagens_enabled", 0) == 1;
                    double amount = plan.json.optDouble("viagens_passenger_amount", 0);
                    if (!enabled) {
                        planInfo.setText(R.string.viagens_free_mode);
                    } else {
                        planInfo.setText(getString(R.string.viagens_plan_price, JsonUtil.money(amount)));
                    }
                }
                // has_access defaults to true, so an ok reply without that key also disables the
                // pay button.
                if (access.ok && access.json.optBoolean("has_access", true)) {
                    findViewById(R.id.btnPay).setEnabled(false);
                }
            });
        });
    }

    private void checkout() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().viagensPrepayCheckout();
            runOnUiThread(() -> {
                setLoading(false);
                if (result.ok) {
                    String url = JsonUtil.str(result.json, "checkout_url");
                    // An empty checkout_url gets the success toast instead of opening a page.
                    if (!url.isEmpty()) {
                        // ACTION_VIEW hands the URL to whatever app on the device handles it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        toast(getString(R.string.saved_ok));
                    }
                } else {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                }
            });
        });
    }
}
