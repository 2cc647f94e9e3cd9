package com.renvavik.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in server: the driver's pages (history, viagens, freight ads, profile, lifetime fleet,
 * account switch, financial, manual ride) and the pages both roles share (promotions, Encontre-me).
 * Collections: rides (read), viagens_trips, viagens_requests, frete_city_ads, driver_profiles,
 * contact_changes, driver_finance, driver_wallet_ledger, debts, manual_openings,
 * device_track_devices, device_track_points, referrals; read: users, driver_states (positions),
 * switch_accounts (e-mails allowed to switch). While switched, the session's user is the target
 * and "switch_from_user_id" the original (as RideActions' driver_switch_status/exit read it).
 */
public final class DriverPageActions implements Actions {

    private static final Random RANDOM = new Random();

    @Override
    public void register(Map<String, Handler> on) {
        on.put("driver_ride_history_list", this::history);
        on.put("viagens_trip_mine", this::tripMine);
        on.put("viagens_driver_alerts", this::viagensAlerts);
        on.put("viagens_driver_requests_list", this::viagensRequests);
        on.put("viagens_request_set_status", this::viagensSetStatus);
        on.put("frete_city_ads_list", req -> Store.ok("ads", new JSONArray(myAds(req, driver(req)))));
        on.put("frete_city_ad_save", this::freteSave);
        on.put("frete_city_ad_delete", this::freteDelete);
        on.put("driver_profile_get", req -> Store.ok("profile", profile(req.store(), driver(req))));
        on.put("driver_update_profile", this::profileUpdate);
        on.put("profile_contact_change_send", this::contactChangeSend);
        on.put("driver_lifetime_fleet_map", this::fleetMap);
        on.put("promotions_my_summary", this::promoSummary);
        on.put("promotions_my_referrals_list", this::promoReferrals);
        on.put("driver_switch_list_drivers", this::switchList);
        on.put("driver_switch_enter", this::switchEnter);
        on.put("driver_subscription_finance_status", this::subscription);
        on.put("driver_wallet_status", this::wallet);
        on.put("driver_debts_list", this::debts);
        on.put("driver_debt_mark_paid_unlock", this::debtMarkPaid);
        on.put("driver_passenger_debts_settle", this::debtsSettle);
        on.put("driver_manual_ride_preview", req -> manualRide(req, false));
        on.put("driver_manual_ride_send", req -> manualRide(req, true));
        on.put("device_track_summary", this::trackSummary);
        on.put("device_track_list", this::trackList);
        on.put("device_track_trail", req -> Store.ok("points", new JSONArray(points(req, req.requireUser(), req.param("device_key")))));
        on.put("device_track_report", this::trackReport);
        on.put("device_track_ping", this::trackPing);
    }

    private static JSONObject driver(Req req) throws Exception {
        return req.requireUser("motorista");
    }

    // ---- history -------------------------------------------------------------------------

    /** The driver's finished and cancelled rides, newest first. */
    private Object history(Req req) throws Exception {
        int me = driver(req).optInt("id");
        List<JSONObject> rides = req.store().where("rides", r -> r.optInt("driver_id") == me
                && (r.optString("status").equals("CONCLUIDA") || r.optString("status").startsWith("CANCELADA")));
        rides.sort(Comparator.comparing((JSONObject r) -> r.optString("created_at")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject r : rides) {
            out.put(new JSONObject(r.toString()).put("passenger_name", req.store().name(r.optInt("passenger_id"))));
        }
        return Store.ok("rides", out);
    }

    // ---- viagens -------------------------------------------------------------------------

    private static List<JSONObject> requestsOf(Store store, int tripId) {
        return store.where("viagens_requests", q -> q.optInt("trip_id") == tripId);
    }

    /** Seats left: the trip's seats less those of accepted requests. */
    private static int seatsLeft(Store store, JSONObject trip) {
        int left = trip.optInt("seats_total");
        for (JSONObject q : requestsOf(store, trip.optInt("id"))) {
            if (q.optString("status").equals("accepted")) left -= q.optInt("seats", 1);
        }
        return left;
    }

    private Object tripMine(Req req) throws Exception {
        int me = driver(req).optInt("id");
        JSONArray out = new JSONArray();
        for (JSONObject t : req.store().where("viagens_trips", t -> t.optInt("driver_id") == me)) {
            int pending = 0;
            for (JSONObject q : requestsOf(req.store(), t.optInt("id"))) {
                if (q.optString("status").equals("pending")) pending++;
            }
            out.put(new JSONObject(t.toString()).put("pending_count", pending).put("seats_available", seatsLeft(req.store(), t)));
        }
        return Store.ok("trips", out);
    }

    /** One alert per seat request still waiting for this driver's answer. */
    private Object viagensAlerts(Req req) throws Exception {
        int me = driver(req).optInt("id");
        JSONArray out = new JSONArray();
        for (JSONObject t : req.store().where("viagens_trips", t -> t.optInt("driver_id") == me)) {
            for (JSONObject q : requestsOf(req.store(), t.optInt("id"))) {
                if (!q.optString("status").equals("pending")) continue;
                out.put(new JSONObject().put("request_id", q.optInt("id")).put("trip_id", t.optInt("id"))
                        .put("message", req.store().name(q.optInt("passenger_id")) + " pediu " + q.optInt("seats", 1)
                                + " vaga(s): " + t.optString("origin_text") + " → " + t.optString("destination_text")));
            }
        }
        return Store.ok("alerts", out);
    }

    private static JSONObject myTrip(Req req, int tripId) throws Exception {
        JSONObject t = req.store().byId("viagens_trips", tripId);
        if (t == null || t.optInt("driver_id") != driver(req).optInt("id")) throw new Fail("Viagem não encontrada.");
        return t;
    }

    private Object viagensRequests(Req req) throws Exception {
        JSONObject trip = myTrip(req, req.intParam("trip_id", 0));
        JSONArray out = new JSONArray();
        for (JSONObject q : requestsOf(req.store(), trip.optInt("id"))) {
            String status = q.optString("status");
            out.put(new JSONObject(q.toString()).put("request_id", q.optInt("id"))
                    .put("passenger_name", req.store().name(q.optInt("passenger_id")))
                    .put("status_label", status.equals("accepted") ? "Confirmado"
                            : status.equals("rejected") ? "Recusado" : "Pendente"));
        }
        return Store.ok("trip_id", trip.optInt("id"), "requests", out);
    }

    /** Confirms (taking the seats) or rejects a pending request on one of the driver's trips. */
    private Object viagensSetStatus(Req req) throws Exception {
        JSONObject q = req.store().byId("viagens_requests", req.intParam("request_id", 0));
        if (q == null) throw new Fail("Pedido não encontrado.");
        JSONObject trip = myTrip(req, q.optInt("trip_id"));
        String status = req.param("status");
        if (!status.equals("accepted") && !status.equals("rejected")) throw new Fail("Status inválido.");
        if (!q.optString("status").equals("pending")) throw new Fail("Este pedido já foi respondido.");
        if (status.equals("accepted")) {
            if (seatsLeft(req.store(), trip) < q.optInt("seats", 1)) throw new Fail("Não há vagas suficientes nesta viagem.");
        }
        q.put("status", status).put("answered_at", Store.now());
        return Store.ok("request_id", q.optInt("id"), "status", status);
    }

    // ---- freight ads ---------------------------------------------------------------------

    private static List<JSONObject> myAds(Req req, JSONObject driver) {
        int me = driver.optInt("id");
        return req.store().where("frete_city_ads", a -> a.optInt("driver_id") == me);
    }

    /** Creates or edits one of the driver's ads (at most 4); the photo, when sent, is kept by path. */
    private Object freteSave(Req req) throws Exception {
        JSONObject d = driver(req);
        JSONObject ad;
        if (req.has("id")) {
            ad = req.store().byId("frete_city_ads", req.intParam("id", 0));
            if (ad == null || ad.optInt("driver_id") != d.optInt("id")) throw new Fail("Anúncio não encontrado.");
        } else {
            if (myAds(req, d).size() >= 4) throw new Fail("Você já tem 4 anúncios. Exclua um para criar outro.");
            ad = new JSONObject().put("driver_id", d.optInt("id")).put("view_count", 0).put("vehicle_photo_path", "")
                    .put("created_at", Store.now());
        }
        if (req.param("uf").isEmpty() || req.param("city").isEmpty()) throw new Fail("Informe a UF e a cidade.");
        if (req.param("neighborhood").isEmpty()) throw new Fail("Informe o bairro.");
        for (String k : new String[] {"uf", "city", "neighborhood", "cep", "street", "house_number", "address_extra",
                "title", "description", "vehicle_type"}) {
            ad.put(k, req.param(k));
        }
        ad.put("is_active", req.param("is_active").equals("0") ? 0 : 1);
        if (!ad.has("id")) req.store().insert("frete_city_ads", ad);
        if (req.file("vehicle_photo") != null) ad.put("vehicle_photo_path", req.keep("vehicle_photo", "uploads/frete/" + ad.optInt("id") + ".jpg"));
        return Store.ok("ad", ad);
    }

    private Object freteDelete(Req req) throws Exception {
        JSONObject ad = req.store().byId("frete_city_ads", req.intParam("id", 0));
        if (ad == null || ad.optInt("driver_id") != driver(req).optInt("id")) throw new Fail("Anúncio não encontrado.");
        req.store().remove("frete_city_ads", ad.optInt("id"));
        return Store.ok();
    }

    // ---- profile -------------------------------------------------------------------------

    private static final String[] PROFILE_KEYS = {"birth_date", "cep", "street", "house_number", "neighborhood",
        "city", "uf", "vehicle_model", "vehicle_plate", "vehicle_color", "renavam", "cnh_number", "pix_key",
        "emergency_name", "emergency_phone", "accepts_pet", "accepts_compras", "accepts_crianca", "accepts_mulher",
        "accepts_entregas", "accepts_viagens"};

    /** The user's driver_profiles records (other data files may hold one too), created when none. */
    private static List<JSONObject> profileRecords(Store store, int userId) throws Exception {
        List<JSONObject> recs = store.where("driver_profiles", p -> p.optInt("user_id") == userId);
        if (recs.isEmpty()) recs.add(store.insert("driver_profiles", new JSONObject().put("user_id", userId)));
        return recs;
    }

    /** The user's own fields (name, contact, CPF, vehicle) with the driver profile records merged. */
    private static JSONObject profile(Store store, JSONObject user) throws Exception {
        JSONObject p = new JSONObject();
        for (JSONObject rec : profileRecords(store, user.optInt("id"))) {
            for (java.util.Iterator<String> k = rec.keys(); k.hasNext(); ) {
                String key = k.next();
                if (!p.has(key)) p.put(key, rec.opt(key));
            }
        }
        for (String k : new String[] {"id", "name", "email", "phone", "cpf", "category", "vehicle", "is_lifetime"}) {
            p.put(k, user.opt(k));
        }
        return p;
    }

    /**
     * Saves the form; a new phone or e-mail is taken only with the code that
     * profile_contact_change_send sent for exactly that contact.
     */
    private Object profileUpdate(Req req) throws Exception {
        JSONObject u = driver(req);
        String name = req.param("name");
        if (name.isEmpty()) throw new Fail("Informe o nome completo.");
        String phone = req.has("phone") ? req.param("phone") : u.optString("phone");
        String email = req.has("email") ? req.param("email").toLowerCase(Locale.ROOT) : u.optString("email");
        if (!phone.equals(u.optString("phone")) || !email.equals(u.optString("email"))) {
            JSONObject change = null;
            for (JSONObject c : req.store().where("contact_changes", c -> c.optInt("user_id") == u.optInt("id") && c.optInt("used") == 0)) {
                change = c;
            }
            if (change == null || !change.optString("code").equals(req.param("otp"))
                    || !change.optString("phone").equals(phone) || !change.optString("email").equals(email)) {
                throw new Fail("Código de confirmação inválido.");
            }
            change.put("used", 1);
        }
        u.put("name", name).put("phone", phone).put("email", email);
        for (JSONObject p : profileRecords(req.store(), u.optInt("id"))) {
            for (String k : PROFILE_KEYS) {
                p.put(k, k.startsWith("accepts_") ? req.intParam(k, 0) : req.param(k));
            }
            if (req.file("profile_photo") != null) p.put("photo_path", req.keep("profile_photo", "uploads/profile/" + u.optInt("id") + ".jpg"));
            if (req.file("cnh_photo") != null) p.put("cnh_photo_path", req.keep("cnh_photo", "uploads/cnh/" + u.optInt("id") + ".jpg"));
            if (req.file("vehicle_doc") != null) p.put("vehicle_doc_path", req.keep("vehicle_doc", "uploads/docs/" + u.optInt("id")));
        }
        return Store.ok("profile", profile(req.store(), u));
    }

    /** Any role: sends a code confirming the new phone / e-mail (written to the log, as a message would be). */
    private Object contactChangeSend(Req req) throws Exception {
        JSONObject u = req.requireUser();
        String phone = req.has("phone") ? req.param("phone") : u.optString("phone");
        String email = req.has("email") ? req.param("email").toLowerCase(Locale.ROOT) : u.optString("email");
        if (phone.replaceAll("\\D", "").length() < 10) throw new Fail("Celular inválido.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("E-mail inválido.");
        for (JSONObject other : req.store().all("users")) {
            if (other.optInt("id") != u.optInt("id") && other.optString("email").equalsIgnoreCase(email)) {
                throw new Fail("Este e-mail já está em uso.");
            }
        }
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        req.store().insert("contact_changes", new JSONObject().put("user_id", u.optInt("id")).put("phone", phone)
                .put("email", email).put("code", code).put("used", 0).put("created_at", Store.now()));
        req.store().log("contact_change code " + code + " to " + phone + " / " + email);
        return Store.ok("message", "Código enviado.");
    }

    // ---- lifetime fleet ------------------------------------------------------------------

    /** Every driver with online state and last position (RideActions' driver_states); only for lifetime drivers. */
    private Object fleetMap(Req req) throws Exception {
        if (driver(req).optInt("is_lifetime") != 1) throw new Fail("Disponível apenas para motoristas vitalícios.");
        JSONArray out = new JSONArray();
        int online = 0;
        for (JSONObject u : req.store().where("users", u -> u.optString("role").equals("motorista"))) {
            boolean on = u.optInt("is_online") == 1 || u.optBoolean("is_online", false);
            JSONObject st = req.store().find("driver_states", "user_id", u.optInt("id"));
            if (on) online++;
            out.put(new JSONObject().put("id", u.optInt("id")).put("name", u.optString("name"))
                    .put("category", u.optString("category")).put("vehicle", u.optString("vehicle"))
                    .put("is_online", on ? 1 : 0)
                    .put("lat", st != null && !st.isNull("lat") ? st.opt("lat") : JSONObject.NULL)
                    .put("lng", st != null && !st.isNull("lng") ? st.opt("lng") : JSONObject.NULL));
        }
        return Store.ok("drivers", out, "online_count", online, "offline_count", out.length() - online);
    }

    // ---- promotions (both roles) -------------------------------------------------------

    /** The code the user's referrals were made with, else first name without accents + id: "BRUNO2". */
    static String referralCode(Req req, JSONObject user) {
        for (JSONObject r : referralsOf(req, user)) {
            if (!r.optString("referral_code").isEmpty()) return r.optString("referral_code");
        }
        String first = user.optString("name").trim().split("\\s+")[0];
        String plain = Normalizer.normalize(first, Normalizer.Form.NFD).replaceAll("[^A-Za-z]", "");
        return plain.toUpperCase(Locale.ROOT) + user.optInt("id");
    }

    private static List<JSONObject> referralsOf(Req req, JSONObject user) {
        List<JSONObject> rows = req.store().where("referrals", r -> r.optInt("referrer_id") == user.optInt("id"));
        rows.sort(Comparator.comparing((JSONObject r) -> r.optString("created_at")).reversed());
        return rows;
    }

    private Object promoSummary(Req req) throws Exception {
        JSONObject u = req.requireUser();
        String code = referralCode(req, u);
        return Store.ok("referral_code", code, "referred_count", referralsOf(req, u).size(),
                "referral_link", "cadastro.php?ref=" + code);
    }

    /**
     * 20 per page; a referral of a registered user (referred_id) shows that user's first name,
     * phone end and finished rides.
     */
    private Object promoReferrals(Req req) throws Exception {
        List<JSONObject> rows = referralsOf(req, req.requireUser());
        int page = Math.max(1, req.intParam("page", 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * 20; i < Math.min(rows.size(), page * 20); i++) {
            JSONObject r = new JSONObject(rows.get(i).toString());
            JSONObject who = req.store().byId("users", r.optInt("referred_id"));
            if (who != null) {
                String phone = who.optString("phone");
                r.put("name_first", who.optString("name").trim().split("\\s+")[0])
                        .put("phone_last4", phone.length() > 4 ? phone.substring(phone.length() - 4) : phone)
                        .put("completed_rides", req.store().where("rides", x -> x.optInt("passenger_id") == who.optInt("id")
                                && x.optString("status").equals("CONCLUIDA")).size());
            }
            items.put(r);
        }
        return Store.ok("items", items, "page", page, "total", rows.size());
    }

    // ---- account switch ----------------------------------------------------------------

    /** The account that logged in (not the one switched into). */
    private static JSONObject origin(Req req) throws Exception {
        JSONObject u = driver(req);
        Object originId = req.session().get("switch_from_user_id");
        return originId == null ? u : req.store().byId("users", (Integer) originId);
    }

    private static JSONObject authorizedOrigin(Req req) throws Exception {
        JSONObject o = origin(req);
        if (req.store().find("switch_accounts", "email", o.optString("email")) == null) {
            throw new Fail("Sua conta não está autorizada a trocar de conta.");
        }
        return o;
    }

    private Object switchList(Req req) throws Exception {
        JSONObject o = authorizedOrigin(req);
        String q = req.param("q").toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (JSONObject u : req.store().where("users", u -> u.optString("role").equals("motorista"))) {
            String hay = (u.optString("name") + " " + u.optString("email") + " " + u.optString("phone")).toLowerCase(Locale.ROOT);
            if (u.optInt("id") == o.optInt("id") || !hay.contains(q)) continue;
            out.put(new JSONObject().put("id", u.optInt("id")).put("name", u.optString("name"))
                    .put("email", u.optString("email")).put("phone", u.optString("phone"))
                    .put("category", u.optString("category")));
        }
        return Store.ok("drivers", out);
    }

    /** The session now acts as the chosen driver; the reply has driver_switch_status' shape. */
    private Object switchEnter(Req req) throws Exception {
        JSONObject o = authorizedOrigin(req);
        JSONObject target = req.store().byId("users", req.intParam("driver_user_id", 0));
        if (target == null || !target.optString("role").equals("motorista") || target.optInt("id") == o.optInt("id")) {
            throw new Fail("Motorista não encontrado.");
        }
        req.login(target);
        req.session().put("switch_from_user_id", o.optInt("id"));
        return Store.ok("authorized", true, "active", true, "target_name", target.optString("name"),
                "target_user_id", target.optInt("id"));
    }

    // ---- financial -----------------------------------------------------------------------

    private static JSONObject finance(Store store, int userId) throws Exception {
        JSONObject f = store.find("driver_finance", "user_id", userId);
        return f != null ? f : store.insert("driver_finance", new JSONObject().put("user_id", userId)
                .put("subscription_gross_amount", 59.9).put("hours_remaining", 0).put("paid_until", ""));
    }

    /** Active only while paid_until lies ahead; nothing here ever pays it. */
    private Object subscription(Req req) throws Exception {
        JSONObject f = finance(req.store(), driver(req).optInt("id"));
        boolean active = f.optString("paid_until").compareTo(Store.now()) > 0;
        JSONObject out = Store.ok("has_active_subscription", active,
                "subscription_gross_amount", f.optDouble("subscription_gross_amount", 0),
                "paid_until", f.optString("paid_until"),
                "time_bank", new JSONObject().put("hours_remaining", f.optDouble("hours_remaining", 0)));
        if (!active) out.put("pay_page_url", "assinatura-motorista.php");
        return out;
    }

    private Object wallet(Req req) throws Exception {
        int me = driver(req).optInt("id");
        List<JSONObject> rows = req.store().where("driver_wallet_ledger", e -> e.optInt("user_id") == me);
        rows.sort(Comparator.comparing((JSONObject e) -> e.optString("created_at")).reversed());
        double balance = 0;
        for (JSONObject e : rows) balance += e.optDouble("amount", 0);
        return Store.ok("balance", Math.round(balance * 100) / 100.0, "ledger", new JSONArray(rows));
    }

    private static boolean open(JSONObject debt) {
        return !debt.optString("status").equals("paid");
    }

    /** Open debts passengers owe this driver. */
    private Object debts(Req req) throws Exception {
        int me = driver(req).optInt("id");
        JSONArray out = new JSONArray();
        for (JSONObject d : req.store().where("debts", d -> d.optInt("driver_id") == me && open(d))) {
            boolean reported = d.optString("status").equals("reported");
            out.put(new JSONObject(d.toString())
                    .put("passenger_name", req.store().name(d.optInt("passenger_id")))
                    .put("has_proof", !d.optString("proof_path").isEmpty())
                    .put("status_label", reported ? "Passageiro informou pagamento" : "Pendente")
                    .put("can_chat", d.optInt("ride_id") > 0));
        }
        return Store.ok("debts", out);
    }

    private Object debtMarkPaid(Req req) throws Exception {
        JSONObject d = req.store().byId("debts", req.intParam("debt_id", 0));
        if (d == null || d.optInt("driver_id") != driver(req).optInt("id")) throw new Fail("Débito não encontrado.");
        if (!open(d)) throw new Fail("Este débito já está pago.");
        d.put("status", "paid").put("paid_at", Store.now());
        return Store.ok();
    }

    /** Settles every open debt of the passenger with this driver (only the ride's, when given). */
    private Object debtsSettle(Req req) throws Exception {
        int me = driver(req).optInt("id");
        int pax = req.intParam("passenger_id", 0);
        int ride = req.intParam("ride_id", 0);
        List<JSONObject> rows = req.store().where("debts", d -> d.optInt("driver_id") == me
                && d.optInt("passenger_id") == pax && (ride <= 0 || d.optInt("ride_id") == ride) && open(d));
        if (rows.isEmpty()) throw new Fail("Nenhum débito em aberto deste passageiro.");
        for (JSONObject d : rows) d.put("status", "paid").put("paid_at", Store.now());
        return Store.ok("settled", rows.size());
    }

    // ---- manual ride -------------------------------------------------------------------

    /**
     * Checks the form; the send also records the opening the passenger confirms by its token
     * (manual_ride_opening_get) and "sends" the link: by e-mail when one is given, else WhatsApp.
     */
    private Object manualRide(Req req, boolean send) throws Exception {
        JSONObject d = driver(req);
        if (req.param("origin").isEmpty() || req.param("destination").isEmpty()) throw new Fail("Informe a origem e o destino.");
        double price = req.doubleParam("agreed_price", 0);
        if (price <= 0) throw new Fail("Informe o valor combinado.");
        if (req.doubleParam("distance_km", 0) <= 0) throw new Fail("Calcule a rota antes de enviar.");
        if (req.param("passenger_name").isEmpty()) throw new Fail("Informe o nome do passageiro.");
        String phone = req.param("passenger_phone").replaceAll("\\D", "");
        if (phone.length() < 10) throw new Fail("Celular do passageiro inválido.");
        String email = req.param("passenger_email");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("E-mail do passageiro inválido.");
        if (!send) {
            return Store.ok("agreed_price", price, "distance_km", req.doubleParam("distance_km", 0),
                    "duration_min", req.doubleParam("duration_min", 0));
        }
        String token = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Integer.toHexString(RANDOM.nextInt());
        String via = email.isEmpty() ? "whatsapp" : "email";
        JSONObject o = req.store().insert("manual_openings", new JSONObject().put("token", token)
                .put("driver_id", d.optInt("id")).put("driver_name", d.optString("name"))
                .put("origin_text", req.param("origin")).put("destination_text", req.param("destination"))
                .put("origin_lat", req.doubleParam("origin_lat", 0)).put("origin_lng", req.doubleParam("origin_lng", 0))
                .put("destination_lat", req.doubleParam("destination_lat", 0))
                .put("destination_lng", req.doubleParam("destination_lng", 0))
                .put("distance_km", req.doubleParam("distance_km", 0)).put("duration_min", req.doubleParam("duration_min", 0))
                .put("agreed_price", price).put("passenger_name", req.param("passenger_name"))
                .put("passenger_phone", phone).put("passenger_email", email).put("passenger_cpf", req.param("passenger_cpf"))
                .put("status", "sent").put("sent_via", via).put("created_at", Store.now()));
        req.store().log("manual_ride link by " + via + " to " + (email.isEmpty() ? phone : email)
                + ": motora://confirmar-corrida-manual?t=" + token);
        return Store.ok("token", token, "sent_via", via, "opening_id", o.optInt("id"));
    }

    // ---- Encontre-me (both roles) ------------------------------------------------------

    private static final long ONLINE_MS = 5 * 60 * 1000L;
    private static final long SESSION_GAP_MS = 30 * 60 * 1000L;

    private static long millis(String at) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(at).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean isOnline(String lastSeen) {
        return Math.abs(new Date().getTime() - millis(lastSeen)) <= ONLINE_MS;
    }

    private static double km(JSONObject a, JSONObject b) {
        double dLat = Math.toRadians(b.optDouble("lat") - a.optDouble("lat"));
        double dLng = Math.toRadians(b.optDouble("lng") - a.optDouble("lng"));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.optDouble("lat")))
                * Math.cos(Math.toRadians(b.optDouble("lat"))) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private static double pathKm(List<JSONObject> pts) {
        double sum = 0;
        for (int i = 1; i < pts.size(); i++) sum += km(pts.get(i - 1), pts.get(i));
        return Math.round(sum * 100) / 100.0;
    }

    private static List<JSONObject> devices(Req req, JSONObject user) {
        return req.store().where("device_track_devices", d -> d.optInt("user_id") == user.optInt("id"));
    }

    /** The user's points (of one device when a key is given), oldest first. */
    private static List<JSONObject> points(Req req, JSONObject user, String deviceKey) {
        List<JSONObject> pts = req.store().where("device_track_points", p -> p.optInt("user_id") == user.optInt("id")
                && (deviceKey.isEmpty() || p.optString("device_key").equals(deviceKey)));
        pts.sort(Comparator.comparing((JSONObject p) -> p.optString("at")));
        return pts;
    }

    private static String shortId(String key) {
        return key.length() > 6 ? key.substring(key.length() - 6) : key;
    }

    private Object trackSummary(Req req) throws Exception {
        JSONObject u = req.requireUser();
        int online = 0;
        double km = 0;
        for (JSONObject d : devices(req, u)) {
            if (isOnline(d.optString("last_seen_at"))) online++;
            km += pathKm(points(req, u, d.optString("device_key")));
        }
        return Store.ok("summary", new JSONObject().put("device_count", devices(req, u).size())
                .put("online_count", online).put("total_points", points(req, u, "").size())
                .put("total_distance_km", Math.round(km * 100) / 100.0));
    }

    private Object trackList(Req req) throws Exception {
        JSONObject u = req.requireUser();
        List<JSONObject> list = devices(req, u);
        list.sort(Comparator.comparing((JSONObject d) -> d.optString("last_seen_at")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject d : list) {
            out.put(new JSONObject().put("device_key", d.optString("device_key")).put("label", d.optString("label"))
                    .put("short_id", shortId(d.optString("device_key")))
                    .put("lat", d.opt("lat")).put("lng", d.opt("lng")).put("last_seen_at", d.optString("last_seen_at")));
        }
        return Store.ok("devices", out);
    }

    /** Counts, distance and sessions (a gap of over 30 min starts a new one) of one device. */
    private Object trackReport(Req req) throws Exception {
        JSONObject u = req.requireUser();
        String key = req.param("device_key");
        JSONObject dev = null;
        for (JSONObject d : devices(req, u)) {
            if (d.optString("device_key").equals(key)) dev = d;
        }
        if (dev == null) throw new Fail("Aparelho não encontrado.");
        List<JSONObject> pts = points(req, u, key);
        JSONArray sessions = new JSONArray();
        List<JSONObject> cur = new ArrayList<>();
        for (int i = 0; i <= pts.size(); i++) {
            boolean split = i == pts.size()
                    || (!cur.isEmpty() && millis(pts.get(i).optString("at")) - millis(cur.get(cur.size() - 1).optString("at")) > SESSION_GAP_MS);
            if (split && !cur.isEmpty()) {
                sessions.put(new JSONObject().put("started_at", cur.get(0).optString("at"))
                        .put("ended_at", cur.get(cur.size() - 1).optString("at")).put("point_count", cur.size())
                        .put("distance_km", pathKm(cur)));
                cur = new ArrayList<>();
            }
            if (i < pts.size()) cur.add(pts.get(i));
        }
        return Store.ok("report", new JSONObject().put("label", dev.optString("label")).put("short_id", shortId(key))
                .put("online_now", isOnline(dev.optString("last_seen_at"))).put("point_count", pts.size())
                .put("distance_km", pathKm(pts))
                .put("first_at", pts.isEmpty() ? "" : pts.get(0).optString("at"))
                .put("last_at", pts.isEmpty() ? "" : pts.get(pts.size() - 1).optString("at"))
                .put("sessions", sessions));
    }

    /** Records a position of this device (created on its first ping) and marks it seen now. */
    private Object trackPing(Req req) throws Exception {
        JSONObject u = req.requireUser();
        String key = req.param("device_key");
        if (key.isEmpty()) throw new Fail("Aparelho não informado.");
        double lat = req.doubleParam("lat", 0);
        double lng = req.doubleParam("lng", 0);
        JSONObject dev = null;
        for (JSONObject d : devices(req, u)) {
            if (d.optString("device_key").equals(key)) dev = d;
        }
        if (dev == null) {
            dev = req.store().insert("device_track_devices", new JSONObject().put("user_id", u.optInt("id")).put("device_key", key));
        }
        String now = Store.now();
        if (req.has("label")) dev.put("label", req.param("label"));
        dev.put("last_seen_at", now);
        if (lat != 0 || lng != 0) {
            dev.put("lat", lat).put("lng", lng);
            req.store().insert("device_track_points", new JSONObject().put("user_id", u.optInt("id")).put("device_key", key)
                    .put("lat", lat).put("lng", lng).put("at", now).put("reason", req.param("reason")));
        }
        return Store.ok("last_seen_at", now);
    }
}
