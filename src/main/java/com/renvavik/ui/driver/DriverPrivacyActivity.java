/*
 * Fetches the "privacy" legal text on a background thread and shows it, formatted by
 * LegalTextFormatter, in the single content TextView; on failure the error message fills that view
 * instead.
 */
package com.renvavik.ui.driver;

import android.widget.TextView;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.LegalTextFormatter;

/** "Política de Privacidade" do painel do motorista. */
public class DriverPrivacyActivity extends DriverBaseActivity {

    @Override protected int getLayoutRes() { return R.layout.activity_passenger_web_content; }
    @Override protected CharSequence getPageTitle() { return getString(R.string.nav_privacidade); }

    @Override
    protected void onPageReady() {
        TextView content = findViewById(R.id.contentText);
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().legalText("privacy");
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) { content.setText(r.error != null ? r.error : getString(R.string.error_generic)); return; }
                // A missing "text" key shows an empty page rather than an error.
                content.setText(LegalTextFormatter.forDisplay(r.json.optString("text", "")));
            });
        });
    }
}
