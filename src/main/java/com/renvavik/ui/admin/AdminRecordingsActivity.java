/*
 * Looks up the recordings of one ride by its numeric id, reusing the generic admin search layout.
 * onPageReady binds the query field, result text and search button. search parses the id and calls
 * the recordings list through runApi. On the UI thread it then writes an error, a no-recordings
 * message, or one "#id · kind" line per item.
 */
package com.renvavik.ui.admin;

import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminRecordingsActivity extends AdminBaseActivity {

    private TextInputEditText rideIdInput;
    private TextView resultView;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_admin_search;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_recordings);
    }

    @Override
    protected void onPageReady() {
        rideIdInput = findViewById(R.id.adminSearchQuery);
        resultView = findViewById(R.id.adminSearchResult);
        findViewById(R.id.btnAdminSearch).setOnClickListener(v -> search());
    }

    private void search() {
        // Null text becomes "", which fails parsing below and reaches the same prompt.
        String raw = rideIdInput.getText() != null ? rideIdInput.getText().toString().trim() : "";
        // rideId is assigned exactly once in the try, because the catch returns, so it stays
        // effectively final and the lambda can capture it.
        int rideId;
        try {
            // For example, "" or "12a" throws and shows the toast, while "42" parses to 42.
            rideId = Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            toast("Informe o número da OS/corrida.");
            return;
        }
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().adminRideRecordingList(rideId);
            runOnUiThread(() -> {
                setLoading(false);
                if (!result.ok) {
                    resultView.setText(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }
                JSONArray items = result.json.optJSONArray("items");
                // A missing array and an empty array both give the same message.
                if (items == null || items.length() == 0) {
                    resultView.setText("Nenhuma gravação.");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    // Entries that are not objects are skipped, and an item without id shows as
                    // #0.
                    if (o != null) {
                        sb.append("#").append(o.optInt("id")).append(" · ")
                                .append(o.optString("kind")).append("\n");
                    }
                }
                resultView.setText(sb.toString());
            });
        });
    }
}
