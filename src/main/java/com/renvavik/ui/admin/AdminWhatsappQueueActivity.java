/*
 * Shows the WhatsApp queue status as list lines: a header with the raw stats object, then phone
 * and status for each queue row. A failed call is thrown with the server message or "Erro".
 */
package com.renvavik.ui.admin;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminWhatsappQueueActivity extends AdminListActivity {

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_whatsapp_queue);
    }

    @Override
    protected List<String> loadDataSync() {
        MotoraApiClient.ApiResult result = api().adminWhatsappQueueStatus();
        if (!result.ok) {
            throw new RuntimeException(result.error != null ? result.error : "Erro");
        }
        List<String> lines = new ArrayList<>();
        JSONObject stats = result.json.optJSONObject("stats");
        // When both stats and rows are absent, the returned list is empty, with no empty-list line
        // added.
        if (stats != null) {
            lines.add("Fila WhatsApp:");
            lines.add(stats.toString());
        }
        JSONArray rows = result.json.optJSONArray("rows");
        if (rows != null) {
            // Mostra no máximo as 50 primeiras linhas da fila
            for (int i = 0; i < Math.min(rows.length(), 50); i++) {
                JSONObject o = rows.optJSONObject(i);
                if (o != null) {
                    // Rows that are not objects are skipped, and missing phone or status show as
                    // empty text.
                    lines.add(o.optString("phone") + " · " + o.optString("status"));
                }
            }
        }
        return lines;
    }
}
