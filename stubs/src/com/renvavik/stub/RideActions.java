package com.renvavik.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static com.renvavik.stub.Store.round;

/**
 * Stand-in for the server's rides: the one ride state machine of both apps. A passenger creates a
 * ride (PROCURANDO_MOTORISTA) and every online driver of its category in range gets an offer (a
 * women-only ride, type "mulher", only the women drivers); a
 * driver accepts, or proposes a price the passenger accepts or counters. The driver then takes the
 * ride through MOTORISTA_A_CAMINHO, MOTORISTA_CHEGOU, PASSAGEIRO_EMBARCOU, EM_ANDAMENTO (stops,
 * delivery codes) to CONCLUIDA and confirms the payment; the passenger rates it. Also the driver's
 * online state (users.is_online, an int here), position, day summary, ride chat and account-switch
 * status. Collections: rides, ride_offers, ride_negotiations, ride_chat, driver_states (position,
 * time bank); reads debts and places; prices from the first app_settings record holding each key.
 */
public final class RideActions implements Actions {
    static final List<String> ACTIVE = Arrays.asList("MOTORISTA_ATRIBUIDO", "MOTORISTA_A_CAMINHO",
            "MOTORISTA_CHEGOU", "PASSAGEIRO_EMBARCOU", "EM_ANDAMENTO");
    private static final List<String> PAYMENTS = Arrays.asList("dinheiro", "pix", "cartao", "credito");
    private final Random random = new Random();

    @Override
    public void register(Map<String, Handler> on) {
        on.put("passenger_create_ride", this::createRide);
        on.put("passenger_current_ride", this::passengerCurrentRide);
        on.put("passenger_respond_price_proposal", this::passengerRespondProposal);
        on.put("passenger_cancel_ride", this::passengerCancel);
        on.put("passenger_rate", req -> rate(req, false));
        on.put("passenger_rating_skip", req -> rate(req, true));
        on.put("driver_set_online", this::setOnline);
        on.put("driver_update_location", this::updateLocation);
        on.put("driver_today_summary", this::todaySummary);
        on.put("driver_list_offers", this::listOffers);
        on.put("driver_respond_offer", this::respondOffer);
        on.put("driver_submit_price_proposal", this::submitProposal);
        on.put("driver_accept_passenger_counter", this::acceptCounter);
        on.put("driver_queue_open", this::queueOpen);
        on.put("driver_queue_offer_get", this::queueOfferGet);
        on.put("driver_active_ride", this::activeRide);
        on.put("driver_arrived_pickup", req -> step(req, "MOTORISTA_A_CAMINHO", "MOTORISTA_CHEGOU"));
        on.put("driver_passenger_boarded", req -> step(req, "MOTORISTA_CHEGOU", "PASSAGEIRO_EMBARCOU"));
        on.put("driver_start_trip", req -> step(req, "PASSAGEIRO_EMBARCOU", "EM_ANDAMENTO"));
        on.put("driver_select_destination", this::selectDestination);
        on.put("driver_waypoint_stop_arrived", this::stopArrived);
        on.put("driver_confirm_waypoint_stop", this::confirmStop);
        on.put("driver_complete_ride", req -> step(req, "EM_ANDAMENTO", "CONCLUIDA"));
        on.put("driver_confirm_payment", this::confirmPayment);
        on.put("driver_cancel_ride", this::driverCancel);
        on.put("driver_delivery_collect_confirm", req -> deliveryCode(req, "pickup"));
        on.put("driver_delivery_dropoff_confirm", req -> deliveryCode(req, "dropoff"));
        on.put("driver_delivery_notify_arrived_destination", this::notifyArrived);
        on.put("driver_delivery_resend_dropoff_code", this::resendDropoffCode);
        on.put("ride_chat_thread", this::chatThread);
        on.put("ride_chat_send", this::chatSend);
        on.put("driver_switch_status", this::switchStatus);
        on.put("driver_switch_exit", this::switchExit);
    }

    // ---- passenger ----

