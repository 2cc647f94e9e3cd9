/*
 * Turns the API's place list into two capped, newest-first lists and renders them as tappable
 * rows: items of kind shortcut become favourites and the rest become history. parseItems builds
 * the flat list without touching views, while bind builds the same lists and fills the two
 * containers. Both use parseRow to filter and read each item, and maxHistorySlots to share the six
 * slots. Row, star and delete taps are handed to the Listener given to setListener; while none is
 * set, taps do nothing.
 */
package com.renvavik.ui.passenger;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listas «Favoritos» e «Recentes» do passageiro, com ☆/★ em cada linha.
 */
public final class PassengerRecentPlacesUi {

    /**
     * Favourites are capped at three and share MAX_TOTAL with history, so history gets whatever
     * slots the favourites leave.
     */
    public static final int MAX_FAVORITES = 3;
    public static final int MAX_TOTAL = 6;

    public interface Listener {
        void onPlaceSelected(RecentPlace place);

        void onHistoryDelete(RecentPlace place);

        void onFavoriteToggle(RecentPlace place, boolean alreadyFavorite);
    }

    public static class RecentPlace {
        public final int id;
        public final String placeText;
        public final String label;
        public final String lastUsedAt;
        public final boolean favorite;
        public final Double lat;
        public final Double lng;

        RecentPlace(int id, String placeText, String label, String lastUsedAt, boolean favorite,
                    Double lat, Double lng) {
            this.id = id;
            this.placeText = placeText;
            this.label = label;
            this.lastUsedAt = lastUsedAt;
            this.favorite = favorite;
            this.lat = lat;
            this.lng = lng;
        }

        /**
         * Treats a coordinate within 1e-6 of zero as absent; parseCoord already turns such values
         * into null, so a place at exactly 0 latitude or longitude reports no coordinates.
         */
        public boolean hasCoords() {
            return lat != null && lng != null
                    && Math.abs(lat) > 1e-6 && Math.abs(lng) > 1e-6;
        }
    }

    private final LayoutInflater inflater;
    private final LinearLayout favoritesContainer;
    private final LinearLayout historyContainer;
    private final TextView favoritesEmpty;
    private final TextView historyEmpty;
    /**
     * Null until setListener is called; every click handler checks it, so taps before then are
     * ignored.
     */
    private Listener listener;

    public PassengerRecentPlacesUi(View root) {
        inflater = LayoutInflater.from(root.getContext());
        favoritesContainer = root.findViewById(R.id.favoritesContainer);
        historyContainer = root.findViewById(R.id.historyContainer);
        favoritesEmpty = root.findViewById(R.id.favoritesEmpty);
        historyEmpty = root.findViewById(R.id.historyEmpty);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns an empty list when the call failed or the response has no items array; otherwise the
     * newest three favourites come first, followed by history rows up to the remaining slots.
     */
    public static List<RecentPlace> parseItems(MotoraApiClient.ApiResult result) {
        List<RecentPlace> favorites = new ArrayList<>();
        List<RecentPlace> history = new ArrayList<>();
        if (!result.ok) {
            return Collections.emptyList();
        }
        JSONArray items = result.json.optJSONArray("items");
        if (items == null) {
            return Collections.emptyList();
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) {
                continue;
            }
            RecentPlace row = parseRow(it);
            if (row == null) {
                continue;
            }
            if (row.favorite) {
                favorites.add(row);
            } else {
                history.add(row);
            }
        }
        // Compares lastUsedAt as text in descending order; rows without the field carry an empty
        // string, which is smaller than any other, so they sort last.
        Comparator<RecentPlace> byRecent = (a, b) -> b.lastUsedAt.compareTo(a.lastUsedAt);
        Collections.sort(favorites, byRecent);
        Collections.sort(history, byRecent);
        List<RecentPlace> out = new ArrayList<>();
        for (int i = 0; i < favorites.size() && i < MAX_FAVORITES; i++) {
            out.add(favorites.get(i));
        }
        // The favourite count is passed uncapped and maxHistorySlots caps it: five favourites give
        // 6 - 3 = 3 history rows, and one favourite gives 5.
        for (int i = 0; i < history.size() && i < maxHistorySlots(favorites.size()); i++) {
            out.add(history.get(i));
        }
        return out;
    }

    /**
     * Math.max keeps the slot count from going negative, whatever the two constants are set to.
     */
    private static int maxHistorySlots(int favoriteCount) {
        return Math.max(0, MAX_TOTAL - Math.min(favoriteCount, MAX_FAVORITES));
    }

