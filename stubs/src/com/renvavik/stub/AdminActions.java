package com.renvavik.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in server: the admin area's actions (admin and super_admin only), each computed from the
 * store: users, rides and the collections of stubs/data/admin.json.
 */
public final class AdminActions implements Actions {
    private static final String[] PRICING = {"car_base", "car_per_km", "moto_base", "moto_per_km"};

    @Override
    public void register(Map<String, Handler> on) {
        on.put("app_admin_home", this::home);
        on.put("admin_drivers_list", this::driversList);
        on.put("admin_driver_search", this::driverSearch);
        on.put("admin_debts_list", this::debtsList);
        on.put("admin_passenger_debtors_list", this::debtorsList);
        on.put("admin_referrals_overview", this::referrals);
        on.put("admin_app_settings_get", this::settingsGet);
        on.put("admin_app_settings_save", this::settingsSave);
        on.put("admin_account_deletion_queue", req -> list(req, "account_deletion_requests", false,
                "id", "email", "role", "status", "created_at"));
        on.put("admin_stats_platform_overview", this::platformOverview);
        on.put("device_track_admin_search", this::deviceSearch);
        on.put("admin_training_report", req -> list(req, "training_runs", true,
                "id", "started_at", "finished_at", "status", "samples", "triggered_by"));
        on.put("admin_training_trigger", this::trainingTrigger);
        on.put("admin_switch_accounts_list", req -> list(req, "switch_accounts", false, "id", "user_id", "email", "label"));
        on.put("admin_whatsapp_queue_status", this::whatsappQueue);
        on.put("super_partner_list", req -> {
            JSONObject out = list(req, "partners", false, "id", "company_name", "email", "is_active");
            return Store.ok("items", out.get("rows"));
        });
        on.put("super_adverts_list", this::adverts);
        on.put("admin_evo_get", req -> integration(req, "evo"));
        on.put("admin_smtp_get", req -> integration(req, "smtp"));
        on.put("admin_whatsapp_channel_get", req -> integration(req, "whatsapp_channel"));
        on.put("admin_asaas_get", req -> integration(req, "asaas"));
        on.put("admin_messaging_preview", this::messagingPreview);
        on.put("ride_recording_admin_list", this::recordings);
        on.put("admin_driver_activity_stats", this::driverActivity);
    }

    private static JSONObject admin(Req req) throws Exception {
        return req.requireUser("admin", "super_admin");
    }

    private static List<JSONObject> withRole(Store s, String role) {
        return s.where("users", u -> role.equals(u.optString("role")));
    }

    private static String name(Store s, int userId) {
        JSONObject u = s.byId("users", userId);
        return u != null ? u.optString("name") : "#" + userId;
    }

    private static boolean today(JSONObject rec) {
        return rec.optString("created_at").startsWith(Store.now().substring(0, 10));
    }

    private static boolean unpaid(JSONObject debt) {
        return !"paid".equals(debt.optString("status"));
    }

    /** The chosen keys of each record of a collection, as "rows" (newest first when asked). */
    private static JSONObject list(Req req, String coll, boolean newestFirst, String... keys) throws Exception {
        admin(req);
        List<JSONObject> recs = new ArrayList<>(req.store().all(coll));
        if (newestFirst) {
            Collections.reverse(recs);
        }
        JSONArray rows = new JSONArray();
        for (JSONObject r : recs) {
            rows.put(pick(r, keys));
        }
        return Store.ok("rows", rows);
    }