    private Object createRide(Req req) throws Exception {
        JSONObject u = passenger(req);
        Store s = req.store();
        if (!req.has("origin") || !req.has("destination")) throw new Fail("Informe a origem e o destino.");
        // Pending debts block new rides (reported ones wait for the driver), as the financial page says.
        if (!s.where("debts", d -> d.optInt("passenger_id") == u.optInt("id") && "pending".equals(d.optString("status"))).isEmpty()) {
            return new JSONObject().put("ok", false).put("error_code", "pending_fees")
                    .put("error", "Você tem débitos pendentes. Regularize para pedir novas corridas.");
        }
        if (!s.where("rides", r -> r.optInt("passenger_id") == u.optInt("id") && isOpen(r)).isEmpty()) {
            throw new Fail("Você já tem uma corrida em andamento.");
        }
        String type = req.has("type") ? req.param("type") : "normal";
        JSONObject ride = new JSONObject()
                .put("passenger_id", u.optInt("id")).put("driver_id", 0)
                .put("status", "PROCURANDO_MOTORISTA")
                .put("origin_text", req.param("origin")).put("destination_text", req.param("destination"))
                .put("origin_lat", coord(req, "origin_lat")).put("origin_lng", coord(req, "origin_lng"))
                .put("destination_lat", coord(req, "destination_lat"))
                .put("destination_lng", coord(req, "destination_lng"))
                .put("category", req.has("category") ? req.param("category") : "carro")
                .put("type", type)
                .put("payment_method", req.has("payment_method") ? req.param("payment_method") : "dinheiro")
                .put("payment_status", "pendente")
                .put("created_at", Store.now());
        JSONArray stops = new JSONArray();
        if (req.has("stops_json")) {
            JSONArray in = new JSONArray(req.param("stops_json"));
            for (int i = 0; i < in.length(); i++) {
                JSONObject st = in.optJSONObject(i);
                if (st == null || st.optString("text").trim().isEmpty()) continue;
                stops.put(new JSONObject().put("text", st.optString("text").trim())
                        .put("lat", st.opt("lat") == null ? JSONObject.NULL : st.opt("lat"))
                        .put("lng", st.opt("lng") == null ? JSONObject.NULL : st.opt("lng"))
                        .put("done", false));
            }
        }
        ride.put("stops", stops).put("target_stop", -1).put("at_stop", false);
        // Distance: the app's own route figure, else the legs between the known coordinates.
        double km = req.doubleParam("distance_km", 0);
        if (km <= 0) {
            for (JSONObject seg : segments(ride)) km += seg.optDouble("distance_km", 0);
        }
        km = round(km, 1);
        int min = req.has("duration_min") ? (int) Math.round(req.doubleParam("duration_min", 0))
                : (int) Math.round(km * 2);
        double stopsFee = round(stops.length() * s.setting("stop_fee", 0), 2);
        double computed = round(s.setting(base(ride) + "_base", 0) + km * perKm(s, ride) + stopsFee, 2);
        double committed = round(req.doubleParam("passenger_commit_price", 0), 2);
        double price = committed > 0 ? committed : computed;
        ride.put("distance_km", km).put("duration_min", min).put("stops_fee", stopsFee)
                .put("price_initial", computed).put("price_total", price)
                .put("passenger_bid_amount", round(Math.max(0, price - computed), 2));
        if ("entregas".equals(type)) {
            ride.put("receiver_name", req.param("delivery_receiver_name"))
                    .put("receiver_whatsapp", req.param("delivery_receiver_whatsapp"))
                    .put("pickup_code", code()).put("dropoff_code", code());
        }
        s.insert("rides", ride);
        if (ride.has("pickup_code")) {
            s.log("entrega #" + ride.optInt("id") + ": código de coleta " + ride.optString("pickup_code")
                    + ", código de entrega " + ride.optString("dropoff_code") + " (WhatsApp "
                    + ride.optString("receiver_whatsapp") + ")");
        }
        for (JSONObject driver : s.where("users", d -> d.optInt("is_online") == 1)) {
            if (matches(s, ride, driver, state(s, driver))) offerFor(s, ride, driver.optInt("id"));
        }
        return Store.ok("ride_id", ride.optInt("id"), "status", ride.optString("status"),
                "price_total", price);
    }

    /** The open ride (a finished one once more), the rating still owed and the receipt not yet shown. */
    private Object passengerCurrentRide(Req req) throws Exception {
        JSONObject u = passenger(req);
        Store s = req.store();
        JSONObject answer = Store.ok();
        JSONObject last = null;
        for (JSONObject r : s.where("rides", r -> r.optInt("passenger_id") == u.optInt("id"))) last = r;
        if (last != null && (isOpen(last) || unpaid(last) || !last.optBoolean("pax_seen_final"))) {
            answer.put("ride", passengerView(s, last));
            if (!isOpen(last)) last.put("pax_seen_final", true);
        }
        for (JSONObject r : s.where("rides", r -> r.optInt("passenger_id") == u.optInt("id")
                && "confirmado".equals(r.optString("payment_status")))) {
            JSONObject driver = s.byId("users", r.optInt("driver_id"));
            if (!r.optBoolean("rating_done")) {
                answer.put("pending_rating", new JSONObject().put("ride_id", r.optInt("id"))
                        .put("driver_id", r.optInt("driver_id"))
                        .put("driver_name", driver != null ? driver.optString("name") : ""));
            }
            if (!r.optBoolean("receipt_shown")) {
                answer.put("notice", "Corrida #" + r.optInt("id") + " concluída\n" + r.optString("origin_text")
                        + " → " + r.optString("destination_text") + "\nTotal: " + money(r.optDouble("price_total"))
                        + "\nPagamento: " + r.optString("payment_method"));
                if (!answer.has("pending_rating")) r.put("receipt_shown", true);
            }
        }
        return answer;
    }

    private JSONObject passengerView(Store s, JSONObject ride) throws Exception {
        JSONObject v = new JSONObject(ride.toString());
        if (!"entregas".equals(ride.optString("type"))) {
            v.remove("pickup_code");
            v.remove("dropoff_code");
        }
        JSONObject driver = s.byId("users", ride.optInt("driver_id"));
        if (driver != null) {
            v.put("driver_name", driver.optString("name")).put("driver_phone", driver.optString("phone"))
                    .put("vehicle", driver.optString("vehicle")).put("driver_category", driver.optString("category"));
            JSONObject profile = s.find("driver_profiles", "user_id", driver.optInt("id"));
            v.put("driver_photo_path", profile != null ? profile.optString("photo_path") : "");
        }
        JSONArray proposals = new JSONArray();
        for (JSONObject n : s.where("ride_negotiations", n -> n.optInt("ride_id") == ride.optInt("id")
                && n.optString("status").startsWith("await_"))) {
            JSONObject d = s.byId("users", n.optInt("driver_id"));
            proposals.put(new JSONObject(n.toString()).put("negotiation_id", n.optInt("id"))
                    .put("driver_name", d != null ? d.optString("name") : "")
                    .put("vehicle", d != null ? d.optString("vehicle") : ""));
        }
        return v.put("proposals", proposals).put("waypoint_stops", ride.optJSONArray("stops"))
                .put("status_label", statusPt(ride.optString("status")));
    }

