/*
 * Turns a latitude and longitude into a readable address by trying sources in a set order and
 * stopping at the first non-empty one: the backend pickup resolver, the backend reverse geocoder,
 * the device Geocoder, then the Google Geocoding HTTP API. The backend paths may also return
 * corrected coordinates, while the device and HTTP paths keep the input ones. If every source
 * fails, the result is "Local atual" with the input coordinates. The device and HTTP formatters
 * both build "street, number, neighborhood, city" and reject lines that look like raw coordinates
 * or plus codes. resolve does blocking I/O, so it belongs off the main thread.
 */
package com.renvavik.ui.passenger;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.renvavik.data.MotoraApiClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resolve coordenadas em endereço legível. */
public final class AddressResolver {

    private AddressResolver() {
    }

    /**
     * Immutable pair of display address and the coordinates that go with it.
     */
    public static class Result {
        public final String address;
        public final double lat;
        public final double lng;

        Result(String address, double lat, double lng) {
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }
    }

    public static Result resolve(Context context, MotoraApiClient api, double lat, double lng) {
        MotoraApiClient.ApiResult resolved = api.pickupResolveLocation(lat, lng);
        if (resolved.ok) {
            // address is preferred; formatted_address is used only when address is blank after
            // trimming.
            String addr = firstNonEmpty(resolved.json.optString("address", ""),
                    resolved.json.optString("formatted_address", ""));
            if (!addr.isEmpty()) {
                return new Result(addr,
                        coord(resolved.json, "lat", lat),
                        coord(resolved.json, "lng", lng));
            }
        }

        MotoraApiClient.ApiResult reverse = api.appReverseGeocode(lat, lng);
        if (reverse.ok) {
            String addr = firstNonEmpty(reverse.json.optString("address", ""),
                    reverse.json.optString("formatted_address", ""));
            if (!addr.isEmpty()) {
                return new Result(addr,
                        coord(reverse.json, "lat", lat),
                        coord(reverse.json, "lng", lng));
            }
        }

        String device = geocodeOnDevice(context, lat, lng);
        if (!device.isEmpty()) {
            return new Result(device, lat, lng);
        }

        String google = geocodeGoogleHttp(lat, lng);
        if (!google.isEmpty()) {
            return new Result(google, lat, lng);
        }

        return new Result("Local atual", lat, lng);
    }

    /**
     * A present key replaces the input coordinate; with org.json a present but non-numeric value
     * yields NaN rather than the fallback.
     */
    private static double coord(JSONObject json, String key, double fallback) {
        return json.has(key) ? json.optDouble(key) : fallback;
    }