    /**
     * Both containers are cleared on every call, so a failed result still empties them and shows
     * both empty labels.
     */
    public void bind(MotoraApiClient.ApiResult result) {
        favoritesContainer.removeAllViews();
        historyContainer.removeAllViews();
        List<RecentPlace> favorites = new ArrayList<>();
        List<RecentPlace> history = new ArrayList<>();
        if (result.ok) {
            JSONArray items = result.json.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) {
                        continue;
                    }
                    RecentPlace row = parseRow(it);
                    if (row == null) {
                        continue;
                    }
                    if (row.favorite) {
                        favorites.add(row);
                    } else {
                        history.add(row);
                    }
                }
            }
        }
        Comparator<RecentPlace> byRecent = (a, b) -> b.lastUsedAt.compareTo(a.lastUsedAt);
        Collections.sort(favorites, byRecent);
        Collections.sort(history, byRecent);
        if (favorites.size() > MAX_FAVORITES) {
            favorites = favorites.subList(0, MAX_FAVORITES);
        }
        // History is trimmed to the slots left by the already capped favourites: two favourites
        // leave four history rows, four or more leave three.
        if (history.size() > maxHistorySlots(favorites.size())) {
            history = history.subList(0, maxHistorySlots(favorites.size()));
        }

        favoritesEmpty.setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
        historyEmpty.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);

        for (RecentPlace place : favorites) {
            favoritesContainer.addView(inflateRow(place));
        }
        for (RecentPlace place : history) {
            historyContainer.addView(inflateRow(place));
        }
    }

    private View inflateRow(RecentPlace place) {
        // favoritesContainer only supplies layout parameters because attach is false, so the same
        // call also serves rows that bind adds to historyContainer.
        View row = inflater.inflate(R.layout.item_passenger_recent_place, favoritesContainer, false);
        TextView star = row.findViewById(R.id.recentStar);
        TextView placeTv = row.findViewById(R.id.recentPlace);
        TextView labelTv = row.findViewById(R.id.recentLabel);
        TextView removeBtn = row.findViewById(R.id.recentRemove);
        placeTv.setText(place.placeText);
        if (place.label != null && !place.label.trim().isEmpty()) {
            labelTv.setVisibility(View.VISIBLE);
            labelTv.setText(place.label.trim());
        } else {
            labelTv.setVisibility(View.GONE);
        }
        star.setText(place.favorite ? "★" : "☆");
        // The content description names the action the star performs: unfavourite on a favourite,
        // favourite otherwise.
        star.setContentDescription(row.getContext().getString(
                place.favorite ? R.string.dest_unfavorite : R.string.dest_favorite));

        // The remove control may be absent from the layout. Favourites never show it, so only
        // history rows offer deletion.
        if (removeBtn != null) {
            if (place.favorite) {
                removeBtn.setVisibility(View.GONE);
            } else {
                removeBtn.setVisibility(View.VISIBLE);
                removeBtn.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onHistoryDelete(place);
                    }
                });
            }
        }

        star.setOnClickListener(v -> {
            if (listener != null) {
                // Passes the row's current state so the listener can tell adding from removing;
                // the star itself only changes on the next bind.
                listener.onFavoriteToggle(place, place.favorite);
            }
        });
        row.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPlaceSelected(place);
            }
        });
        return row;
    }

    /**
     * Drops rows whose place text is blank or the literal text null by returning null. A missing
     * last_used_at becomes an empty string, which keeps the sort comparator away from nulls.
     */
    private static RecentPlace parseRow(JSONObject it) {
        if (it == null) {
            return null;
        }
        String placeText = it.optString("place_text", "").trim();
        if (placeText.isEmpty() || "null".equalsIgnoreCase(placeText)) {
            return null;
        }
        boolean fav = "shortcut".equals(it.optString("kind"));
        return new RecentPlace(it.optInt("id"),
                placeText,
                JsonUtil.str(it, "label"),
                it.optString("last_used_at", ""),
                fav,
                parseCoord(it, "lat"),
                parseCoord(it, "lng"));
    }

    /**
     * Returns null for a missing or JSON-null key and for any value within 1e-6 of zero, including
     * text optDouble cannot parse, since it falls back to the default 0.
     */
    private static Double parseCoord(JSONObject it, String key) {
        if (it == null || it.isNull(key)) {
            return null;
        }
        double v = it.optDouble(key, 0);
        return Math.abs(v) > 1e-6 ? v : null;
    }
}