    private static JSONObject pick(JSONObject r, String... keys) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : keys) {
            o.put(k, r.opt(k));
        }
        return o;
    }

    private Object home(Req req) throws Exception {
        JSONObject me = admin(req);
        Store s = req.store();
        JSONObject stats = new JSONObject()
                .put("drivers", withRole(s, "motorista").size())
                .put("passengers", withRole(s, "passageiro").size())
                .put("rides_today", s.where("rides", AdminActions::today).size())
                .put("pending_deletions", s.where("account_deletion_requests",
                        r -> "pending".equals(r.optString("status"))).size());
        return Store.ok("email", me.optString("email"), "role", me.optString("role"),
                "name", me.optString("name"), "stats", stats);
    }

    private Object driversList(Req req) throws Exception {
        admin(req);
        Store s = req.store();
        int page = Math.max(1, req.intParam("page", 1));
        List<JSONObject> drivers = withRole(s, "motorista");
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * 20; i < Math.min(drivers.size(), page * 20); i++) {
            rows.put(driverRow(s, drivers.get(i)));
        }
        return Store.ok("total", drivers.size(), "page", page, "rows", rows);
    }

    private static JSONObject driverRow(Store s, JSONObject u) throws Exception {
        JSONObject profile = s.find("driver_profiles", "user_id", u.getInt("id"));
        return new JSONObject().put("driver_id", u.getInt("id")).put("name", u.optString("name"))
                .put("phone", u.optString("phone")).put("category", u.optString("category"))
                .put("vehicle", u.optString("vehicle"))
                .put("is_active", profile != null ? profile.optInt("is_active", 1) : 1);
    }

    /** q = a ride number (OS), part of a driver's name, or a driver's CPF. */
    private Object driverSearch(Req req) throws Exception {
        admin(req);
        Store s = req.store();
        String q = req.param("q");
        if (q.length() < 2) {
            throw new Fail("Digite OS, nome ou CPF.");
        }
        JSONObject driver = null;
        if (q.matches("\\d{1,9}")) {
            JSONObject ride = s.byId("rides", Integer.parseInt(q));
            if (ride != null) {
                driver = s.byId("users", ride.optInt("driver_id"));
            }
        }
        String lower = q.toLowerCase(Locale.ROOT);
        String digits = q.replaceAll("\\D", "");
        for (JSONObject u : withRole(s, "motorista")) {
            if (driver == null && (u.optString("name").toLowerCase(Locale.ROOT).contains(lower)
                    || digits.length() == 11 && digits.equals(u.optString("cpf").replaceAll("\\D", "")))) {
                driver = u;
            }
        }
        if (driver == null || !"motorista".equals(driver.optString("role"))) {
            return Store.ok();
        }
        int id = driver.getInt("id");
        JSONArray rides = new JSONArray();
        for (JSONObject r : s.where("rides", r -> r.optInt("driver_id") == id)) {
            rides.put(pick(r, "id", "status", "origin_text", "destination_text", "created_at"));
        }
        return Store.ok("driver", pick(driver, "id", "name", "phone", "cpf", "email", "category"), "rides", rides);
    }

    private Object debtsList(Req req) throws Exception {
        admin(req);
        Store s = req.store();
        JSONArray debts = new JSONArray();
        for (JSONObject d : s.where("debts", AdminActions::unpaid)) {
            debts.put(pick(d, "id", "ride_id", "amount", "status", "debt_type")
                    .put("passenger_name", name(s, d.optInt("passenger_id")))
                    .put("driver_name", name(s, d.optInt("driver_id"))));
        }
        return Store.ok("debts", debts);
    }

    private Object debtorsList(Req req) throws Exception {
        admin(req);
        Store s = req.store();
        Map<Integer, Double> owed = new LinkedHashMap<>();
        for (JSONObject d : s.where("debts", AdminActions::unpaid)) {
            owed.merge(d.optInt("passenger_id"), d.optDouble("amount", 0), Double::sum);
        }
        JSONArray debtors = new JSONArray();
        double total = 0;
        for (Map.Entry<Integer, Double> e : owed.entrySet()) {
            total += e.getValue();
            debtors.put(new JSONObject().put("passenger_id", e.getKey()).put("name", name(s, e.getKey()))
                    .put("total_owed", e.getValue()));
        }
        JSONObject summary = new JSONObject().put("count", owed.size()).put("total_owed", total);
        return Store.ok("summary", summary, "debtors", debtors);
    }

    private Object referrals(Req req) throws Exception {
        admin(req);
        Store s = req.store();
        Map<Integer, JSONObject> byReferrer = new LinkedHashMap<>();
        for (JSONObject r : s.all("referrals")) {
            int id = r.optInt("referrer_id");
            JSONObject item = byReferrer.get(id);
            if (item == null) {
                item = new JSONObject().put("referrer_id", id).put("referrer_name", name(s, id))
                        .put("referral_code", r.optString("referral_code"))
                        .put("referred_count", 0).put("bonus_count", 0);
                byReferrer.put(id, item);
            }
            item.put("referred_count", item.getInt("referred_count") + 1);
            item.put("bonus_count", item.getInt("bonus_count") + (r.optInt("bonus_paid", 0) == 1 ? 1 : 0));
        }
        return Store.ok("items", new JSONArray(byReferrer.values()));
    }

    private static JSONObject settings(Store s) throws Exception {
        JSONObject rec = s.byId("app_settings", 1);
        return rec != null ? rec : s.insert("app_settings", new JSONObject().put("id", 1));
    }

    private Object settingsGet(Req req) throws Exception {
        admin(req);
        JSONObject rec = settings(req.store());
        JSONObject pricing = new JSONObject();
        for (String k : PRICING) {
            pricing.put(k, rec.optDouble(k, 0));
        }
        return Store.ok("driver_search_radius_km", rec.optDouble("driver_search_radius_km", 0), "pricing", pricing);
    }

    /** All five values must be numbers >= 0; nothing is saved otherwise. */
    private Object settingsSave(Req req) throws Exception {
        admin(req);
        Map<String, Double> values = new LinkedHashMap<>();
        values.put("driver_search_radius_km", req.doubleParam("driver_search_radius_km", -1));
        for (String k : PRICING) {
            values.put(k, req.doubleParam(k, -1));
        }
        for (Map.Entry<String, Double> e : values.entrySet()) {
            if (e.getValue() < 0 || e.getValue().isNaN()) {
                throw new Fail("Valor inválido em " + e.getKey() + ".");
            }
        }
        JSONObject rec = settings(req.store());
        for (Map.Entry<String, Double> e : values.entrySet()) {
            rec.put(e.getKey(), e.getValue());
        }
        rec.put("updated_at", Store.now());
        return Store.ok("updated_at", rec.optString("updated_at"));
    }

    private Object platformOverview(Req req) throws Exception {
        admin(req);
        Store s = req.store();
        JSONObject byRole = new JSONObject();
        for (JSONObject u : s.all("users")) {
            byRole.put(u.optString("role"), byRole.optInt(u.optString("role"), 0) + 1);
        }
        int rejected = 0;
        for (JSONObject a : s.all("driver_activity")) {
            rejected += a.optInt("offers_rejected", 0);
        }
        JSONObject rides = new JSONObject().put("total", s.all("rides").size())
                .put("today", s.where("rides", AdminActions::today).size());
        return Store.ok("users_total", s.all("users").size(), "users_by_role", byRole,
                "rides_totals", rides, "offers_rejected_total", rejected);
    }

    /** One user whose phone ends with the digits gives "profile"; otherwise "matches" (maybe empty). */
    private Object deviceSearch(Req req) throws Exception {
        admin(req);
        String digits = req.param("phone").replaceAll("\\D", "");
        if (digits.length() < 8) {
            throw new Fail("Informe o telefone.");
        }
        List<JSONObject> found = req.store().where("users",
                u -> u.optString("phone").replaceAll("\\D", "").endsWith(digits));
        JSONArray matches = new JSONArray();
        for (JSONObject u : found) {
            matches.put(pick(u, "id", "name", "email", "role", "phone", "last_seen_at"));
        }
        if (found.size() == 1) {
            return Store.ok("profile", matches.getJSONObject(0));
        }
        return Store.ok("matches", matches);
    }

    private Object trainingTrigger(Req req) throws Exception {
        JSONObject me = admin(req);
        Store s = req.store();
        String now = Store.now();
        JSONObject run = s.insert("training_runs", new JSONObject().put("started_at", now).put("finished_at", now)
                .put("status", "concluido").put("samples", s.all("rides").size() + s.all("driver_activity").size())
                .put("triggered_by", me.optString("email")));
        return Store.ok("run_id", run.getInt("id"));
    }

    private Object whatsappQueue(Req req) throws Exception {
        JSONObject out = list(req, "whatsapp_queue", true, "id", "phone", "status", "created_at");
        JSONObject stats = new JSONObject().put("total", 0).put("pending", 0).put("sent", 0).put("failed", 0);
        for (JSONObject m : req.store().all("whatsapp_queue")) {
            stats.put("total", stats.getInt("total") + 1);
            stats.put(m.optString("status"), stats.optInt(m.optString("status"), 0) + 1);
        }
        return out.put("stats", stats);
    }

    private Object adverts(Req req) throws Exception {
        admin(req);
        Store s = req.store();
        String status = req.param("status");
        JSONArray items = new JSONArray();
        for (JSONObject a : s.where("adverts", a -> status.isEmpty() || status.equals(a.optString("status")))) {
            items.put(pick(a, "id", "title", "status", "created_at")
                    .put("partner_name", nameOfPartner(s, a.optInt("partner_id"))));
        }
        return Store.ok("items", items);
    }

    private static String nameOfPartner(Store s, int id) {
        JSONObject p = s.byId("partners", id);
        return p != null ? p.optString("company_name") : "";
    }

    /** The integration's saved settings; configured=false when there are none. */
    private Object integration(Req req, String kind) throws Exception {
        admin(req);
        JSONObject rec = req.store().find("integrations", "kind", kind);
        JSONObject out = Store.ok("configured", rec != null);
        if (rec != null) {
            for (String k : rec.keySet()) {
                if (!k.equals("id") && !k.equals("kind")) {
                    out.put(k, rec.get(k));
                }
            }
        }
        return out;
    }

    /** Counts the users of user_type that the channel can reach (a phone for whatsapp, else an e-mail). */
    private Object messagingPreview(Req req) throws Exception {
        admin(req);
        String type = req.param("user_type");
        String channel = req.param("send_channel");
        if (req.param("message_part_1").isEmpty()) {
            throw new Fail("Digite a mensagem.");
        }
        String contact = "whatsapp".equals(channel) ? "phone" : "email";
        Predicate<JSONObject> reach = u -> type.equals(u.optString("role")) && !u.optString(contact).isEmpty();
        return Store.ok("total", req.store().where("users", reach).size(), "user_type", type, "send_channel", channel);
    }

    private Object recordings(Req req) throws Exception {
        admin(req);
        int rideId = req.intParam("ride_id", 0);
        if (rideId <= 0) {
            throw new Fail("Informe o número da OS/corrida.");
        }
        JSONArray items = new JSONArray();
        for (JSONObject r : req.store().where("ride_recordings", r -> r.optInt("ride_id") == rideId)) {
            items.put(pick(r, "id", "ride_id", "kind", "user_id", "duration_sec", "created_at"));
        }
        return Store.ok("items", items);
    }

    private Object driverActivity(Req req) throws Exception {
        admin(req);
        Store s = req.store();
        JSONArray rows = new JSONArray();
        for (JSONObject a : s.all("driver_activity")) {
            rows.put(pick(a, "driver_id", "offers_seen", "offers_accepted", "offers_rejected")
                    .put("driver_name", name(s, a.optInt("driver_id"))));
        }
        return Store.ok("rows", rows);
    }
}