    /** action accept | reject | counter (with amount). */
    private Object passengerRespondProposal(Req req) throws Exception {
        JSONObject u = passenger(req);
        Store s = req.store();
        JSONObject n = s.byId("ride_negotiations", req.intParam("negotiation_id", 0));
        JSONObject ride = n == null ? null : s.byId("rides", n.optInt("ride_id"));
        if (ride == null || ride.optInt("passenger_id") != u.optInt("id")) throw new Fail("Proposta não encontrada.");
        if (!"await_passenger".equals(n.optString("status"))) throw new Fail("Esta proposta não aguarda sua resposta.");
        switch (req.param("action")) {
            case "accept":
                assign(s, ride, n.optInt("driver_id"), n.optDouble("driver_proposed_amount"));
                n.put("status", "accepted");
                break;
            case "reject":
                n.put("status", "rejected");
                break;
            case "counter":
                double amount = round(req.doubleParam("amount", 0), 2);
                if (amount <= 0) throw new Fail("Informe o valor da contraproposta.");
                n.put("status", "await_driver").put("passenger_counter_amount", amount);
                break;
            default:
                throw new Fail("Ação inválida.");
        }
        return Store.ok("status", ride.optString("status"));
    }

    private Object passengerCancel(Req req) throws Exception {
        JSONObject u = passenger(req);
        JSONObject ride = req.store().byId("rides", req.intParam("ride_id", 0));
        if (ride == null || ride.optInt("passenger_id") != u.optInt("id")) throw new Fail("Corrida não encontrada.");
        if (!isOpen(ride)) throw new Fail("Esta corrida já foi encerrada.");
        end(req.store(), ride, "CANCELADA_PASSAGEIRO").put("cancel_reason", req.param("reason"));
        return Store.ok("status", ride.optString("status"));
    }

    private Object rate(Req req, boolean skip) throws Exception {
        JSONObject u = passenger(req);
        JSONObject ride = req.store().byId("rides", req.intParam("ride_id", 0));
        if (ride == null || ride.optInt("passenger_id") != u.optInt("id") || !"CONCLUIDA".equals(ride.optString("status"))) {
            throw new Fail("Corrida não encontrada.");
        }
        if (ride.optBoolean("rating_done")) throw new Fail("Esta corrida já foi avaliada.");
        ride.put("rating_done", true);
        if (!skip) {
            ride.put("rating", new JSONObject().put("q_limpeza", req.intParam("q_limpeza", 0))
                    .put("q_educacao", req.intParam("q_educacao", 0)).put("q_transito", req.intParam("q_transito", 0)));
        }
        return Store.ok();
    }

    // ---- driver: online, position, summary ----

    private Object setOnline(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        u.put("is_online", "1".equals(req.param("is_online")) ? 1 : 0);
        return Store.ok("is_online", u.optInt("is_online"));
    }

    private Object updateLocation(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        state(req.store(), u).put("lat", req.doubleParam("lat", 0)).put("lng", req.doubleParam("lng", 0))
                .put("last_seen", Store.now());
        return Store.ok("is_online", u.optInt("is_online"));
    }

    private Object todaySummary(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        Store s = req.store();
        int me = u.optInt("id");
        String today = Store.now().substring(0, 10);
        List<JSONObject> rides = s.where("rides", r -> r.optInt("driver_id") == me
                && r.optString("created_at").startsWith(today));
        int completed = 0, byDriver = 0, byPassenger = 0, bySystem = 0;
        double amount = 0;
        for (JSONObject r : rides) {
            switch (r.optString("status")) {
                case "CONCLUIDA": completed++; amount += r.optDouble("price_total", 0); break;
                case "CANCELADA_MOTORISTA": byDriver++; break;
                case "CANCELADA_PASSAGEIRO": byPassenger++; break;
                case "CANCELADA_SISTEMA": bySystem++; break;
                default: break;
            }
        }
        int accepted = s.where("ride_offers", o -> o.optInt("driver_id") == me && "accepted".equals(o.optString("status"))
                && o.optString("created_at").startsWith(today)).size();
        int rejected = s.where("ride_offers", o -> o.optInt("driver_id") == me && "rejected".equals(o.optString("status"))
                && o.optString("created_at").startsWith(today)).size();
        int bank = state(s, u).optInt("time_bank_seconds", 0);
        return Store.ok("summary", new JSONObject().put("total_amount", round(amount, 2)).put("total_rides", rides.size())
                        .put("accepted_offers", accepted).put("completed_rides", completed)
                        .put("not_accepted_rides", rejected).put("canceled_rides", byDriver)
                        .put("canceled_by_passenger", byPassenger).put("canceled_timeout", bySystem),
                "time_bank", new JSONObject().put("balance_seconds", bank)
                        .put("balance_formatted", String.format(Locale.ROOT, "%dh %02dmin", bank / 3600, bank % 3600 / 60)));
    }

