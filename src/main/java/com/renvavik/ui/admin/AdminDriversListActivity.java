/*
 * Lists drivers returned by adminDriversList called with 1. A total line comes first, then one
 * three-line entry per row. A failed call throws the server error, or "Erro".
 */
package com.renvavik.ui.admin;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminDriversListActivity extends AdminListActivity {
    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_drivers);
    }

    @Override
    protected List<String> loadDataSync() {
        MotoraApiClient.ApiResult r = api().adminDriversList(1);
        if (!r.ok) {
            throw new RuntimeException(r.error != null ? r.error : "Erro");
        }
        List<String> lines = new ArrayList<>();
        // The total line is always added, so the list is never empty, even with no rows, and the
        // base's empty view stays hidden.
        lines.add("Total motoristas: " + r.json.optInt("total", 0));
        JSONArray arr = r.json.optJSONArray("rows");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject d = arr.optJSONObject(i);
                if (d != null) {
                    lines.add("#" + d.optInt("driver_id") + " · " + JsonUtil.str(d, "name")
                            + "\n" + JsonUtil.str(d, "phone") + " · " + JsonUtil.str(d, "category")
                            + "\nAtivo: " + (d.optInt("is_active", 1) == 1 ? "sim" : "não"));
                }
            }
        }
        return lines;
    }
}