    /**
     * Example: ("  ", " Rua X ") returns "Rua X"; two blank values return "".
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.trim().isEmpty()) return a.trim();
        if (b != null && !b.trim().isEmpty()) return b.trim();
        return "";
    }

    /**
     * Any exception from the Geocoder, such as a missing service or an out-of-range coordinate,
     * counts as no result so resolve moves on to the HTTP lookup.
     */
    private static String geocodeOnDevice(Context context, double lat, double lng) {
        if (!Geocoder.isPresent()) return "";
        try {
            Geocoder geocoder = new Geocoder(context, new Locale("pt", "BR"));
            // Asks for up to eight candidates so pickBestAddress can choose the most detailed one.
            List<Address> results = geocoder.getFromLocation(lat, lng, 8);
            if (results == null || results.isEmpty()) return "";
            Address best = pickBestAddress(results);
            return formatAddress(best);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Keeps the highest score; the comparison is strict, so on a tie the earlier candidate, the
     * one the Geocoder listed first, wins.
     */
    private static Address pickBestAddress(List<Address> results) {
        Address best = results.get(0);
        int bestScore = scoreAddress(best);
        for (int i = 1; i < results.size(); i++) {
            Address candidate = results.get(i);
            int score = scoreAddress(candidate);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Weights street 4, number 2, neighborhood 2, city 1, for a maximum of 9; street plus city (5)
     * ties with number plus neighborhood plus city (5).
     */
    private static int scoreAddress(Address a) {
        int score = 0;
        if (nonEmpty(a.getThoroughfare())) score += 4;
        if (nonEmpty(a.getSubThoroughfare())) score += 2;
        if (nonEmpty(a.getSubLocality())) score += 2;
        if (nonEmpty(a.getLocality())) score += 1;
        return score;
    }

    /**
     * Example: "Av. Paulista", "1000", "Bela Vista", "São Paulo" gives "Av. Paulista, 1000, Bela
     * Vista, São Paulo".
     */
    static String formatAddress(Address a) {
        if (a == null) return "";
        List<String> parts = new ArrayList<>();

        String route = trim(a.getThoroughfare());
        String num = trim(a.getSubThoroughfare());
        if (!route.isEmpty() && !num.isEmpty()) {
            parts.add(route + ", " + num);
        } else if (!route.isEmpty()) {
            parts.add(route);
        } else if (!num.isEmpty()) {
            parts.add(num);
        }

        String nb = trim(a.getSubLocality());
        // The feature name stands in for a missing neighborhood, but it is skipped below when it
        // only repeats the street name, compared without case.
        if (nb.isEmpty()) nb = trim(a.getFeatureName());
        if (!nb.isEmpty() && !nb.equalsIgnoreCase(route)) {
            parts.add(nb);
        }

        String city = trim(a.getLocality());
        if (city.isEmpty()) city = trim(a.getSubAdminArea());
        if (!city.isEmpty()) parts.add(city);

        if (!parts.isEmpty()) {
            return joinParts(parts);
        }

        // Fallback when no structured field is set: the first address line that is not raw
        // coordinates; getMaxAddressLineIndex is -1 when there are none, so the loop is skipped.
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            String line = trim(a.getAddressLine(i));
            if (!line.isEmpty() && !looksLikeCoords(line)) {
                return line;
            }
        }
        return "";
    }

    /**
     * Skips empty entries so no doubled ", " separators appear.
     */
    private static String joinParts(List<String> parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (b.length() > 0) b.append(", ");
            b.append(p);
        }
        return b.toString();
    }

    private static String geocodeGoogleHttp(double lat, double lng) {
        String key = "YOUR_GOOGLE_MAPS_API_KEY";
        if (key.trim().isEmpty()) return "";

        HttpURLConnection conn = null;
        try {
            // Locale.US gives a dot decimal separator whatever the device locale, e.g.
            // "-23.5505000,-46.6333000".
            String latlng = URLEncoder.encode(String.format(Locale.US, "%.7f,%.7f", lat, lng), "UTF-8");
            URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng="
                    + latlng + "&language=pt-BR&region=br&key=" + URLEncoder.encode(key, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 12 seconds; a timeout lands in the catch and
            // yields "".
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setRequestMethod("GET");
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
            reader.close();

            JSONObject json = new JSONObject(body.toString());
            // Any status other than "OK", including zero results, means no address.
            if (!"OK".equals(json.optString("status"))) return "";
            JSONArray results = json.optJSONArray("results");
            if (results == null || results.length() == 0) return "";

            // Walks results in API order and returns the first one that formats to something other
            // than a plus code.
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.optJSONObject(i);
                if (result == null) continue;
                String formatted = formatGeocodeResult(result);
                if (!formatted.isEmpty() && !looksLikePlusCode(formatted)) {
                    return formatted;
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Prefers structured address_components and falls back to formatted_address only when no
     * component matched or the array is missing.
     */
    static String formatGeocodeResult(JSONObject result) {
        JSONArray comps = result.optJSONArray("address_components");
        if (comps == null) {
            return trim(result.optString("formatted_address", ""));
        }

        String route = component(comps, "route");
        String num = component(comps, "street_number");
        String nb = component(comps, "neighborhood", "sublocality",
                "sublocality_level_1", "administrative_area_level_3");
        String city = component(comps, "locality", "administrative_area_level_2");

        List<String> parts = new ArrayList<>();
        // A route containing "unnamed" or "sem nome" is treated as absent, so only the number,
        // neighborhood and city are kept.
        boolean routeOk = !route.isEmpty()
                && !route.toLowerCase(Locale.ROOT).contains("unnamed")
                && !route.toLowerCase(Locale.ROOT).contains("sem nome");

        if (routeOk && !num.isEmpty()) {
            parts.add(route + ", " + num);
        } else if (routeOk) {
            parts.add(route);
        } else if (!num.isEmpty()) {
            parts.add(num);
        }
        if (!nb.isEmpty()) parts.add(nb);
        if (!city.isEmpty()) parts.add(city);

        if (!parts.isEmpty()) {
            return joinParts(parts);
        }

        return trim(result.optString("formatted_address", ""));
    }

    /**
     * The outer loop is over wanted types, so type order sets the priority: a "neighborhood"
     * component beats a "sublocality" one even if it appears later in the array.
     */
    private static String component(JSONArray comps, String... types) {
        for (String want : types) {
            for (int i = 0; i < comps.length(); i++) {
                JSONObject c = comps.optJSONObject(i);
                if (c == null) continue;
                JSONArray t = c.optJSONArray("types");
                if (t == null) continue;
                for (int j = 0; j < t.length(); j++) {
                    if (want.equals(t.optString(j))) {
                        return trim(c.optString("long_name", ""));
                    }
                }
            }
        }
        return "";
    }

    /**
     * Rejects any string containing "+" and any string that opens with a token of four or more
     * uppercase letters, digits or "+" followed by whitespace, e.g. "58GR+XX São Paulo".
     */
    private static boolean looksLikePlusCode(String s) {
        String t = s.trim();
        return t.matches("^[A-Z0-9+]{4,}\\s.*") || t.contains("+");
    }

    /**
     * Matches a parenthesized decimal such as "(-23.55, -46.63)" or a bare pair such as "-23.5505,
     * -46.6333".
     */
    private static boolean looksLikeCoords(String s) {
        return s.matches(".*\\(-?\\d+[.,]\\d+.*\\).*")
                || s.matches("^-?\\d+[.,]\\d+,\\s*-?\\d+[.,]\\d+$");
    }

    private static boolean nonEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s != null ? s.trim() : "";
    }
}
