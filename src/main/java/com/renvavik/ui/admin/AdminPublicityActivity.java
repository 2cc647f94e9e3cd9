/*
 * Builds a read-only text listing of advertising partners and pending adverts for the admin list
 * screen. loadDataSync makes the two API calls in turn. Each call that succeeds appends a headed
 * section, while a failed call is skipped rather than thrown, so the page shows whichever part
 * loaded.
 */
package com.renvavik.ui.admin;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminPublicityActivity extends AdminListActivity {

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_publicity);
    }

    @Override
    protected List<String> loadDataSync() {
        List<String> lines = new ArrayList<>();
        MotoraApiClient.ApiResult partners = api().superPartnerList();
        if (partners.ok) {
            lines.add("=== Parceiros ===");
            JSONArray items = partners.json.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o != null) {
                        // Each partner gets two lines: company and email, then "Ativo: sim" only
                        // when is_active is exactly 1. Any other or missing value shows "não".
                        lines.add(o.optString("company_name") + " · " + o.optString("email")
                                + "\nAtivo: " + (o.optInt("is_active", 0) == 1 ? "sim" : "não"));
                    }
                }
            }
        }
        // Only adverts with the status pending are requested.
        MotoraApiClient.ApiResult ads = api().superAdvertsList("pending");
        if (ads.ok) {
            lines.add("\n=== Anúncios pendentes ===");
            JSONArray items = ads.json.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o != null) {
                        lines.add("#" + o.optInt("id") + " · " + o.optString("title") + " · " + o.optString("status"));
                    }
                }
            }
        }
        // A successful call always adds its header even with no items, so this branch runs only
        // when both calls failed.
        if (lines.isEmpty()) {
            lines.add(getString(R.string.admin_list_empty));
        }
        return lines;
    }
}
