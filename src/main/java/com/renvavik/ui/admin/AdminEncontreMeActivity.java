/*
 * Provides a phone lookup screen on the shared admin search layout. A trimmed phone of at least
 * eight characters is sent to adminDeviceTrackSearch on the worker thread. The reply is shown as
 * raw JSON text in the result view.
 */
package com.renvavik.ui.admin;

import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminEncontreMeActivity extends AdminBaseActivity {
    private TextInputEditText phoneInput;
    private TextView resultView;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_admin_search;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_encontre);
    }

    @Override
    protected void onPageReady() {
        phoneInput = findViewById(R.id.adminSearchQuery);
        resultView = findViewById(R.id.adminSearchResult);
        findViewById(R.id.btnAdminSearch).setOnClickListener(v -> search());
    }

    private void search() {
        String phone = phoneInput.getText() != null ? phoneInput.getText().toString().trim() : "";
        // The length check counts every character, including spaces or punctuation inside the
        // number, so "1234-567" passes with eight.
        if (phone.length() < 8) {
            toast("Informe o telefone.");
            return;
        }
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().adminDeviceTrackSearch(phone);
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    resultView.setText(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                JSONObject profile = r.json.optJSONObject("profile");
                // A profile takes precedence; when present, any matches in the same reply are not
                // shown.
                if (profile != null) {
                    // The profile is shown as its compact JSON string, with no field formatting.
                    resultView.setText(profile.toString());
                    return;
                }
                JSONArray matches = r.json.optJSONArray("matches");
                // An empty matches array is treated like a missing one and shows the not-found
                // text.
                if (matches != null && matches.length() > 0) {
                    resultView.setText(matches.toString());
                } else {
                    resultView.setText("Nenhum usuário encontrado.");
                }
            });
        });
    }
}
