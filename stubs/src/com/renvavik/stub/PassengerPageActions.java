/*
 * Registers handlers for passenger actions on the records in the request's Store: debts, delivery
 * rides, the user profile, freight ads, ride recordings, viagens trips, requests and chat, and app
 * releases. Each handler checks the signed-in user through Req, refuses with a Fail message, and
 * otherwise answers with Store.ok.
 */
package com.renvavik.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in server: the passenger's pages (financial, deliveries, profile, freight directory,
 * recordings, viagens) and the app's release downloads, each computed from the store. Viagens
 * access is the payment server's business: nothing here grants it; only a "viagens_access" record
 * with status "paid" does.
 */
public final class PassengerPageActions implements Actions {
    /** Ride statuses in which a delivery's receiver may still change. */
    private static final List<String> UNDER_WAY = Arrays.asList("PROCURANDO_MOTORISTA", "MOTORISTA_ATRIBUIDO",
            "MOTORISTA_A_CAMINHO", "MOTORISTA_CHEGOU", "PASSAGEIRO_EMBARCOU", "EM_ANDAMENTO");

    @Override
    public void register(Map<String, Handler> on) {
        on.put("passenger_financial_get", this::financial);
        on.put("passenger_debt_report_paid", this::debtReportPaid);
        on.put("passenger_delivery_list", this::deliveries);
        on.put("passenger_delivery_update_receiver", this::updateReceiver);
        on.put("passenger_profile_get", req -> Store.ok("profile", profile(passenger(req))));
        on.put("passenger_profile_update", this::profileUpdate);
        on.put("passenger_frete_directory", this::freteDirectory);
        on.put("ride_recording_my_library", this::recordings);
        on.put("viagens_plan_info", this::planInfo);
        on.put("viagens_access_status", req -> Store.ok("has_access", hasAccess(req, req.requireUser()),
                "access_type", accessType(req)));
        on.put("viagens_prepay_checkout", this::checkout);
        on.put("viagens_trip_list", this::tripList);
        on.put("viagens_request_create", this::requestCreate);
        on.put("viagens_passenger_mine", this::passengerMine);
        on.put("viagens_request_update", this::requestUpdate);
        on.put("viagens_passenger_agree", this::agree);
        on.put("viagens_chat_list", this::chatList);
        on.put("viagens_chat_send", this::chatSend);
        on.put("app_releases", this::releases);
        on.put("app_release_download", this::releaseDownload);
    }

    private static JSONObject passenger(Req req) throws Exception {
        return req.requireUser("passageiro");
    }

    // --- financial: "debts" {ride_id, driver_id, passenger_id, amount, debt_type, status pending|reported|paid}

    private Object financial(Req req) throws Exception {
        int me = passenger(req).optInt("id");
        Store s = req.store();
        JSONArray debts = new JSONArray();
        double total = 0;
        boolean blocked = false;
        for (JSONObject d : s.where("debts", d -> d.optInt("passenger_id") == me && !"paid".equals(d.optString("status")))) {
            total += d.optDouble("amount", 0);
            blocked |= "pending".equals(d.optString("status"));
            JSONObject driverProfile = s.find("driver_profiles", "user_id", d.optInt("driver_id"));
            debts.put(new JSONObject().put("id", d.optInt("id")).put("ride_id", d.optInt("ride_id"))
                    .put("amount", d.optDouble("amount", 0)).put("debt_type", d.optString("debt_type"))
                    .put("status", d.optString("status")).put("reported_note", d.optString("reported_note"))
                    .put("driver_name", s.name(d.optInt("driver_id")))
                    .put("pix_key", driverProfile != null ? driverProfile.optString("pix_key") : "")
                    .put("can_chat", s.byId("rides", d.optInt("ride_id")) != null));
        }
        return Store.ok("blocked", blocked, "total_pending", total, "debts", debts);
    }

    private Object debtReportPaid(Req req) throws Exception {
        int me = passenger(req).optInt("id");
        JSONObject d = req.store().byId("debts", req.intParam("debt_id", 0));
        if (d == null || d.optInt("passenger_id") != me) throw new Fail("Débito não encontrado.");
        if (!"pending".equals(d.optString("status"))) throw new Fail("Este débito já foi informado.");
        byte[] proof = req.file("proof");
        if (req.param("note").isEmpty() && proof == null) {
            throw new Fail("Informe uma observação ou envie o comprovante.");
        }
        d.put("status", "reported").put("reported_note", req.param("note")).put("reported_at", Store.now())
                .put("has_proof", proof != null)
                .put("proof_path", proof != null ? req.keep("proof", "uploads/comprovantes/debito_" + d.optInt("id")) : "");
        return Store.ok("debt_id", d.optInt("id"), "status", "reported");
    }