    // ---- driver: offers, proposals, queue ----

    private Object listOffers(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        Store s = req.store();
        JSONObject st = state(s, u);
        JSONArray offers = new JSONArray();
        if (u.optInt("is_online") == 1) {
            for (JSONObject o : s.where("ride_offers", o -> o.optInt("driver_id") == u.optInt("id")
                    && "pending".equals(o.optString("status")))) {
                JSONObject ride = s.byId("rides", o.optInt("ride_id"));
                if (ride != null && "PROCURANDO_MOTORISTA".equals(ride.optString("status"))) {
                    offers.put(offerJson(s, o, ride, st));
                }
            }
        }
        return Store.ok("is_online", u.optInt("is_online"), "offers", offers);
    }

    private Object respondOffer(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        Store s = req.store();
        JSONObject o = offer(req, u);
        JSONObject ride = s.byId("rides", o.optInt("ride_id"));
        if ("accept".equals(req.param("decision"))) {
            assign(s, ride, u.optInt("id"), ride.optDouble("price_total"));
        } else if ("reject".equals(req.param("decision"))) {
            o.put("status", "rejected");
        } else {
            throw new Fail("Decisão inválida.");
        }
        return Store.ok("status", ride.optString("status"));
    }

    /** Allowed range as the app shows it: whole reais from the fare up to twice the fare. */
    private Object submitProposal(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        Store s = req.store();
        JSONObject o = offer(req, u);
        JSONObject ride = s.byId("rides", o.optInt("ride_id"));
        if (!"PROCURANDO_MOTORISTA".equals(ride.optString("status"))) throw new Fail("Esta corrida não está mais disponível.");
        double price = ride.optDouble("price_total", 0);
        int min = Math.max(1, (int) Math.ceil(price));
        int max = Math.max(min, (int) Math.floor(price * 2));
        int amount = req.intParam("amount", 0);
        if (amount < min || amount > max) {
            throw new Fail("Valor fora da faixa permitida (" + money(min) + " a " + money(max) + ").");
        }
        JSONObject n = open(s, o);
        if (n == null) n = s.insert("ride_negotiations", new JSONObject().put("ride_id", ride.optInt("id"))
                .put("offer_id", o.optInt("id")).put("driver_id", u.optInt("id")).put("created_at", Store.now()));
        n.put("status", "await_passenger").put("driver_proposed_amount", amount).put("passenger_counter_amount", 0);
        return Store.ok("negotiation_id", n.optInt("id"));
    }

    private Object acceptCounter(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        Store s = req.store();
        JSONObject n = s.byId("ride_negotiations", req.intParam("negotiation_id", 0));
        if (n == null || n.optInt("driver_id") != u.optInt("id") || !"await_driver".equals(n.optString("status"))) {
            throw new Fail("Contraproposta não encontrada.");
        }
        JSONObject ride = s.byId("rides", n.optInt("ride_id"));
        assign(s, ride, u.optInt("id"), n.optDouble("passenger_counter_amount"));
        n.put("status", "accepted");
        return Store.ok("ride_id", ride.optInt("id"));
    }

    /** Rides still searching for a driver of this category that this driver has not turned down. */
    private Object queueOpen(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        Store s = req.store();
        JSONObject st = state(s, u);
        JSONArray items = new JSONArray();
        for (JSONObject r : s.where("rides", r -> "PROCURANDO_MOTORISTA".equals(r.optString("status")))) {
            JSONObject mine = findOffer(s, r.optInt("id"), u.optInt("id"));
            if ((mine != null && "rejected".equals(mine.optString("status"))) || !suits(r, u)) continue;
            items.put(new JSONObject().put("id", r.optInt("id")).put("queue_kind", "global")
                    .put("is_proxima_corrida", false).put("origin_text", r.optString("origin_text"))
                    .put("destination_text", r.optString("destination_text"))
                    .put("total_ride_amount", r.optDouble("price_total")).put("pickup_distance_km", pickupKm(r, st)));
        }
        return Store.ok("items", items);
    }

    private Object queueOfferGet(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        Store s = req.store();
        JSONObject ride = s.byId("rides", req.intParam("ride_id", 0));
        if (ride == null || !"PROCURANDO_MOTORISTA".equals(ride.optString("status"))) throw new Fail("Esta corrida não está mais disponível.");
        JSONObject o = offerFor(s, ride, u.optInt("id"));
        o.put("status", "pending");
        return Store.ok("offer", offerJson(s, o, ride, state(s, u)));
    }

    // ---- driver: the active ride ----

    private Object activeRide(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        Store s = req.store();
        int wanted = req.intParam("ride_id", 0);
        for (JSONObject r : s.where("rides", r -> r.optInt("driver_id") == u.optInt("id"))) {
            if ((isOpen(r) || unpaid(r)) && (wanted <= 0 || r.optInt("id") == wanted)) {
                return Store.ok("ride", driverView(s, r));
            }
        }
        return Store.ok();
    }

