/*
 * Lists the account deletion queue as three-line entries: id and email, role and status, then
 * creation time. A failed call throws the server error, or "Erro", which the list base shows as a
 * toast.
 */
package com.renvavik.ui.admin;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminDeletionQueueActivity extends AdminListActivity {
    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_deletion);
    }

    @Override
    protected List<String> loadDataSync() {
        MotoraApiClient.ApiResult r = api().adminAccountDeletionQueue();
        if (!r.ok) {
            throw new RuntimeException(r.error != null ? r.error : "Erro");
        }
        List<String> lines = new ArrayList<>();
        JSONArray arr = r.json.optJSONArray("rows");
        // A missing or empty "rows" array yields one placeholder line, so the list is never empty
        // and the base's empty view stays hidden.
        if (arr == null || arr.length() == 0) {
            lines.add(getString(R.string.admin_list_empty));
        } else {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    // A missing id prints as #0 and missing strings print as empty text.
                    lines.add("#" + o.optInt("id") + " · " + o.optString("email")
                            + "\nPapel: " + o.optString("role")
                            + " · Status: " + o.optString("status")
                            + "\n" + o.optString("created_at"));
                }
            }
        }
        return lines;
    }
}