    // --- deliveries: rides of type "entregas" with receiver_name / receiver_whatsapp (RideActions keys)

    private static List<JSONObject> myDeliveries(Req req, int me) {
        return req.store().where("rides", r -> r.optInt("passenger_id") == me && "entregas".equals(r.optString("type")));
    }

    private Object deliveries(Req req) throws Exception {
        List<JSONObject> rides = myDeliveries(req, passenger(req).optInt("id"));
        Collections.reverse(rides);
        JSONArray out = new JSONArray();
        for (JSONObject r : rides) {
            out.put(new JSONObject().put("id", r.optInt("id")).put("status", r.optString("status"))
                    .put("origin_text", r.optString("origin_text")).put("destination_text", r.optString("destination_text"))
                    .put("receiver_name", r.optString("receiver_name"))
                    .put("receiver_whatsapp", r.optString("receiver_whatsapp"))
                    .put("receiver_edit_count", r.optInt("receiver_edit_count", 0))
                    .put("receivers_history", r.optJSONArray("receivers_history") != null
                            ? r.optJSONArray("receivers_history") : new JSONArray()));
        }
        return Store.ok("deliveries", out);
    }

    private Object updateReceiver(Req req) throws Exception {
        int me = passenger(req).optInt("id");
        int rideId = req.intParam("ride_id", 0);
        JSONObject r = null;
        for (JSONObject d : myDeliveries(req, me)) {
            if (d.optInt("id") == rideId) r = d;
        }
        if (r == null) throw new Fail("Entrega não encontrada.");
        if (!UNDER_WAY.contains(r.optString("status"))) throw new Fail("Esta entrega não pode mais ser alterada.");
        int edits = r.optInt("receiver_edit_count", 0);
        if (edits >= 3) throw new Fail("Limite de 3 alterações atingido.");
        String name = req.param("receiver_name");
        String whatsapp = req.param("receiver_whatsapp").replaceAll("\\D", "");
        if (name.isEmpty()) throw new Fail("Informe o nome do recebedor.");
        if (whatsapp.length() < 10 || whatsapp.length() > 13) throw new Fail("WhatsApp do recebedor inválido.");
        JSONArray history = r.optJSONArray("receivers_history");
        if (history == null) {
            history = new JSONArray();
            r.put("receivers_history", history);
        }
        history.put(new JSONObject().put("change_index", edits + 1).put("receiver_name", name)
                .put("receiver_whatsapp", whatsapp).put("changed_at", Store.now()));
        r.put("receiver_name", name).put("receiver_whatsapp", whatsapp)
                .put("receiver_edit_count", edits + 1);
        return Store.ok("ride_id", rideId, "receiver_edit_count", edits + 1);
    }

    // --- profile: the users record; a new phone or e-mail needs the code profile_contact_change_send
    // left in "contact_changes" {user_id, phone, email, code, used}

    private static final String[] PROFILE_KEYS = {"name", "email", "phone", "cep", "street", "house_number",
            "neighborhood", "city", "uf", "photo_path"};

    private static JSONObject profile(JSONObject u) throws Exception {
        JSONObject p = new JSONObject();
        for (String k : PROFILE_KEYS) {
            p.put(k, u.optString(k));
        }
        return p;
    }

