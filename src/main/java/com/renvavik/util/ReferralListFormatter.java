/*
 * Turns a referral list JSON response into one display line per row. Rows are read from "items",
 * or from "rows" when "items" is absent, and entries that are not objects are skipped. Each line
 * joins name, masked phone, date and ride count with " · ", leaving out parts that are empty or
 * zero.
 */
package com.renvavik.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReferralListFormatter {
    private ReferralListFormatter() {}

    @NonNull
    public static List<String> linesFromResponse(@Nullable JSONObject json) {
        List<String> lines = new ArrayList<>();
        if (json == null) {
            return lines;
        }
        JSONArray arr = json.optJSONArray("items");
        if (arr == null) {
            arr = json.optJSONArray("rows");
        }
        if (arr == null) {
            return lines;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.optJSONObject(i);
            if (r == null) {
                continue;
            }
            lines.add(formatRow(r));
        }
        return lines;
    }

    private static String formatRow(@NonNull JSONObject r) {
        // Name fallback order: name_first, then referred_name, then a fixed placeholder.
        String name = JsonUtil.str(r, "name_first");
        if (name.isEmpty()) {
            name = JsonUtil.str(r, "referred_name");
        }
        if (name.isEmpty()) {
            name = "Usuário";
        }
        String phone = JsonUtil.str(r, "phone_last4");
        String phonePart = phone.isEmpty() ? "" : " · ****" + phone;
        String when = formatDate(JsonUtil.str(r, "created_at"));
        // completed_rides wins; total_rides is used only when completed_rides is missing or not a
        // number, and 0 rides drops the part.
        int rides = r.optInt("completed_rides", r.optInt("total_rides", 0));
        String ridesPart = rides > 0
                ? String.format(Locale.getDefault(), " · %d corrida(s)", rides)
                : "";
        String datePart = when.isEmpty() ? "" : " · " + when;
        return name + phonePart + datePart + ridesPart;
    }

    private static String formatDate(String raw) {
        // Strings shorter than ten characters are returned unchanged, a null as empty.
        if (raw == null || raw.length() < 10) {
            return raw != null ? raw : "";
        }
        if (raw.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            // Reorders an ISO-style prefix to day/month/year, e.g. "2023-04-09T10:00" becomes
            // "09/04/2023"; other text passes through as is.
            return raw.substring(8, 10) + "/" + raw.substring(5, 7) + "/" + raw.substring(0, 4);
        }
        return raw;
    }
}