    private JSONObject driverView(Store s, JSONObject ride) throws Exception {
        JSONObject v = new JSONObject(ride.toString());
        v.remove("pickup_code");
        v.remove("dropoff_code");
        JSONObject pax = s.byId("users", ride.optInt("passenger_id"));
        List<JSONObject> paxMsgs = s.where("ride_chat", m -> m.optInt("ride_id") == ride.optInt("id")
                && "passageiro".equals(m.optString("sender_side")));
        if ("entregas".equals(ride.optString("type"))) {
            v.put("delivery_meta", new JSONObject().put("receiver_name", ride.optString("receiver_name"))
                    .put("receiver_whatsapp", ride.optString("receiver_whatsapp")));
        }
        return v.put("passenger_name", pax != null ? pax.optString("name") : "")
                .put("passenger_phone", pax != null ? pax.optString("phone") : "")
                .put("passenger_photo_path", pax != null ? pax.optString("photo_path") : "")
                .put("waypoint_stops", ride.optJSONArray("stops"))
                .put("ask_destination_order", "EM_ANDAMENTO".equals(ride.optString("status"))
                        && ride.optInt("target_stop", -1) < 0 && pending(ride).size() > 1)
                .put("chat_passenger_count", paxMsgs.size())
                .put("chat_last_passenger", paxMsgs.isEmpty() ? "" : paxMsgs.get(paxMsgs.size() - 1).optString("body"));
    }

    /** One step of the ride: only from the status before it, and deliveries move on by their codes. */
    private Object step(Req req, String from, String to) throws Exception {
        JSONObject ride = driverRide(req);
        if (!from.equals(ride.optString("status"))) {
            throw new Fail("Ação indisponível: corrida " + statusPt(ride.optString("status")).toLowerCase(Locale.ROOT) + ".");
        }
        boolean delivery = "entregas".equals(ride.optString("type"));
        if (delivery && to.equals("PASSAGEIRO_EMBARCOU")) throw new Fail("Confirme a coleta com o código.");
        if (delivery && to.equals("CONCLUIDA")) throw new Fail("Confirme a entrega com o código.");
        if (to.equals("CONCLUIDA") && !pending(ride).isEmpty()) throw new Fail("Conclua as paradas antes de finalizar.");
        if (to.equals("EM_ANDAMENTO")) autoTarget(ride);
        ride.put("status", to).put("status_changed_at", Store.now());
        if (to.equals("CONCLUIDA")) ride.put("completed_at", Store.now());
        return Store.ok("status", to);
    }

    private Object selectDestination(Req req) throws Exception {
        JSONObject ride = inTrip(req);
        int index = req.intParam("stop_index", -1);
        if (!pending(ride).contains(index)) throw new Fail("Parada inválida.");
        ride.put("target_stop", index).put("at_stop", false);
        return Store.ok("target_stop", index);
    }

    private Object stopArrived(Req req) throws Exception {
        JSONObject ride = inTrip(req);
        if (ride.optInt("target_stop", -1) < 0) throw new Fail(pending(ride).isEmpty() ? "Não há paradas pendentes." : "Escolha a próxima parada.");
        ride.put("at_stop", true);
        return Store.ok("target_stop", ride.optInt("target_stop"));
    }

    private Object confirmStop(Req req) throws Exception {
        JSONObject ride = inTrip(req);
        if (!ride.optBoolean("at_stop")) throw new Fail("Informe a chegada na parada primeiro.");
        ride.optJSONArray("stops").optJSONObject(ride.optInt("target_stop")).put("done", true);
        ride.put("at_stop", false);
        autoTarget(ride);
        return Store.ok("target_stop", ride.optInt("target_stop"));
    }

    private Object confirmPayment(Req req) throws Exception {
        JSONObject ride = driverRide(req);
        if (!unpaid(ride)) throw new Fail("Conclua a corrida antes do pagamento.");
        String method = req.param("payment_received");
        if (!PAYMENTS.contains(method)) throw new Fail("Escolha a forma de pagamento.");
        ride.put("payment_method", method).put("payment_status", "confirmado").put("paid_at", Store.now());
        JSONObject pax = req.store().byId("users", ride.optInt("passenger_id"));
        boolean whatsapp = pax != null && !pax.optString("phone").isEmpty();
        req.store().log("recibo da corrida #" + ride.optInt("id") + " enviado por e-mail" + (whatsapp ? " e WhatsApp" : ""));
        return Store.ok("receipt_whatsapp", whatsapp ? 1 : 0);
    }

    private Object driverCancel(Req req) throws Exception {
        JSONObject ride = driverRide(req);
        if (!isOpen(ride)) throw new Fail("Esta corrida já foi encerrada.");
        if (!req.has("cancel_reason_code")) throw new Fail("Informe o motivo do cancelamento.");
        end(req.store(), ride, "CANCELADA_MOTORISTA").put("cancel_reason_code", req.param("cancel_reason_code"));
        return Store.ok("status", ride.optString("status"));
    }