    private Object profileUpdate(Req req) throws Exception {
        JSONObject u = passenger(req);
        Store s = req.store();
        String name = req.param("name");
        if (name.isEmpty()) throw new Fail("Informe o nome completo.");
        String email = req.param("email").toLowerCase();
        String phone = req.param("phone").replaceAll("\\D", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("E-mail inválido.");
        if (phone.length() < 10) throw new Fail("Celular inválido.");
        if (!email.equalsIgnoreCase(u.optString("email")) || !phone.equals(u.optString("phone"))) {
            JSONObject change = null;
            for (JSONObject c : s.where("contact_changes", c -> c.optInt("user_id") == u.optInt("id") && c.optInt("used") == 0)) {
                change = c;
            }
            if (change == null || !change.optString("code").equals(req.param("otp"))
                    || !phone.equals(change.optString("phone").replaceAll("\\D", ""))
                    || !email.equalsIgnoreCase(change.optString("email"))) {
                throw new Fail("Código de confirmação inválido.");
            }
            if (!s.where("users", o -> o != u && email.equalsIgnoreCase(o.optString("email"))).isEmpty()) {
                throw new Fail("Este e-mail já está cadastrado.");
            }
            change.put("used", 1);
        }
        for (String k : new String[] {"name", "cep", "street", "house_number", "neighborhood", "city"}) {
            u.put(k, req.param(k));
        }
        u.put("email", email).put("phone", phone).put("uf", req.param("uf").toUpperCase());
        if (req.file("profile_photo") != null) u.put("photo_path", req.keep("profile_photo", "uploads/perfil/passageiro_" + u.optInt("id") + ".jpg"));
        return Store.ok("profile", profile(u));
    }

    // --- freight directory: active "frete_city_ads" {driver_id, uf, city, neighborhood, street,
    // house_number, vehicle_type, vehicle_photo_path, is_active}

    private Object freteDirectory(Req req) throws Exception {
        passenger(req);
        String uf = req.param("uf").toUpperCase();
        if (uf.isEmpty()) throw new Fail("Selecione o estado.");
        String city = req.param("city");
        String bairro = req.param("bairro");
        JSONArray state = new JSONArray(), inCity = new JSONArray(), inBairro = new JSONArray();
        for (JSONObject ad : req.store().where("frete_city_ads",
                a -> a.optInt("is_active", 1) == 1 && uf.equalsIgnoreCase(a.optString("uf")))) {
            JSONObject driver = req.store().byId("users", ad.optInt("driver_id"));
            if (driver == null) continue;
            String address = String.join(", ", nonEmpty(ad.optString("street") + " " + ad.optString("house_number"),
                    ad.optString("neighborhood"), ad.optString("city") + "/" + ad.optString("uf")));
            JSONObject row = new JSONObject().put("name", driver.optString("name"))
                    .put("vehicle_type", ad.optString("vehicle_type")).put("address", address)
                    .put("photo_path", ad.optString("vehicle_photo_path")).put("whatsapp", driver.optString("phone"));
            state.put(row);
            if (!city.isEmpty() && city.equalsIgnoreCase(ad.optString("city"))) {
                inCity.put(row);
                if (!bairro.isEmpty() && bairro.equalsIgnoreCase(ad.optString("neighborhood"))) inBairro.put(row);
            }
        }
        return Store.ok("estado", new JSONObject().put("uf", uf).put("drivers", state),
                "cidade", new JSONObject().put("city", city).put("drivers", inCity),
                "bairro_lista", new JSONObject().put("bairro", bairro).put("drivers", inBairro));
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            if (!p.trim().isEmpty() && !p.trim().equals("/")) out.add(p.trim());
        }
        return out;
    }

    // --- recordings: "ride_recordings" {ride_id, user_id, kind, duration_sec, expires_at}

    private Object recordings(Req req) throws Exception {
        int me = req.requireUser().optInt("id");
        String now = Store.now();
        JSONArray out = new JSONArray();
        for (JSONObject r : req.store().where("ride_recordings", r -> r.optInt("user_id") == me)) {
            out.put(new JSONObject().put("id", r.optInt("id")).put("ride_id", r.optInt("ride_id"))
                    .put("kind", r.optString("kind")).put("duration_sec", r.optInt("duration_sec"))
                    .put("expires_at", r.optString("expires_at"))
                    .put("can_download", r.optString("expires_at").compareTo(now) > 0));
        }
        return Store.ok("recordings", out);
    }

    // --- viagens: "viagens_settings", "viagens_trips", "viagens_requests", "viagens_messages",
    // "viagens_access" (written by the payment side only), "viagens_checkouts"

    private static JSONObject settings(Req req) {
        List<JSONObject> all = req.store().all("viagens_settings");
        return all.isEmpty() ? new JSONObject() : all.get(0);
    }

    private static String accessType(Req req) {
        return req.has("access_type") ? req.param("access_type") : "passageiro";
    }

    /** Free mode (plan disabled) lets everyone in; otherwise only a paid access record does. */
    private static boolean hasAccess(Req req, JSONObject user) {
        if (settings(req).optInt("viagens_enabled", 0) != 1) return true;
        String type = accessType(req);
        return !req.store().where("viagens_access", a -> a.optInt("user_id") == user.optInt("id")
                && type.equals(a.optString("access_type")) && "paid".equals(a.optString("status"))).isEmpty();
    }

