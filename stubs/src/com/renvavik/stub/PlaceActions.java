package com.renvavik.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static com.renvavik.stub.Store.round;

/**
 * Stand-in for the passenger's geo and place actions: a small table of places (stubs/data/
 * places.json) matched by text, route metrics by haversine, the ride price preview from the fare
 * tiers, recent places and favourites, and the manual ride a driver opens for a passenger.
 */
public final class PlaceActions implements Actions {
    /** Roads are longer than the straight line; city speed gives the duration. */
    private static final double ROAD_FACTOR = 1.3;
    private static final double CITY_KMH = 30;
    private static final int MAX_FAVORITES = 3;
    private static final Random RANDOM = new Random();

    @Override
    public void register(Map<String, Handler> on) {
        on.put("app_places_autocomplete", PlaceActions::autocomplete);
        on.put("app_place_details", PlaceActions::details);
        on.put("app_forward_geocode", PlaceActions::forwardGeocode);
        on.put("app_reverse_geocode", PlaceActions::reverseGeocode);
        on.put("pickup_resolve_location", PlaceActions::reverseGeocode);
        on.put("app_route_metrics", PlaceActions::routeMetrics);
        on.put("passenger_preview_ride", PlaceActions::previewRide);
        on.put("passenger_recent_list", PlaceActions::recentList);
        on.put("passenger_recent_add", PlaceActions::recentAdd);
        on.put("passenger_recent_delete", PlaceActions::recentDelete);
        on.put("passenger_shortcut_delete", PlaceActions::shortcutDelete);
        on.put("manual_ride_opening_get", PlaceActions::openingGet);
        on.put("manual_ride_request_code", PlaceActions::requestCode);
        on.put("manual_ride_verify_code", PlaceActions::verifyCode);
    }

    // ---- places ----

