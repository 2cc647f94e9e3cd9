/*
 * Provides a driver lookup screen on the shared admin search layout. A trimmed query of at least
 * two characters is sent to adminDriverSearch on the base's worker thread. The reply's driver
 * details and ride list are rendered as one block of text in a single view, and errors are shown
 * in that same view.
 */
package com.renvavik.ui.admin;

import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminDriverSearchActivity extends AdminBaseActivity {
    private TextInputEditText queryInput;
    private TextView resultView;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_admin_search;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_driver_search);
    }

    @Override
    protected void onPageReady() {
        queryInput = findViewById(R.id.adminSearchQuery);
        resultView = findViewById(R.id.adminSearchResult);
        findViewById(R.id.btnAdminSearch).setOnClickListener(v -> search());
    }

    private void search() {
        String q = queryInput.getText() != null ? queryInput.getText().toString().trim() : "";
        // With the minimum of two characters, "a" is rejected with a toast and "ab" is searched.
        if (q.length() < 2) {
            toast("Digite OS, nome ou CPF.");
            return;
        }
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().adminDriverSearch(q);
            runOnUiThread(() -> {
                setLoading(false);
                // Errors replace the result text instead of appearing as a toast, so an earlier
                // result is cleared.
                if (!r.ok) {
                    resultView.setText(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                // The driver block and the rides block are independent; rides are listed even when
                // no driver object is returned.
                JSONObject driver = r.json.optJSONObject("driver");
                StringBuilder sb = new StringBuilder();
                if (driver != null) {
                    sb.append("Motorista #").append(driver.optInt("id")).append("\n")
                            .append(driver.optString("name")).append("\n")
                            .append("Tel: ").append(driver.optString("phone")).append("\n")
                            .append("CPF: ").append(driver.optString("cpf"));
                }
                JSONArray rides = r.json.optJSONArray("rides");
                // The ride header is added only when at least one ride exists, and non-object
                // entries are skipped.
                if (rides != null && rides.length() > 0) {
                    sb.append("\n\nCorridas:\n");
                    for (int i = 0; i < rides.length(); i++) {
                        JSONObject ride = rides.optJSONObject(i);
                        if (ride != null) {
                            sb.append("#").append(ride.optInt("id")).append(" · ")
                                    .append(ride.optString("status")).append("\n");
                        }
                    }
                }
                // An empty builder means neither block produced text. Each ride line ends with a
                // newline, so a trailing line break remains after the last one.
                resultView.setText(sb.length() > 0 ? sb.toString() : "Nenhum resultado.");
            });
        });
    }
}