    /** Pickup: at the pickup point, collects (boarded); drop-off: in the trip, delivers (completed). */
    private Object deliveryCode(Req req, String kind) throws Exception {
        JSONObject ride = driverRide(req);
        boolean pickup = kind.equals("pickup");
        if (!"entregas".equals(ride.optString("type"))
                || !(pickup ? "MOTORISTA_CHEGOU" : "EM_ANDAMENTO").equals(ride.optString("status"))) {
            throw new Fail("Ação indisponível nesta etapa da entrega.");
        }
        if (!req.param(kind + "_code").equals(ride.optString(kind + "_code"))) {
            throw new Fail(pickup ? "Código de coleta incorreto." : "Código de entrega incorreto.");
        }
        int photos = 0;
        for (int i = 1; i <= 3; i++) if (req.file(kind + "_photo" + i) != null) photos++;
        if (photos == 0) throw new Fail("Envie ao menos uma foto.");
        ride.put(kind + "_photos", photos).put("status", pickup ? "PASSAGEIRO_EMBARCOU" : "CONCLUIDA")
                .put("status_changed_at", Store.now());
        if (!pickup) ride.put("completed_at", Store.now());
        return Store.ok("status", ride.optString("status"));
    }

    private Object notifyArrived(Req req) throws Exception {
        JSONObject ride = inTrip(req);
        ride.put("arrived_destination", true);
        req.store().log("entrega #" + ride.optInt("id") + ": aviso de chegada para " + ride.optString("receiver_whatsapp"));
        return Store.ok();
    }

    private Object resendDropoffCode(Req req) throws Exception {
        JSONObject ride = driverRide(req);
        if (!"entregas".equals(ride.optString("type")) || !isOpen(ride)) throw new Fail("Ação indisponível nesta etapa da entrega.");
        req.store().log("entrega #" + ride.optInt("id") + ": código de entrega " + ride.optString("dropoff_code")
                + " reenviado para " + ride.optString("receiver_whatsapp"));
        return Store.ok();
    }

    // ---- chat and account switch ----

    private Object chatThread(Req req) throws Exception {
        JSONObject ride = chatRide(req);
        JSONArray messages = new JSONArray();
        for (JSONObject m : req.store().where("ride_chat", m -> m.optInt("ride_id") == ride.optInt("id"))) messages.put(m);
        return Store.ok("messages", messages);
    }

    private Object chatSend(Req req) throws Exception {
        JSONObject ride = chatRide(req);
        if (!req.has("body")) throw new Fail("Mensagem vazia.");
        JSONObject u = req.user();
        req.store().insert("ride_chat", new JSONObject().put("ride_id", ride.optInt("id")).put("sender_id", u.optInt("id"))
                .put("sender_side", ride.optInt("driver_id") == u.optInt("id") ? "motorista" : "passageiro")
                .put("body", req.param("body")).put("created_at", Store.now()));
        return Store.ok();
    }

    /** Active when driver_switch_enter left the original user id in the session. */
    private Object switchStatus(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        Object from = req.session().get("switch_from_user_id");
        JSONObject original = from == null ? u : req.store().byId("users", (Integer) from);
        boolean authorized = req.store().find("switch_accounts", "email", original.optString("email")) != null;
        return Store.ok("authorized", authorized ? 1 : 0, "active", from != null ? 1 : 0,
                "target_name", from != null ? u.optString("name") : "");
    }

    private Object switchExit(Req req) throws Exception {
        req.requireUser("motorista");
        Object from = req.session().remove("switch_from_user_id");
        if (from == null) throw new Fail("Você não está usando outra conta.");
        req.login(req.store().byId("users", (Integer) from));
        return switchStatus(req);
    }

    // ---- helpers ----

    private static JSONObject passenger(Req req) throws Exception {
        JSONObject u = req.requireUser();
        if (Arrays.asList("motorista", "admin", "super_admin").contains(u.optString("role"))) throw new Fail("Acesso negado.");
        return u;
    }

    private static boolean isOpen(JSONObject r) {
        return "PROCURANDO_MOTORISTA".equals(r.optString("status")) || ACTIVE.contains(r.optString("status"));
    }

    private static boolean unpaid(JSONObject r) {
        return "CONCLUIDA".equals(r.optString("status")) && !"confirmado".equals(r.optString("payment_status"));
    }

    private static JSONObject state(Store s, JSONObject user) throws Exception {
        JSONObject st = s.find("driver_states", "user_id", user.optInt("id"));
        return st != null ? st : s.insert("driver_states", new JSONObject().put("user_id", user.optInt("id"))
                .put("lat", JSONObject.NULL).put("lng", JSONObject.NULL));
    }

    private static JSONObject driverRide(Req req) throws Exception {
        JSONObject u = req.requireUser("motorista");
        JSONObject ride = req.store().byId("rides", req.intParam("ride_id", 0));
        if (ride == null || ride.optInt("driver_id") != u.optInt("id")) throw new Fail("Corrida não encontrada.");
        return ride;
    }

    private static JSONObject inTrip(Req req) throws Exception {
        JSONObject ride = driverRide(req);
        if (!"EM_ANDAMENTO".equals(ride.optString("status"))) throw new Fail("Inicie a corrida primeiro.");
        return ride;
    }

    private static JSONObject chatRide(Req req) throws Exception {
        JSONObject u = req.requireUser();
        JSONObject ride = req.store().byId("rides", req.intParam("ride_id", 0));
        if (ride == null || (ride.optInt("driver_id") != u.optInt("id") && ride.optInt("passenger_id") != u.optInt("id"))) {
            throw new Fail("Corrida não encontrada.");
        }
        return ride;
    }

