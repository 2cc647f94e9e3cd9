/*
 * Static, blocking place lookups, so PlaceAutocompleteField runs them on its executor.
 * Autocomplete and details each ask the app server through MotoraApiClient first and fall back to
 * the Google Places web service over HttpURLConnection when the server gives nothing usable. The
 * Google paths catch every exception and report failure as an empty list or null. Both paths
 * produce the same Suggestion and PlaceDetails types, so callers cannot tell which source
 * answered.
 */
package com.renvavik.ui.passenger;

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

/**
 * Autocomplete e detalhes de lugares: servidor primeiro, Google Places como alternativa.
 */
public final class PlacesAutocompleteClient {

    public static class Suggestion {
        public final String placeId;
        public final String primary;
        public final String secondary;

        Suggestion(String placeId, String primary, String secondary) {
            this.placeId = placeId;
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    public static class PlaceDetails {
        public final String address;
        public final double lat;
        public final double lng;

        PlaceDetails(String address, double lat, double lng) {
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private PlacesAutocompleteClient() {}

    /**
     * An empty server list (request failed, no predictions, or none with a place_id) triggers the
     * fallback.
     */
    public static List<Suggestion> autocomplete(MotoraApiClient api, String input, Double lat, Double lng) {
        List<Suggestion> fromApi = fromServer(api, input, lat, lng);
        if (!fromApi.isEmpty()) {
            return fromApi;
        }
        return fromGoogle(input, lat, lng);
    }

    /**
     * A null from the server, meaning a failed or incomplete answer, triggers the fallback; null
     * when both fail.
     */
    public static PlaceDetails placeDetails(MotoraApiClient api, String placeId, String fallbackLabel) {
        PlaceDetails fromApi = detailsFromServer(api, placeId);
        if (fromApi != null) {
            return fromApi;
        }
        return detailsFromGoogle(placeId);
    }

    private static List<Suggestion> fromServer(MotoraApiClient api, String input, Double lat, Double lng) {
        List<Suggestion> list = new ArrayList<>();
        MotoraApiClient.ApiResult r =
                api.appPlacesAutocomplete(input, lat, lng);
        if (!r.ok) {
            return list;
        }
        JSONArray arr = r.json.optJSONArray("predictions");
        if (arr == null) {
            return list;
        }
        // Entries without a place_id are skipped; primary_text falls back to description, and the
        // server list has no size cap.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String placeId = o.optString("place_id", "");
            if (placeId.isEmpty()) continue;
            list.add(new Suggestion(
                    placeId,
                    firstNonEmpty(o.optString("primary_text", ""), o.optString("description", "")),
                    o.optString("secondary_text", "")));
        }
        return list;
    }

    private static PlaceDetails detailsFromServer(MotoraApiClient api, String placeId) {
        MotoraApiClient.ApiResult r = api.appPlaceDetails(placeId);
        if (!r.ok) {
            return null;
        }
        String addr = firstNonEmpty(r.json.optString("address", ""),
                r.json.optString("formatted_address", ""));
        // A usable answer needs an address and both lat and lng keys.
        if (addr.isEmpty() || !r.json.has("lat") || !r.json.has("lng")) {
            return null;
        }
        return new PlaceDetails(addr, r.json.optDouble("lat"), r.json.optDouble("lng"));
    }

    private static List<Suggestion> fromGoogle(String input, Double lat, Double lng) {
        List<Suggestion> list = new ArrayList<>();
        String key = "YOUR_GOOGLE_MAPS_API_KEY";
        // A blank key skips the request and gives no suggestions.
        if (key.trim().isEmpty()) {
            return list;
        }
        HttpURLConnection conn = null;
        try {
            // Results are limited to Brazil and returned in Portuguese; the trimmed input is
            // URL-encoded.
            StringBuilder url = new StringBuilder(
                    "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=")
                    .append(URLEncoder.encode(input.trim(), "UTF-8"))
                    .append("&components=country:br")
                    .append("&language=pt-BR")
                    .append("&key=").append(URLEncoder.encode(key, "UTF-8"));
            if (lat != null && lng != null) {
                // Locale.US keeps a dot as the decimal mark, e.g. -23.5, -46.6 become
                // "-23.5000000,-46.6000000"; the search radius is 45 000 m.
                url.append("&location=").append(URLEncoder.encode(String.format(Locale.US, "%.7f,%.7f", lat, lng), "UTF-8"));
                url.append("&radius=45000");
            }
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            // 12 s for both connect and read.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            // Any network or parse exception lands in the empty catch below, which returns
            // whatever was collected up to that point.
            JSONObject json = readJson(conn);
            if (json == null || !"OK".equals(json.optString("status"))) {
                return list;
            }
            JSONArray predictions = json.optJSONArray("predictions");
            if (predictions == null) {
                return list;
            }
            // At most 8 suggestions are kept.
            for (int i = 0; i < predictions.length() && list.size() < 8; i++) {
                JSONObject p = predictions.optJSONObject(i);
                if (p == null) continue;
                String placeId = p.optString("place_id", "");
                if (placeId.isEmpty()) continue;
                JSONObject sf = p.optJSONObject("structured_formatting");
                String primary = sf != null ? sf.optString("main_text", "") : "";
                String secondary = sf != null ? sf.optString("secondary_text", "") : "";
                // Without structured_formatting, the whole description becomes the primary line
                // and the secondary is empty.
                if (primary.isEmpty()) {
                    primary = p.optString("description", "");
                }
                list.add(new Suggestion(placeId, primary, secondary));
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return list;
    }

    private static PlaceDetails detailsFromGoogle(String placeId) {
        String key = "YOUR_GOOGLE_MAPS_API_KEY";
        if (key.trim().isEmpty()) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            String url = "https://maps.googleapis.com/maps/api/place/details/json?place_id="
                    + URLEncoder.encode(placeId, "UTF-8")
                    + "&fields=geometry,address_component,formatted_address"
                    + "&language=pt-BR"
                    + "&key=" + URLEncoder.encode(key, "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            JSONObject json = readJson(conn);
            if (json == null || !"OK".equals(json.optString("status"))) {
                return null;
            }
            JSONObject r = json.optJSONObject("result");
            if (r == null) return null;
            // A result without geometry.location gives null.
            JSONObject loc = r.optJSONObject("geometry") != null
                    ? r.optJSONObject("geometry").optJSONObject("location") : null;
            if (loc == null) return null;
            double lat = loc.optDouble("lat");
            double lng = loc.optDouble("lng");
            // Prefers AddressResolver's format, then formatted_address; with neither, null.
            String addr = AddressResolver.formatGeocodeResult(r);
            if (addr.isEmpty()) {
                addr = r.optString("formatted_address", "");
            }
            if (addr.isEmpty()) return null;
            return new PlaceDetails(addr, lat, lng);
        } catch (Exception e) {
            // Any network or parse error reads as "no details".
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Joins the body lines without separators before parsing; an error response makes
     * getInputStream throw, which callers catch.
     */
    private static JSONObject readJson(HttpURLConnection conn) throws Exception {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream()));
        StringBuilder body = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) body.append(line);
        reader.close();
        return new JSONObject(body.toString());
    }

    /**
     * Returns the first argument that is not blank, trimmed, e.g. ("  ", " Centro ") gives
     * "Centro"; "" when both are blank.
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.trim().isEmpty()) return a.trim();
        if (b != null && !b.trim().isEmpty()) return b.trim();
        return "";
    }
}