    private static String norm(String s) {
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Places whose name, area or address hold every word of the text. */
    static List<JSONObject> match(Store store, String text) {
        String[] words = norm(text).split(" ");
        List<JSONObject> out = new ArrayList<>();
        if (norm(text).isEmpty()) return out;
        for (JSONObject p : store.all("places")) {
            String hay = " " + norm(p.optString("name") + " " + p.optString("area") + " " + p.optString("address")) + " ";
            boolean all = true;
            for (String w : words) all &= hay.contains(w);
            if (all) out.add(p);
        }
        return out;
    }

    private static JSONObject place(Req req, String text) throws Fail {
        List<JSONObject> found = match(req.store(), text);
        if (found.isEmpty()) throw new Fail("Endereço não encontrado.");
        return found.get(0);
    }

    private static JSONObject placeAnswer(JSONObject p) throws Exception {
        return Store.ok("address", p.optString("address"), "formatted_address", p.optString("address"),
                "lat", p.optDouble("lat"), "lng", p.optDouble("lng"), "place_id", p.optString("place_id"));
    }

    private static Object autocomplete(Req req) throws Exception {
        List<JSONObject> found = match(req.store(), req.param("input"));
        if (req.has("lat") && req.has("lng")) {
            double lat = req.doubleParam("lat", 0);
            double lng = req.doubleParam("lng", 0);
            found.sort((a, b) -> Double.compare(km(lat, lng, a), km(lat, lng, b)));
        }
        JSONArray predictions = new JSONArray();
        for (JSONObject p : found.subList(0, Math.min(5, found.size()))) {
            predictions.put(new JSONObject().put("place_id", p.optString("place_id"))
                    .put("primary_text", p.optString("name")).put("secondary_text", p.optString("area"))
                    .put("description", p.optString("address")));
        }
        return Store.ok("predictions", predictions);
    }

    private static Object details(Req req) throws Exception {
        JSONObject p = req.store().find("places", "place_id", req.param("place_id"));
        if (p == null) throw new Fail("Local não encontrado.");
        return placeAnswer(p);
    }

    private static Object forwardGeocode(Req req) throws Exception {
        return placeAnswer(place(req, req.param("address")));
    }

    /** The nearest known place within 2 km of the point. */
    private static Object reverseGeocode(Req req) throws Exception {
        double lat = req.doubleParam("lat", 0);
        double lng = req.doubleParam("lng", 0);
        JSONObject best = null;
        for (JSONObject p : req.store().all("places")) {
            if (best == null || km(lat, lng, p) < km(lat, lng, best)) best = p;
        }
        if (best == null || km(lat, lng, best) > 2) throw new Fail("Endereço não encontrado.");
        return placeAnswer(best);
    }

    // ---- route and price ----

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double km(double lat, double lng, JSONObject p) {
        return km(lat, lng, p.optDouble("lat"), p.optDouble("lng"));
    }

    /**
     * Road km through origin, the stops that have coordinates (or are known places) and the
     * destination; texts are looked up when the coordinates are missing.
     */
    private static double routeKm(Req req, String prefixOrigin, String prefixDest) throws Exception {
        List<double[]> pts = new ArrayList<>();
        pts.add(point(req, prefixOrigin, "origin"));
        JSONArray stops = req.has("stops_json") ? new JSONArray(req.param("stops_json")) : new JSONArray();
        for (int i = 0; i < stops.length(); i++) {
            JSONObject s = stops.getJSONObject(i);
            if (s.has("lat") && s.has("lng")) {
                pts.add(new double[]{s.getDouble("lat"), s.getDouble("lng")});
            } else {
                JSONObject p = place(req, s.optString("text"));
                pts.add(new double[]{p.getDouble("lat"), p.getDouble("lng")});
            }
        }
        pts.add(point(req, prefixDest, "destination"));
        double total = 0;
        for (int i = 1; i < pts.size(); i++) {
            total += km(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        }
        return round(total * ROAD_FACTOR, 2);
    }

    private static double[] point(Req req, String prefix, String textKey) throws Exception {
        double lat = req.doubleParam(prefix + "_lat", 0);
        double lng = req.doubleParam(prefix + "_lng", 0);
        if (lat != 0 || lng != 0) return new double[]{lat, lng};
        if (!req.has(textKey)) throw new Fail("Informe origem e destino.");
        JSONObject p = place(req, req.param(textKey));
        return new double[]{p.getDouble("lat"), p.getDouble("lng")};
    }

    private static double minutes(double km) {
        return Math.max(1, Math.round(km / CITY_KMH * 60));
    }

    private static Object routeMetrics(Req req) throws Exception {
        double km = routeKm(req, "origin", "destination");
        return Store.ok("distance_km", km, "duration_min", minutes(km));
    }

    /**
     * Offers for the asked category from the fare tiers: the admin's car or moto fare (base + per
     * km, km to one decimal as the ride is priced) times the tier's factor, plus the stop fee.
     */
    private static Object previewRide(Req req) throws Exception {
        req.requireUser();
        if (!req.has("origin") || !req.has("destination")) throw new Fail("Informe origem e destino.");
        double km = req.doubleParam("distance_km", 0);
        if (km <= 0) km = routeKm(req, "origin", "destination");
        km = round(km, 1);
        if (km <= 0.05) throw new Fail("Origem e destino estão no mesmo lugar.");
        double min = req.doubleParam("duration_min", 0);
        if (min <= 0) min = minutes(km);
        int stops = req.has("stops_json") ? new JSONArray(req.param("stops_json")).length() : 0;
        String category = req.has("category") ? req.param("category") : "carro";
        Store s = req.store();
        JSONArray drivers = new JSONArray();
        for (JSONObject t : s.all("fare_tiers")) {
            if (!t.getJSONArray("for").toString().contains("\"" + category + "\"")) continue;
            String fare = t.getString("fare");
            double price = (s.setting(fare + "_base", 0) + s.setting(fare + "_per_km", 0) * km) * t.getDouble("factor")
                    + s.setting("stop_fee", 0) * stops;
            drivers.put(new JSONObject().put("tier", t.getInt("tier"))
                    .put("vehicle_category", t.getString("vehicle_category"))
                    .put("title", t.getString("title")).put("subtitle", t.getString("subtitle"))
                    .put("price_total", round(price, 2)));
        }
        if (drivers.length() == 0) throw new Fail("Categoria indisponível.");
        return Store.ok("distance_km", km, "duration_min", min,
                "price", drivers.getJSONObject(0).getDouble("price_total"), "drivers", drivers);
    }

    // ---- recent places and favourites ----

    private static List<JSONObject> mine(Req req, int userId) {
        return req.store().where("passenger_recent", r -> r.optInt("user_id") == userId);
    }

    private static Object recentList(Req req) throws Exception {
        JSONObject u = req.requireUser();
        List<JSONObject> rows = mine(req, u.getInt("id"));
        rows.sort((a, b) -> b.optString("last_used_at").compareTo(a.optString("last_used_at")));
        return Store.ok("items", new JSONArray(rows));
    }

    /** Adds or refreshes a place; as_shortcut=1 makes it a favourite (at most 3). */
    private static Object recentAdd(Req req) throws Exception {
        JSONObject u = req.requireUser();
        String text = req.param("place_text");
        if (text.isEmpty()) throw new Fail("Informe o local.");
        boolean shortcut = req.param("as_shortcut").equals("1");
        JSONObject row = null;
        for (JSONObject r : mine(req, u.getInt("id"))) {
            if (norm(r.optString("place_text")).equals(norm(text))) row = r;
        }
        if (shortcut && (row == null || !"shortcut".equals(row.optString("kind")))) {
            long favs = mine(req, u.getInt("id")).stream().filter(r -> "shortcut".equals(r.optString("kind"))).count();
            if (favs >= MAX_FAVORITES) throw new Fail("Você já tem " + MAX_FAVORITES + " favoritos.");
        }
        if (row == null) {
            row = req.store().insert("passenger_recent", new JSONObject().put("user_id", u.getInt("id"))
                    .put("place_text", text).put("kind", "recent").put("label", ""));
        }
        if (shortcut) row.put("kind", "shortcut");
        if (req.has("label")) row.put("label", req.param("label"));
        if (req.has("lat") && req.has("lng")) {
            row.put("lat", req.doubleParam("lat", 0)).put("lng", req.doubleParam("lng", 0));
        }
        row.put("last_used_at", Store.now());
        return Store.ok("id", row.getInt("id"));
    }

    private static JSONObject own(Req req, JSONObject u) throws Fail {
        JSONObject row = req.store().byId("passenger_recent", req.intParam("id", 0));
        if (row == null || row.optInt("user_id") != u.optInt("id")) throw new Fail("Local não encontrado.");
        return row;
    }

    private static Object recentDelete(Req req) throws Exception {
        JSONObject row = own(req, req.requireUser());
        if ("shortcut".equals(row.optString("kind"))) throw new Fail("Remova primeiro dos favoritos.");
        req.store().remove("passenger_recent", row.getInt("id"));
        return Store.ok();
    }

    /** A favourite goes back to the history. */
    private static Object shortcutDelete(Req req) throws Exception {
        JSONObject row = own(req, req.requireUser());
        row.put("kind", "recent");
        return Store.ok();
    }

    // ---- manual ride opened by a driver (DriverPageActions writes "manual_openings") ----

    private static JSONObject opening(Req req) throws Fail {
        JSONObject o = req.store().find("manual_openings", "token", req.param("token"));
        if (o == null || req.param("token").isEmpty()) throw new Fail("Link inválido ou expirado.");
        if ("confirmed".equals(o.optString("status"))) throw new Fail("Esta viagem já foi confirmada.");
        return o;
    }

    private static String phoneHint(String phone) {
        String d = phone.replaceAll("\\D", "");
        return d.length() < 4 ? "" : "••••" + d.substring(d.length() - 4);
    }

    private static Object openingGet(Req req) throws Exception {
        JSONObject o = opening(req);
        JSONObject driver = req.store().byId("users", o.optInt("driver_id"));
        return Store.ok("opening", new JSONObject()
                .put("driver_name", driver != null ? driver.optString("name") : "")
                .put("origin_text", o.optString("origin_text"))
                .put("destination_text", o.optString("destination_text"))
                .put("distance_km", o.optDouble("distance_km", 0))
                .put("agreed_price", o.optDouble("agreed_price", 0))
                .put("passenger_name", o.optString("passenger_name"))
                .put("passenger_phone_hint", phoneHint(o.optString("passenger_phone")))
                .put("status", o.optString("status")));
    }

    private static Object requestCode(Req req) throws Exception {
        JSONObject o = opening(req);
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        o.put("code", code).put("status", "code_sent");
        req.store().log("manual ride code " + code + " to " + o.optString("passenger_phone"));
        return Store.ok("message", "Enviamos um código para o WhatsApp " + phoneHint(o.optString("passenger_phone")) + ".");
    }

    /**
     * The right code confirms the opening and starts the ride for the logged-in passenger, with the
     * driver already on the way (RideActions takes it from there).
     */
    private static Object verifyCode(Req req) throws Exception {
        JSONObject u = req.requireUser();
        if (!"passageiro".equals(u.optString("role"))) throw new Fail("Entre com a conta de passageiro.");
        JSONObject o = opening(req);
        if (!o.has("code") || !o.getString("code").equals(req.param("code"))) throw new Fail("Código inválido.");
        JSONObject driver = req.store().byId("users", o.optInt("driver_id"));
        double km = o.optDouble("distance_km", 0);
        JSONObject ride = req.store().insert("rides", new JSONObject()
                .put("passenger_id", u.getInt("id")).put("driver_id", o.optInt("driver_id"))
                .put("status", "MOTORISTA_A_CAMINHO").put("accepted_at", Store.now())
                .put("origin_text", o.optString("origin_text")).put("destination_text", o.optString("destination_text"))
                .put("origin_lat", o.optDouble("origin_lat", 0)).put("origin_lng", o.optDouble("origin_lng", 0))
                .put("destination_lat", o.optDouble("destination_lat", 0))
                .put("destination_lng", o.optDouble("destination_lng", 0))
                .put("distance_km", km).put("duration_min", o.optDouble("duration_min", minutes(km)))
                .put("price_total", o.optDouble("agreed_price", 0)).put("price_initial", o.optDouble("agreed_price", 0))
                .put("category", driver != null ? driver.optString("category", "carro") : "carro")
                .put("type", "normal").put("payment_method", "dinheiro").put("payment_status", "pendente")
                .put("created_at", Store.now()).put("stops", new JSONArray()).put("target_stop", -1)
                .put("at_stop", false));
        o.put("status", "confirmed").put("ride_id", ride.getInt("id"));
        return Store.ok("ride_id", ride.getInt("id"));
    }
}