    private Object planInfo(Req req) throws Exception {
        req.requireUser();
        JSONObject st = settings(req);
        return Store.ok("viagens_enabled", st.optInt("viagens_enabled", 0),
                "viagens_passenger_amount", st.optDouble("viagens_passenger_amount", 0));
    }

    /** Opens a pending checkout at the payment page; paying is the gateway's, which this is not. */
    private Object checkout(Req req) throws Exception {
        JSONObject u = req.requireUser();
        if (hasAccess(req, u)) throw new Fail("Seu acesso às viagens já está ativo.");
        JSONObject c = req.store().insert("viagens_checkouts", new JSONObject().put("user_id", u.optInt("id"))
                .put("access_type", accessType(req)).put("amount", settings(req).optDouble("viagens_passenger_amount", 0))
                .put("status", "pending").put("created_at", Store.now()));
        // The checkout URL here is built only from the new checkout id under a fixed example
        // domain, and no payment gateway is contacted, unlike a live payment flow, which returns
        // the gateway's own checkout link.
        return Store.ok("checkout_id", c.optInt("id"),
                "checkout_url", "https://pagamentos.example/checkout/viagens-" + c.optInt("id"));
    }

    private static int seatsTaken(Store s, int tripId) {
        int taken = 0;
        for (JSONObject r : s.where("viagens_requests", r -> r.optInt("trip_id") == tripId && "accepted".equals(r.optString("status")))) {
            taken += r.optInt("seats", 1);
        }
        return taken;
    }

    private Object tripList(Req req) throws Exception {
        req.requireUser();
        Store s = req.store();
        JSONArray trips = new JSONArray();
        for (JSONObject t : s.where("viagens_trips", t -> "open".equals(t.optString("status")))) {
            trips.put(new JSONObject().put("id", t.optInt("id")).put("origin_text", t.optString("origin_text"))
                    .put("destination_text", t.optString("destination_text")).put("depart_at", t.optString("depart_at"))
                    .put("driver_name", s.name(t.optInt("driver_id")))
                    .put("seats_available", t.optInt("seats_total") - seatsTaken(s, t.optInt("id")))
                    .put("price_per_seat", t.optDouble("price_per_seat", 0)));
        }
        return Store.ok("trips", trips);
    }

    private Object requestCreate(Req req) throws Exception {
        JSONObject u = passenger(req);
        if (!hasAccess(req, u)) {
            return new JSONObject().put("ok", false).put("error_code", "viagens_pay_required")
                    .put("error", "Assine as viagens para pedir uma vaga.");
        }
        Store s = req.store();
        JSONObject trip = s.byId("viagens_trips", req.intParam("trip_id", 0));
        if (trip == null || !"open".equals(trip.optString("status"))) throw new Fail("Viagem não encontrada.");
        int seats = Math.max(1, req.intParam("seats", 1));
        if (seats > trip.optInt("seats_total") - seatsTaken(s, trip.optInt("id"))) throw new Fail("Não há vagas suficientes.");
        if (!s.where("viagens_requests", r -> r.optInt("trip_id") == trip.optInt("id") && r.optInt("passenger_id") == u.optInt("id")
                && !"cancelled".equals(r.optString("status"))).isEmpty()) {
            throw new Fail("Você já pediu vaga nesta viagem.");
        }
        JSONObject r = s.insert("viagens_requests", new JSONObject().put("trip_id", trip.optInt("id"))
                .put("passenger_id", u.optInt("id")).put("seats", seats).put("status", "pending")
                .put("passenger_agreed", 0).put("created_at", Store.now()));
        return Store.ok("request_id", r.optInt("id"), "status", "pending");
    }

    private Object passengerMine(Req req) throws Exception {
        int me = passenger(req).optInt("id");
        Store s = req.store();
        JSONArray out = new JSONArray();
        for (JSONObject r : s.where("viagens_requests", r -> r.optInt("passenger_id") == me)) {
            JSONObject t = s.byId("viagens_trips", r.optInt("trip_id"));
            if (t == null) continue;
            out.put(new JSONObject().put("request_id", r.optInt("id")).put("trip_id", t.optInt("id"))
                    .put("origin_text", t.optString("origin_text")).put("destination_text", t.optString("destination_text"))
                    .put("depart_at", t.optString("depart_at")).put("status", r.optString("status"))
                    .put("driver_name", s.name(t.optInt("driver_id"))).put("seats", r.optInt("seats", 1))
                    .put("passenger_agreed", r.optInt("passenger_agreed", 0)));
        }
        return Store.ok("requests", out);
    }

