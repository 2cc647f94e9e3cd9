/*
 * Builds a text list of two debt reports from two admin API calls made one after the other on the
 * worker thread. A section, with its header, is added only when its call succeeds, so one failing
 * call just drops its section. Failure is raised only when both calls fail.
 */
package com.renvavik.ui.admin;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminDebtsActivity extends AdminListActivity {
    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.admin_menu_debts);
    }

    @Override
    protected List<String> loadDataSync() {
        List<String> lines = new ArrayList<>();
        // Driver debts section: one two-line entry per debt, or a placeholder when the array is
        // missing or empty.
        MotoraApiClient.ApiResult driverDebts = api().adminDebtsList();
        if (driverDebts.ok) {
            lines.add("=== Dívidas motoristas ===");
            JSONArray arr = driverDebts.json.optJSONArray("debts");
            if (arr == null || arr.length() == 0) {
                lines.add("Nenhuma dívida pendente.");
            } else {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject d = arr.optJSONObject(i);
                    if (d != null) {
                        // A missing ride_id prints as #0 and a missing amount is formatted as
                        // money from 0.
                        lines.add("Corrida #" + d.optInt("ride_id") + " · " + JsonUtil.money(d.optDouble("amount", 0))
                                + "\n" + JsonUtil.str(d, "status") + " · " + JsonUtil.str(d, "passenger_name"));
                    }
                }
            }
        }
        MotoraApiClient.ApiResult passengerDebtors = api().adminPassengerDebtorsList();
        if (passengerDebtors.ok) {
            // The leading newline visually separates this header from the driver section when both
            // are present.
            lines.add("\n=== Passageiros devedores ===");
            JSONObject summary = passengerDebtors.json.optJSONObject("summary");
            // The summary line is optional; the debtor rows are listed whether or not it is
            // present.
            if (summary != null) {
                lines.add("Total: " + summary.optInt("count", 0) + " · "
                        + JsonUtil.money(summary.optDouble("total_owed", 0)));
            }
            JSONArray debtors = passengerDebtors.json.optJSONArray("debtors");
            if (debtors != null) {
                for (int i = 0; i < debtors.length(); i++) {
                    JSONObject d = debtors.optJSONObject(i);
                    if (d != null) {
                        lines.add(JsonUtil.str(d, "name") + " · " + JsonUtil.money(d.optDouble("total_owed", 0)));
                    }
                }
            }
        }
        // Each successful call adds at least its header, so an empty list means both calls failed.
        // The thrown message is shown as a toast by AdminListActivity.
        if (lines.isEmpty()) {
            throw new RuntimeException("Não foi possível carregar dívidas.");
        }
        return lines;
    }
}
