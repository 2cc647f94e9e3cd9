/*
 * Lists per-driver offer counts: seen, accepted and rejected. A failed call throws the server
 * error, or "Erro", for the list base to toast.
 */
package com.renvavik.ui.admin;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminDriverStatsActivity extends AdminListActivity {
    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_driver_stats);
    }

    @Override
    protected List<String> loadDataSync() {
        MotoraApiClient.ApiResult r = api().adminDriverActivityStats();
        if (!r.ok) {
            throw new RuntimeException(r.error != null ? r.error : "Erro");
        }
        List<String> lines = new ArrayList<>();
        JSONArray arr = r.json.optJSONArray("rows");
        // An empty or missing array becomes one placeholder line, so the base's empty view is not
        // shown.
        if (arr == null || arr.length() == 0) {
            lines.add(getString(R.string.admin_list_empty));
        } else {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    // Missing counts default to 0; a missing driver_id prints as #0.
                    lines.add(o.optString("driver_name") + " (#" + o.optInt("driver_id") + ")"
                            + "\nOfertas vistas: " + o.optInt("offers_seen", 0)
                            + " · Aceitas: " + o.optInt("offers_accepted", 0)
                            + " · Rejeitadas: " + o.optInt("offers_rejected", 0));
                }
            }
        }
        return lines;
    }
}