    private static JSONObject myRequest(Req req) throws Exception {
        JSONObject r = req.store().byId("viagens_requests", req.intParam("request_id", 0));
        if (r == null || r.optInt("passenger_id") != passenger(req).optInt("id")) throw new Fail("Pedido não encontrado.");
        return r;
    }

    /** action "cancel", or "seats" with a new seat count while the request is still pending. */
    private Object requestUpdate(Req req) throws Exception {
        JSONObject r = myRequest(req);
        String status = r.optString("status");
        if ("cancel".equals(req.param("action"))) {
            if ("cancelled".equals(status) || "rejected".equals(status)) throw new Fail("Este pedido já foi encerrado.");
            r.put("status", "cancelled");
        } else if ("seats".equals(req.param("action"))) {
            if (!"pending".equals(status)) throw new Fail("Só é possível mudar as vagas de um pedido pendente.");
            r.put("seats", Math.max(1, req.intParam("seats", 1)));
        } else {
            throw new Fail("Ação inválida.");
        }
        return Store.ok("request_id", r.optInt("id"), "status", r.optString("status"), "seats", r.optInt("seats", 1));
    }

    private Object agree(Req req) throws Exception {
        JSONObject r = myRequest(req);
        if (!"accepted".equals(r.optString("status"))) throw new Fail("O motorista ainda não aceitou este pedido.");
        r.put("passenger_agreed", 1).put("agreed_at", Store.now());
        return Store.ok("request_id", r.optInt("id"), "passenger_agreed", 1);
    }

    /** The request's passenger and the trip's driver take part in its chat. */
    private static JSONObject chatRequest(Req req, JSONObject u) throws Exception {
        JSONObject r = req.store().byId("viagens_requests", req.intParam("request_id", 0));
        JSONObject t = r == null ? null : req.store().byId("viagens_trips", r.optInt("trip_id"));
        if (t == null || (r.optInt("passenger_id") != u.optInt("id") && t.optInt("driver_id") != u.optInt("id"))) {
            throw new Fail("Pedido não encontrado.");
        }
        return r;
    }

    private Object chatList(Req req) throws Exception {
        JSONObject r = chatRequest(req, req.requireUser());
        JSONArray out = new JSONArray();
        for (JSONObject m : req.store().where("viagens_messages", m -> m.optInt("request_id") == r.optInt("id"))) {
            out.put(new JSONObject().put("sender_name", req.store().name(m.optInt("sender_id")))
                    .put("message", m.optString("message")).put("created_at", m.optString("created_at")));
        }
        return Store.ok("messages", out);
    }

    private Object chatSend(Req req) throws Exception {
        JSONObject u = req.requireUser();
        JSONObject r = chatRequest(req, u);
        if (req.param("message").isEmpty()) throw new Fail("Digite uma mensagem.");
        JSONObject m = req.store().insert("viagens_messages", new JSONObject().put("request_id", r.optInt("id"))
                .put("sender_id", u.optInt("id")).put("message", req.param("message")).put("created_at", Store.now()));
        return Store.ok("message_id", m.optInt("id"));
    }

    // --- releases: "app_releases" {version_code, version_name, notes, published_at, apk_file}

    private Object releases(Req req) throws Exception {
        req.requireUser();
        List<JSONObject> all = new ArrayList<>(req.store().all("app_releases"));
        all.sort((a, b) -> b.optInt("version_code") - a.optInt("version_code"));
        int installed = req.intParam("version_code", 0);
        JSONArray out = new JSONArray();
        for (JSONObject r : all) {
            out.put(new JSONObject(r.toString()).put("is_new", r.optInt("version_code") > installed));
        }
        return Store.ok("installed_version_code", installed, "releases", out);
    }

    /** The release's APK: a zip whose one entry names the build, streamed as the file. */
    private Object releaseDownload(Req req) throws Exception {
        req.requireUser();
        JSONObject r = req.store().find("app_releases", "apk_file", req.param("f"));
        if (r == null) throw new Fail("Arquivo não encontrado.");
        // The download is built on the spot as a zip holding one text entry with the version name
        // and code. The stored apk_file is used only to find the release record, unlike a real
        // release download, which sends the published APK's own bytes.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            zip.putNextEntry(new ZipEntry("META-INF/release.txt"));
            zip.write((r.optString("version_name") + " (" + r.optInt("version_code") + ")")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return buf.toByteArray();
    }
}