    /** The driver's offer named by offer_id, else the one for ride_id. */
    private static JSONObject offer(Req req, JSONObject u) throws Exception {
        JSONObject o = req.store().byId("ride_offers", req.intParam("offer_id", 0));
        if (o == null) o = findOffer(req.store(), req.intParam("ride_id", 0), u.optInt("id"));
        if (o == null || o.optInt("driver_id") != u.optInt("id") || !"pending".equals(o.optString("status"))) {
            throw new Fail("Oferta não encontrada.");
        }
        return o;
    }

    private static JSONObject findOffer(Store s, int rideId, int driverId) throws Exception {
        List<JSONObject> l = s.where("ride_offers", o -> o.optInt("ride_id") == rideId && o.optInt("driver_id") == driverId);
        return l.isEmpty() ? null : l.get(0);
    }

    private static JSONObject offerFor(Store s, JSONObject ride, int driverId) throws Exception {
        JSONObject o = findOffer(s, ride.optInt("id"), driverId);
        return o != null ? o : s.insert("ride_offers", new JSONObject().put("ride_id", ride.optInt("id"))
                .put("driver_id", driverId).put("status", "pending").put("created_at", Store.now()));
    }

    private static JSONObject open(Store s, JSONObject offer) throws Exception {
        List<JSONObject> l = s.where("ride_negotiations", n -> n.optInt("offer_id") == offer.optInt("id")
                && n.optString("status").startsWith("await_"));
        return l.isEmpty() ? null : l.get(0);
    }

    /** The ride goes to this driver at this price; every other offer and proposal closes. */
    private static void assign(Store s, JSONObject ride, int driverId, double price) throws Exception {
        if (!"PROCURANDO_MOTORISTA".equals(ride.optString("status"))) throw new Fail("Esta corrida não está mais disponível.");
        if (!s.where("rides", r -> r.optInt("driver_id") == driverId && (isOpen(r) || unpaid(r))).isEmpty()) {
            throw new Fail("Conclua a corrida atual antes de aceitar outra.");
        }
        ride.put("driver_id", driverId).put("status", "MOTORISTA_A_CAMINHO").put("price_total", round(price, 2))
                .put("accepted_at", Store.now());
        for (JSONObject o : s.where("ride_offers", o -> o.optInt("ride_id") == ride.optInt("id"))) {
            if ("pending".equals(o.optString("status"))) o.put("status", o.optInt("driver_id") == driverId ? "accepted" : "closed");
        }
        for (JSONObject n : s.where("ride_negotiations", n -> n.optInt("ride_id") == ride.optInt("id")
                && n.optString("status").startsWith("await_"))) {
            n.put("status", n.optInt("driver_id") == driverId ? "accepted" : "closed");
        }
    }

    private static JSONObject end(Store s, JSONObject ride, String status) throws Exception {
        for (JSONObject o : s.where("ride_offers", o -> o.optInt("ride_id") == ride.optInt("id")
                && "pending".equals(o.optString("status")))) {
            o.put("status", "closed");
        }
        return ride.put("status", status).put("status_changed_at", Store.now()).put("canceled_at", Store.now());
    }

    private static List<Integer> pending(JSONObject ride) {
        List<Integer> out = new ArrayList<>();
        JSONArray stops = ride.optJSONArray("stops");
        for (int i = 0; stops != null && i < stops.length(); i++) {
            if (!stops.optJSONObject(i).optBoolean("done")) out.add(i);
        }
        return out;
    }

    /** With one stop left it is the next target; with more, the driver is asked to choose. */
    private static void autoTarget(JSONObject ride) throws Exception {
        List<Integer> p = pending(ride);
        ride.put("target_stop", p.size() == 1 ? p.get(0) : -1);
    }

    /** Same category, and a women-only ride (type "mulher") only for a woman driver. */
    private static boolean suits(JSONObject ride, JSONObject driver) {
        if ("mulher".equals(ride.optString("type")) && !"feminino".equals(driver.optString("gender"))) return false;
        String c = ride.optString("category"), d = driver.optString("category");
        return c.isEmpty() || d.isEmpty() || c.equalsIgnoreCase(d);
    }

    private static boolean matches(Store s, JSONObject ride, JSONObject driver, JSONObject st) throws Exception {
        double radius = s.setting("driver_search_radius_km", 0);
        double km = pickupKm(ride, st);
        return "motorista".equals(driver.optString("role")) && suits(ride, driver)
                && (radius <= 0 || km <= radius);
    }

