/*
 * Lists each referrer with their code and the counts of referred users and bonuses, for the admin
 * list screen. loadDataSync makes one call. A failure is thrown as a RuntimeException carrying the
 * server error or "Erro", so the caller of loadDataSync receives it instead of a list.
 */
package com.renvavik.ui.admin;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminReferralsActivity extends AdminListActivity {

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_referrals);
    }

    @Override
    protected List<String> loadDataSync() {
        MotoraApiClient.ApiResult result = api().adminReferralsOverview();
        if (!result.ok) {
            throw new RuntimeException(result.error != null ? result.error : "Erro");
        }
        List<String> lines = new ArrayList<>();
        JSONArray items = result.json.optJSONArray("items");
        // A missing or empty items array yields one empty-list line, not an empty list.
        if (items == null || items.length() == 0) {
            lines.add(getString(R.string.admin_list_empty));
            return lines;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o != null) {
                // Name and code go through JsonUtil.str, and both counts default to 0 when absent.
                lines.add(JsonUtil.str(o, "referrer_name")
                        + " · " + JsonUtil.str(o, "referral_code")
                        + "\nIndicados: " + o.optInt("referred_count", 0)
                        + " · Bônus: " + o.optInt("bonus_count", 0));
            }
        }
        return lines;
    }
}
