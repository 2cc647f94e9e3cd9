/*
 * Turns one driver-offer JSON object, with its optional nested "ride" object, into flat public
 * fields, then derives card text and amounts from those fields. fromJson reads each value from the
 * offer or the ride in a fixed order per field and fills in defaults. It also recomputes the
 * per-km rate from price and distance. The private parse helpers build the stop and segment lists.
 * The build and negotiation methods only read fields that fromJson sets, so an instance made
 * without it has empty lists, null strings and zero amounts. Throughout, amounts at or below 0.009
 * and distances at or below 0.05 km count as absent.
 */
package com.renvavik.ui.driver;

import android.content.Context;

import com.renvavik.R;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverOffer {
    public int offerId;
    public int rideId;
    public String passengerName;
    public int passengerTotalRides;
    public String passengerPhotoPath;
    /**
     * Total shown to the driver before any counter-offer; it is also the base for the proposal
     * range in minProposalAmount and maxProposalAmount.
     */
    public double displayPrice;
    public double priceInitial;
    public double passengerBid;
    /**
     * Read from the JSON first, but fromJson replaces it with displayPrice divided by totalKm
     * whenever both are large enough.
     */
    public double perKm;
    public double pickupKm;
    public double tripKm;
    /**
     * Pickup plus trip distance, unless the offer carries its own drive distance.
     */
    public double totalKm;
    public int etaMin;
    public String origin;
    public String destination;
    public String paymentMethod;
    public String rideType;
    public String rideCategory;
    public String typeLabel;
    /**
     * Count sent by the server; it falls back to the size of the parsed stop list when missing or
     * not positive.
     */
    public int stopCount;
    public double stopsFee;
    public List<Stop> waypointStops = new ArrayList<>();
    public List<Segment> tripSegments = new ArrayList<>();
    /** Nome do destinatário (entregas). */
    public String receiverName;
    public double displacement;
    /**
     * The offer JSON as received, kept by reference.
     */
    public JSONObject raw;
    /**
     * Null when the offer has no "negotiation" object; the negotiation accessors below then return
     * an empty string or zero.
     */
    public JSONObject negotiation;

    /**
     * Only stops with non-empty text are kept; lat and lng stay null when their key is absent or
     * JSON null.
     */
    public static class Stop {
        public String text;
        public Double lat;
        public Double lng;
    }

    /**
     * One leg of the route; hasDistance is true only when distance_km is present and positive, so
     * a zero distance is shown without a km figure.
     */
    public static class Segment {
        public String fromLabel;
        public String toLabel;
        public String fromText;
        public String toText;
        public double distanceKm;
        public boolean hasDistance;
    }

    /**
     * The source order differs per field: prices, distances and displacement prefer the offer over
     * the ride, stop count and stops fee prefer the ride, waypoint stops come from the ride first,
     * and segments come from the offer first.
     */
    public static DriverOffer fromJson(JSONObject o) {
        DriverOffer item = new DriverOffer();
        item.raw = o;
        item.offerId = o.optInt("offer_id", 0);
        JSONObject ride = o.optJSONObject("ride");
        // A missing "ride" object is replaced by an empty one, so every ride lookup falls back to
        // its default instead of failing.
        if (ride == null) ride = new JSONObject();
        item.rideId = ride.optInt("id", o.optInt("ride_id", 0));
        item.passengerName = JsonUtil.str(ride, "passenger_name");
        // Empty names become a fixed placeholder, so passengerName is never empty after parsing.
        if (item.passengerName.isEmpty()) item.passengerName = "Passageiro";
        item.passengerTotalRides = ride.optInt("passenger_total_rides", 0);
        item.passengerPhotoPath = JsonUtil.str(ride, "passenger_photo_path");
        if (item.passengerPhotoPath.isEmpty()) {
            item.passengerPhotoPath = JsonUtil.str(o, "passenger_photo_path");
        }

        item.displayPrice = o.optDouble("display_price_total", ride.optDouble("price_total", 0));
        // Falls back to displayPrice when neither object has an initial price, so buildFareBits
        // still shows a figure.
        item.priceInitial = o.optDouble("price_initial", ride.optDouble("price_initial", item.displayPrice));
        item.passengerBid = o.optDouble("passenger_bid_amount", ride.optDouble("passenger_bid_amount", 0));
        item.perKm = o.optDouble("driver_per_km", ride.optDouble("price_per_km", 0));
        item.pickupKm = o.optDouble("pickup_distance_km", ride.optDouble("pickup_distance_km", 0));
        // Four keys are tried in order: offer trip_total_km, offer trip_distance_km, ride
        // trip_total_km, ride distance_km; the result is 0 if none is present.
        item.tripKm = o.optDouble("trip_total_km",
                o.optDouble("trip_distance_km", ride.optDouble("trip_total_km",
                        ride.optDouble("distance_km", 0))));
        // Example: pickup 2.3 and trip 8.7 with no drive_distance_km give 11.0.
        item.totalKm = o.optDouble("drive_distance_km", item.pickupKm + item.tripKm);

        // The rate is rederived from the shown price so it matches the card. For example, 30.00
        // over 12 km gives 2.5, and 25.00 over 7 km gives 3.5714…, which the ×100, round, ÷100
        // step turns into 3.57. At 0.05 km or less, or with a near-zero price, the JSON rate is
        // kept, which also avoids dividing by zero.
        if (item.totalKm > 0.05 && item.displayPrice > 0.009) {
            item.perKm = Math.round((item.displayPrice / item.totalKm) * 100.0) / 100.0;
        }

        item.etaMin = ride.optInt("duration_min", 0);
        item.origin = JsonUtil.str(ride, "origin_text");
        item.destination = JsonUtil.str(ride, "destination_text");
        item.paymentMethod = JsonUtil.str(ride, "payment_method");
        item.rideType = JsonUtil.str(ride, "type");
        item.rideCategory = JsonUtil.str(ride, "category");
        item.typeLabel = JsonUtil.str(o, "type_label");
        if (item.typeLabel.isEmpty()) {
            item.typeLabel = JsonUtil.str(ride, "type_label");
        }

        // Unlike the prices, the stop count and the fee look at the ride before the offer.
        item.stopCount = ride.optInt("stop_count", o.optInt("stop_count", 0));
        item.stopsFee = ride.optDouble("stops_fee", o.optDouble("stops_fee", 0));
        item.waypointStops = parseStops(ride.optJSONArray("waypoint_stops"));
        if (item.waypointStops.isEmpty()) {
            item.waypointStops = parseStops(o.optJSONArray("waypoint_stops"));
        }
        // Keeps stopCount in line with the list when the server count is absent, so hasStops and
        // the drawn stops agree.
        if (item.stopCount <= 0 && !item.waypointStops.isEmpty()) {
            item.stopCount = item.waypointStops.size();
        }
        item.tripSegments = parseSegments(o.optJSONArray("trip_segments"));
        if (item.tripSegments.isEmpty()) {
            item.tripSegments = parseSegments(ride.optJSONArray("trip_segments"));
        }

        item.receiverName = "";
        // Only delivery rides are expected to carry delivery_meta; otherwise receiverName stays an
        // empty string rather than null.
        JSONObject dm = ride.optJSONObject("delivery_meta");
        if (dm != null) {
            item.receiverName = JsonUtil.str(dm, "receiver_name");
        }

        // A missing payment method gets a fixed default label, so the payment view is never blank.
        if (item.paymentMethod.isEmpty()) {
            item.paymentMethod = "dinheiro";
        }

        item.displacement = o.optDouble("platform_displacement_preview",
                ride.optDouble("platform_displacement_preview", 0));
        item.negotiation = o.optJSONObject("negotiation");
        return item;
    }

    /**
     * Returns an empty list for a null array. Entries that are not objects or that have empty text
     * are skipped, so indexes in the result need not match the JSON.
     */
    private static List<Stop> parseStops(JSONArray arr) {
        List<Stop> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject st = arr.optJSONObject(i);
            if (st == null) continue;
            String text = JsonUtil.str(st, "text");
            if (text.isEmpty()) continue;
            Stop stop = new Stop();
            stop.text = text;
            // isNull is true for a missing key as well as for JSON null, so lat and lng stay null
            // unless a value is present; a non-numeric value yields NaN from optDouble.
            if (!st.isNull("lat")) stop.lat = st.optDouble("lat");
            if (!st.isNull("lng")) stop.lng = st.optDouble("lng");
            out.add(stop);
        }
        return out;
    }

    /**
     * Unlike parseStops, this keeps every object entry even when its texts are empty, and returns
     * an empty list for a null array.
     */
    private static List<Segment> parseSegments(JSONArray arr) {
        List<Segment> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject seg = arr.optJSONObject(i);
            if (seg == null) continue;
            Segment s = new Segment();
            s.fromLabel = JsonUtil.str(seg, "from_label");
            s.toLabel = JsonUtil.str(seg, "to_label");
            s.fromText = JsonUtil.str(seg, "from_text");
            s.toText = JsonUtil.str(seg, "to_text");
            if (!seg.isNull("distance_km")) {
                s.distanceKm = seg.optDouble("distance_km", 0);
                s.hasDistance = s.distanceKm > 0;
            }
            out.add(s);
        }
        return out;
    }

    /**
     * True from either the count or the list, so it can be true with no stop texts to show.
     */
    public boolean hasStops() {
        return stopCount > 0 || !waypointStops.isEmpty();
    }

    /**
     * Deliveries always get their own badge, even over a server type label. Otherwise a non-empty
     * typeLabel wins, and only then is rideType matched case-insensitively; unknown or null types
     * show the normal badge.
     */
    public String categoryBadge(Context ctx) {
        if ("entregas".equals(rideType)) {
            return ctx.getString(R.string.entregas_badge);
        }
        if (!typeLabel.isEmpty()) {
            return typeLabel;
        }
        String t = rideType != null ? rideType.toLowerCase(Locale.ROOT) : "normal";
        switch (t) {
            case "pet":
                return ctx.getString(R.string.offer_cat_pet);
            case "compras":
                return ctx.getString(R.string.offer_cat_compras);
            case "crianca":
                return ctx.getString(R.string.offer_cat_crianca);
            case "mulher":
                return "Corrida mulher";
            default:
                return ctx.getString(R.string.offer_cat_normal);
        }
    }

    /**
     * Joins only the parts above their thresholds with " · ", so an offer with no data yields an
     * empty string. Example: pickup 2.3, trip 8.7, total 11.0 and 15 min give "desloc. 2.3 km ·
     * corrida 8.7 km · total 11.0 km · 15 min", using the device locale's decimal mark.
     */
    public String buildKmSummary(Context ctx) {
        StringBuilder sb = new StringBuilder();
        if (pickupKm > 0.05) {
            sb.append(String.format(Locale.getDefault(), "desloc. %.1f km", pickupKm));
        }
        if (tripKm > 0.05) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(String.format(Locale.getDefault(), "corrida %.1f km", tripKm));
        }
        if (totalKm > 0.05) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(String.format(Locale.getDefault(), "total %.1f km", totalKm));
        }
        if (etaMin > 0) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(String.format(Locale.getDefault(), "%d min", etaMin));
        }
        if (stopsFee > 0.009) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(ctx.getString(R.string.driver_offer_stops_fee, JsonUtil.money(stopsFee)));
        }
        return sb.toString();
    }

    /**
     * The bid part appears only when the passenger bid is above 0.009; the initial price is always
     * shown.
     */
    public String buildFareBits() {
        if (passengerBid > 0.009) {
            return String.format(Locale.getDefault(), "Inicial %s · Oferta +%s",
                    JsonUtil.money(priceInitial), JsonUtil.money(passengerBid));
        }
        return String.format(Locale.getDefault(), "Inicial %s", JsonUtil.money(priceInitial));
    }

    /**
     * Segments take precedence and print one line each, preferring full text over the label.
     * Without segments but with stops, it prints the origin, the numbered stops and the
     * destination. Otherwise it returns an empty string, which the adapter treats as no detail.
     */
    public String buildRouteDetail() {
        StringBuilder sb = new StringBuilder();
        if (!tripSegments.isEmpty()) {
            for (Segment seg : tripSegments) {
                if (sb.length() > 0) sb.append('\n');
                String from = seg.fromText != null && !seg.fromText.isEmpty() ? seg.fromText : seg.fromLabel;
                String to = seg.toText != null && !seg.toText.isEmpty() ? seg.toText : seg.toLabel;
                sb.append(from);
                if (seg.hasDistance) {
                    // A 3.0 km leg prints "from → 3.0 km → to"; a leg without a distance prints
                    // just "from → to".
                    sb.append(String.format(Locale.getDefault(), " → %.1f km → ", seg.distanceKm));
                } else {
                    sb.append(" → ");
                }
                sb.append(to);
            }
            return sb.toString();
        }
        if (hasStops()) {
            sb.append(origin);
            for (int i = 0; i < waypointStops.size(); i++) {
                sb.append('\n').append(String.format(Locale.getDefault(), "Parada %d: %s",
                        i + 1, waypointStops.get(i).text));
            }
            sb.append('\n').append(destination);
            return sb.toString();
        }
        return "";
    }

    public String negotiationStatus() {
        if (negotiation == null) return "";
        return negotiation.optString("status", "");
    }

    public int negotiationId() {
        return negotiation != null ? negotiation.optInt("negotiation_id", 0) : 0;
    }

    public double driverProposedAmount() {
        return negotiation != null ? negotiation.optDouble("driver_proposed_amount", 0) : 0;
    }

    public double passengerCounterAmount() {
        return negotiation != null ? negotiation.optDouble("passenger_counter_amount", 0) : 0;
    }

    /** Valor a exibir no card conforme estado da negociação. */
    public double effectiveDisplayPrice() {
        String st = negotiationStatus();
        // The passenger's counter replaces the price only while the negotiation is waiting on the
        // driver and the counter is positive.
        if ("await_driver".equals(st)) {
            double counter = passengerCounterAmount();
            if (counter > 0.009) return counter;
        }
        return displayPrice;
    }

    /**
     * Lowest whole amount a driver may propose: the shown price rounded up, never below 1. For
     * example, 23.40 gives 24.
     */
    public int minProposalAmount() {
        return Math.max(1, (int) Math.ceil(displayPrice));
    }

    /**
     * Twice the shown price rounded down, never below the minimum. For example, 23.40 gives 46,
     * and a price of 0 gives 1 for both the minimum and the maximum.
     */
    public int maxProposalAmount() {
        return Math.max(minProposalAmount(), (int) Math.floor(displayPrice * 2));
    }

    /**
     * Monograma do avatar: primeiro + último nome.
     * Sem nome de passageiro: usa receiverName ou "P".
     */
    public String initials() {
        // Because fromJson never leaves passengerName empty, the receiver fallback is reached only
        // for a whitespace-only name or one set after parsing.
        String name = passengerName != null ? passengerName.trim() : "";
        if (name.isEmpty()) {
            if (receiverName != null && !receiverName.trim().isEmpty()) {
                name = receiverName.trim();
            } else {
                return "P";
            }
        }
        // The name was trimmed first, so parts[0] is non-empty here. For example, "Ana Maria
        // Souza" gives "AS" and "ana" gives "A".
        String[] parts = name.split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) return "P";
        if (parts.length == 1) {
            return parts[0].substring(0, 1).toUpperCase(Locale.ROOT);
        }
        String first = parts[0].isEmpty() ? "P" : parts[0].substring(0, 1);
        String last = parts[parts.length - 1].isEmpty() ? "" : parts[parts.length - 1].substring(0, 1);
        return (first + last).toUpperCase(Locale.ROOT);
    }
}
