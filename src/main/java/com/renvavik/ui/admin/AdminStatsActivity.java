/*
 * Turns the platform overview response into label-value lines. These cover total users, one line
 * per role, ride totals overall and for today, and rejected offers. A failed call is thrown as a
 * RuntimeException with the server message or "Erro".
 */
package com.renvavik.ui.admin;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AdminStatsActivity extends AdminListActivity {

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_stats);
    }

    @Override
    protected List<String> loadDataSync() {
        MotoraApiClient.ApiResult result = api().adminStatsPlatformOverview();
        if (!result.ok) {
            throw new RuntimeException(result.error != null ? result.error : "Erro");
        }
        List<String> lines = new ArrayList<>();
        lines.add("Usuários total: " + result.json.optInt("users_total", 0));
        JSONObject byRole = result.json.optJSONObject("users_by_role");
        if (byRole != null) {
            // Role lines follow the order keys() yields, and a role whose value is not numeric
            // shows as 0.
            Iterator<String> keys = byRole.keys();
            while (keys.hasNext()) {
                String role = keys.next();
                lines.add(role + ": " + byRole.optInt(role, 0));
            }
        }
        JSONObject rides = result.json.optJSONObject("rides_totals");
        // Both ride lines are left out when rides_totals is missing. The user total and rejected
        // offers always appear, defaulting to 0.
        if (rides != null) {
            lines.add("Corridas total: " + rides.optInt("total", 0));
            lines.add("Corridas hoje: " + rides.optInt("today", 0));
        }
        lines.add("Ofertas rejeitadas: " + result.json.optInt("offers_rejected_total", 0));
        return lines;
    }
}