    /** The DriverOffer the app reads: prices, distances from coordinates, stops, negotiation. */
    private static JSONObject offerJson(Store s, JSONObject o, JSONObject ride, JSONObject st) throws Exception {
        JSONObject pax = s.byId("users", ride.optInt("passenger_id"));
        double pickup = pickupKm(ride, st), trip = ride.optDouble("distance_km", 0);
        JSONArray stops = ride.optJSONArray("stops");
        JSONObject r = new JSONObject(ride.toString());
        r.remove("pickup_code");
        r.remove("dropoff_code");
        r.put("passenger_name", pax != null ? pax.optString("name") : "")
                .put("passenger_total_rides", s.where("rides", x -> x.optInt("passenger_id") == ride.optInt("passenger_id")
                        && "CONCLUIDA".equals(x.optString("status"))).size())
                .put("passenger_photo_path", pax != null ? pax.optString("photo_path") : "")
                .put("price_per_km", perKm(s, ride)).put("pickup_distance_km", pickup)
                .put("stop_count", stops != null ? stops.length() : 0).put("waypoint_stops", stops);
        if (stops != null && stops.length() > 0) r.put("trip_segments", new JSONArray(segments(ride)));
        if ("entregas".equals(ride.optString("type"))) {
            r.put("delivery_meta", new JSONObject().put("receiver_name", ride.optString("receiver_name")));
        }
        JSONObject j = new JSONObject().put("offer_id", o.optInt("id")).put("ride_id", ride.optInt("id"))
                .put("display_price_total", ride.optDouble("price_total")).put("price_initial", ride.optDouble("price_initial"))
                .put("passenger_bid_amount", ride.optDouble("passenger_bid_amount", 0))
                .put("driver_per_km", perKm(s, ride)).put("pickup_distance_km", pickup).put("trip_total_km", trip)
                .put("drive_distance_km", round(pickup + trip, 1)).put("ride", r);
        JSONObject n = open(s, o);
        if (n != null) {
            j.put("negotiation", new JSONObject().put("status", n.optString("status")).put("negotiation_id", n.optInt("id"))
                    .put("driver_proposed_amount", n.optDouble("driver_proposed_amount", 0))
                    .put("passenger_counter_amount", n.optDouble("passenger_counter_amount", 0)));
        }
        return j;
    }

    /** Origin → each stop → destination, with the road distance of each leg when both ends have coordinates. */
    private static List<JSONObject> segments(JSONObject ride) throws Exception {
        List<JSONObject> points = new ArrayList<>();
        points.add(new JSONObject().put("label", "Embarque").put("text", ride.optString("origin_text"))
                .put("lat", ride.opt("origin_lat")).put("lng", ride.opt("origin_lng")));
        JSONArray stops = ride.optJSONArray("stops");
        for (int i = 0; stops != null && i < stops.length(); i++) {
            JSONObject st = stops.optJSONObject(i);
            points.add(new JSONObject().put("label", "Parada " + (i + 1)).put("text", st.optString("text"))
                    .put("lat", st.opt("lat")).put("lng", st.opt("lng")));
        }
        points.add(new JSONObject().put("label", "Desembarque").put("text", ride.optString("destination_text"))
                .put("lat", ride.opt("destination_lat")).put("lng", ride.opt("destination_lng")));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i + 1 < points.size(); i++) {
            JSONObject a = points.get(i), b = points.get(i + 1);
            out.add(new JSONObject().put("from_label", a.opt("label")).put("to_label", b.opt("label"))
                    .put("from_text", a.opt("text")).put("to_text", b.opt("text"))
                    .put("distance_km", roadKm(a.opt("lat"), a.opt("lng"), b.opt("lat"), b.opt("lng"))));
        }
        return out;
    }

    private static double pickupKm(JSONObject ride, JSONObject st) {
        return st == null ? 0 : roadKm(st.opt("lat"), st.opt("lng"), ride.opt("origin_lat"), ride.opt("origin_lng"));
    }

    /** Straight-line distance times 1.3 for the streets, to 0.1 km; 0 when a point is unknown. */
    private static double roadKm(Object lat1, Object lng1, Object lat2, Object lng2) {
        if (!(lat1 instanceof Number && lng1 instanceof Number && lat2 instanceof Number && lng2 instanceof Number)) return 0;
        double p1 = Math.toRadians(((Number) lat1).doubleValue()), p2 = Math.toRadians(((Number) lat2).doubleValue());
        double dp = p2 - p1, dl = Math.toRadians(((Number) lng2).doubleValue() - ((Number) lng1).doubleValue());
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return round(6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)) * 1.3, 1);
    }

    /** The sent coordinate, else the one of the known place the text names (as the preview finds it). */
    private static Object coord(Req req, String name) {
        double v = req.doubleParam(name, Double.NaN);
        if (!Double.isNaN(v)) return v;
        String[] key = name.split("_"); // origin_lat: text "origin", place field "lat"
        List<JSONObject> found = PlaceActions.match(req.store(), req.param(key[0]));
        return found.isEmpty() ? JSONObject.NULL : found.get(0).opt(key[1]);
    }

    private static String base(JSONObject ride) {
        return "moto".equalsIgnoreCase(ride.optString("category")) ? "moto" : "car";
    }

    private static double perKm(Store s, JSONObject ride) {
        return s.setting(base(ride) + "_per_km", 0);
    }

    private String code() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    private static String money(double v) {
        return String.format(Locale.US, "R$ %,.2f", v).replace(',', 'X').replace('.', ',').replace('X', '.');
    }

    private static String statusPt(String status) {
        switch (status) {
            case "PROCURANDO_MOTORISTA": return "Procurando motorista";
            case "MOTORISTA_ATRIBUIDO": return "Motorista aceito";
            case "MOTORISTA_A_CAMINHO": return "Motorista a caminho";
            case "MOTORISTA_CHEGOU": return "Motorista chegou";
            case "PASSAGEIRO_EMBARCOU": return "Embarcou";
            case "EM_ANDAMENTO": return "Em andamento";
            case "CONCLUIDA": return "Concluída";
            default: return status.startsWith("CANCELADA") ? "Cancelada" : status;
        }
    }
}
