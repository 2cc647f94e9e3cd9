/*
 * Lists switch-account rows as id and email, with the label on a second line, for the admin list
 * screen. A failed call is thrown with the server message or "Erro". A missing or empty rows array
 * yields one empty-list line.
 */
package com.renvavik.ui.admin;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminSwitchAccountsActivity extends AdminListActivity {

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_switch);
    }

    @Override
    protected List<String> loadDataSync() {
        MotoraApiClient.ApiResult result = api().adminSwitchAccountsList();
        if (!result.ok) {
            throw new RuntimeException(result.error != null ? result.error : "Erro");
        }
        List<String> lines = new ArrayList<>();
        JSONArray rows = result.json.optJSONArray("rows");
        if (rows == null || rows.length() == 0) {
            lines.add(getString(R.string.admin_list_empty));
            return lines;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            if (o != null) {
                // A missing id shows as #0 and missing strings as empty text, through the optInt
                // and optString defaults.
                lines.add("#" + o.optInt("id") + " · " + o.optString("email")
                        + "\n" + o.optString("label"));
            }
        }
        return lines;
    }
}
