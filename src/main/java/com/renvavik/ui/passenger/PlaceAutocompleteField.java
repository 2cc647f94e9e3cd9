/*
 * Wraps an EditText and a RecyclerView into a place picker. Typing is debounced and each search
 * runs on a single background thread, with results posted back to the main thread and shown in the
 * list. Tapping a suggestion resolves its coordinates in the background, then writes the final
 * text into the field, hides the keyboard and notifies the Listener. Three flags (selecting,
 * pickingInProgress, suppressAutocomplete) stop the text watcher and late results from reopening
 * the list while the code itself is writing the field. Call destroy() when the field is no longer
 * used so the executor stops.
 */
package com.renvavik.ui.passenger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.data.MotoraApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Campo com autocomplete estilo app de corrida (Google Places).
 */
public class PlaceAutocompleteField {

    /**
     * Receives the same PlaceValue instance this field keeps editing, not a copy.
     */
    public interface Listener {
        void onPlaceSelected(PlaceValue place);
    }

    /**
     * Fired each time a non-empty result list is made visible.
     */
    public interface OnSuggestionsShownListener {
        void onSuggestionsShown(PlaceAutocompleteField source);
    }

    /**
     * Trimmed queries shorter than this hide the list instead of searching, so "a" hides and "av"
     * searches.
     */
    private static final int MIN_QUERY_LEN = 2;

    private final EditText field;
    private final MotoraApiClient api;
    private final PlaceSuggestionAdapter suggestionAdapter = new PlaceSuggestionAdapter();
    private final RecyclerView suggestionsList;
    /**
     * One thread, so lookups run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single mutable instance: getValue() and the Listener hand out this object, so later edits
     * change what callers already hold.
     */
    private final PlaceValue value = new PlaceValue();

    private OnSuggestionsShownListener suggestionsShownListener;
    private Listener listener;
    /**
     * Passed to every lookup as a location bias; null means no bias.
     */
    private Double biasLat;
    private Double biasLng;
    /**
     * Handle of the debounced search, kept so the next keystroke or destroy() can cancel it.
     */
    private Runnable pendingFetch;
    private Runnable pendingHide;
    /**
     * Set while the code itself writes the field, so the text watcher ignores that write.
     */
    private boolean selecting;
    /**
     * True from a suggestion tap until finishSelection runs; blocks the watcher and late results.
     */
    private boolean pickingInProgress;
    /**
     * True during an external fill; blocks searches and focus-driven reopening for 700 ms.
     */
    private boolean suppressAutocomplete;

    public PlaceAutocompleteField(EditText field, RecyclerView suggestionsList, MotoraApiClient api) {
        this.field = field;
        this.suggestionsList = suggestionsList;
        this.api = api;

        suggestionsList.setLayoutManager(new LinearLayoutManager(field.getContext()));
        suggestionsList.setAdapter(suggestionAdapter);
        suggestionsList.setNestedScrollingEnabled(false);
        suggestionsList.setClickable(true);
        suggestionsList.setFocusable(true);
        // Touching the list cancels a pending hide, so the focus loss caused by the tap cannot
        // collapse the list before the click lands. Disallowing intercept keeps a scrolling parent
        // from taking the gesture, and returning false lets the list handle the touch normally.
        suggestionsList.setOnTouchListener((v, event) -> {
            cancelHide();
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        suggestionAdapter.setListener(this::onSuggestionPicked);

        // Replaced by setExternalFocusChangeListener if that is called later.
        field.setOnFocusChangeListener((v, hasFocus) -> handleFocusChange(hasFocus));

        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skips writes made by setPlace, onSuggestionPicked and finishSelection.
                if (selecting || suppressAutocomplete || pickingInProgress) {
                    return;
                }
                // Typed text no longer matches a resolved place, so the coordinates are dropped
                // until a new pick.
                value.text = s != null ? s.toString().trim() : "";
                value.lat = null;
                value.lng = null;
                scheduleFetch(value.text);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /** Combina com um OnFocusChangeListener externo. */
    public void setExternalFocusChangeListener(View.OnFocusChangeListener external) {
        // Replaces the constructor's listener; the internal handling runs first, then the external
        // one.
        field.setOnFocusChangeListener((v, hasFocus) -> {
            handleFocusChange(hasFocus);
            if (external != null) {
                external.onFocusChange(v, hasFocus);
            }
        });
    }

    public void setOnSuggestionsShownListener(OnSuggestionsShownListener suggestionsShownListener) {
        this.suggestionsShownListener = suggestionsShownListener;
    }

    private void handleFocusChange(boolean hasFocus) {
        if (hasFocus) {
            cancelHide();
            // During an external fill, gaining focus neither searches nor hides.
            if (!suppressAutocomplete) {
                String q = field.getText() != null ? field.getText().toString().trim() : "";
                if (q.length() >= MIN_QUERY_LEN) {
                    // On focus with text already present, searches at once without the debounce
                    // delay.
                    fetchNow(q);
                } else {
                    hideSuggestions();
                }
            }
        } else {
            // The hide waits 400 ms so a tap on a suggestion, which takes focus away, can still be
            // handled.
            scheduleHide();
        }
    }

    public void setLocationBias(Double lat, Double lng) {
        this.biasLat = lat;
        this.biasLng = lng;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public PlaceValue getValue() {
        // Text is re-read from the field, while lat/lng stay as last resolved or cleared by
        // typing.
        value.text = field.getText() != null ? field.getText().toString().trim() : "";
        return value;
    }

    public void setPlace(String text, Double lat, Double lng) {
        setPlace(text, lat, lng, false);
    }

    /**
     * Preenchimento externo: suprime o dropdown por um breve intervalo.
     */
    public void setPlaceFromExternal(String text, Double lat, Double lng) {
        setPlace(text, lat, lng, true);
    }

    private void setPlace(String text, Double lat, Double lng, boolean externalSelection) {
        // An external fill also sets suppressAutocomplete; a plain setPlace only sets selecting.
        suppressAutocomplete = externalSelection;
        selecting = true;
        cancelHide();
        value.text = text != null ? text : "";
        value.lat = lat;
        value.lng = lng;
        // setText fires the text watcher synchronously, which selecting makes it ignore.
        field.setText(value.text);
        if (value.text.length() > 0) {
            field.setSelection(value.text.length());
        }
        hideSuggestions();
        if (externalSelection) {
            // External fills keep both flags for 700 ms so focus changes and late results in that
            // window are ignored. A plain fill clears selecting on the next main-loop turn, after
            // the synchronous watcher call has passed.
            handler.postDelayed(() -> {
                selecting = false;
                suppressAutocomplete = false;
            }, 700);
        } else {
            handler.post(() -> selecting = false);
        }
    }

    public void hideSuggestions() {
        suggestionsList.setVisibility(View.GONE);
        // Clearing the items too means stale rows are not shown when the list becomes visible
        // again.
        suggestionAdapter.setItems(new ArrayList<>());
    }

    public boolean isExternalSelectionActive() {
        return suppressAutocomplete || selecting || pickingInProgress;
    }

    private void onSuggestionPicked(PlacesAutocompleteClient.Suggestion suggestion) {
        cancelHide();
        // These flags keep the watcher quiet during the setText below and make showSuggestions
        // drop late results until finishSelection.
        pickingInProgress = true;
        selecting = true;
        String label = suggestionLabel(suggestion);
        field.setText(label);
        field.setSelection(label.length());
        hideSuggestions();
        fetchDetails(suggestion.placeId, label);
    }

    /**
     * Joins both parts when a secondary exists, e.g. "Rua A" and "Centro" give "Rua A, Centro";
     * otherwise only the primary.
     */
    private static String suggestionLabel(PlacesAutocompleteClient.Suggestion s) {
        if (s.secondary != null && !s.secondary.isEmpty()) {
            return s.primary + ", " + s.secondary;
        }
        return s.primary;
    }

    private void scheduleFetch(String q) {
        if (suppressAutocomplete) return;
        if (pendingFetch != null) {
            handler.removeCallbacks(pendingFetch);
        }
        // The older pending search is cancelled before this check, so shortening the text to one
        // character cancels it and hides the list.
        if (q.length() < MIN_QUERY_LEN) {
            hideSuggestions();
            return;
        }
        pendingFetch = () -> fetchNow(q);
        // 280 ms debounce: typing "ru" then "rua" within that window cancels the first search and
        // only "rua" is looked up.
        handler.postDelayed(pendingFetch, 280);
    }

    private void fetchNow(String q) {
        if (suppressAutocomplete) return;
        if (q.length() < MIN_QUERY_LEN) {
            hideSuggestions();
            return;
        }
        // The network call runs on the executor; the result is posted back so the list is only
        // touched on the main thread.
        executor.execute(() -> {
            List<PlacesAutocompleteClient.Suggestion> list =
                    PlacesAutocompleteClient.autocomplete(api, q, biasLat, biasLng);
            handler.post(() -> showSuggestions(list));
        });
    }

    private void showSuggestions(List<PlacesAutocompleteClient.Suggestion> list) {
        // An empty or null result hides the list even during a pick or external fill.
        if (list == null || list.isEmpty()) {
            hideSuggestions();
            return;
        }
        // Results arriving after a tap or during an external fill are dropped.
        if (suppressAutocomplete || pickingInProgress) return;
        suggestionAdapter.setItems(list);
        float density = field.getResources().getDisplayMetrics().density;
        // Height is rows × 52 dp, capped at 240 dp; at density 2, three rows give 312 px and eight
        // rows give 832 px, capped to 480 px.
        int rowHeight = (int) (52 * density);
        int maxHeight = (int) (240 * density);
        ViewGroup.LayoutParams lp = suggestionsList.getLayoutParams();
        lp.height = Math.min(list.size() * rowHeight, maxHeight);
        suggestionsList.setLayoutParams(lp);
        suggestionsList.setVisibility(View.VISIBLE);
        if (suggestionsShownListener != null) {
            suggestionsShownListener.onSuggestionsShown(this);
        }
    }

    private void fetchDetails(String placeId, String fallbackLabel) {
        executor.execute(() -> {
            PlacesAutocompleteClient.PlaceDetails details =
                    PlacesAutocompleteClient.placeDetails(api, placeId, fallbackLabel);
            // Details are tried first, then a forward geocode of the label. Either way, the value
            // is written and finishSelection runs afterwards on the main thread.
            if (details != null) {
                handler.post(() -> applyResolvedPlace(details.address, details.lat, details.lng));
            } else {
                resolveByGeocode(fallbackLabel);
            }
            handler.post(this::finishSelection);
        });
    }

    private void resolveByGeocode(String query) {
        // Runs on the executor thread, called from fetchDetails.
        MotoraApiClient.ApiResult geo = api.appForwardGeocode(query);
        if (geo.ok) {
            // Missing coordinates default to 0, and a 0,0 result is treated as not found.
            double lat = geo.json.optDouble("lat", 0);
            double lng = geo.json.optDouble("lng", 0);
            String addr = geo.json.optString("address", "");
            // The address comes from "address", then "formatted_address", then the query itself.
            if (addr.isEmpty()) addr = geo.json.optString("formatted_address", query);
            if (lat != 0 || lng != 0) {
                final String resolved = addr;
                handler.post(() -> applyResolvedPlace(resolved, lat, lng));
                return;
            }
        }
        // On failure the label stays as the text with no coordinates, so hasCoords() reports
        // false.
        handler.post(() -> {
            value.text = query;
            value.lat = null;
            value.lng = null;
        });
    }

    private void applyResolvedPlace(String text, double lat, double lng) {
        // An empty resolved address keeps the label already in value.text.
        value.text = text != null && !text.isEmpty() ? text : value.text;
        value.lat = lat;
        value.lng = lng;
    }

    private void finishSelection() {
        // selecting can be cleared right after setText because the watcher runs inside that call.
        selecting = true;
        field.setText(value.text);
        if (value.text.length() > 0) {
            field.setSelection(value.text.length());
        }
        selecting = false;
        pickingInProgress = false;
        hideSuggestions();
        // Moves focus off the field after a pick so the list does not reopen on focus.
        releaseFieldFocus();
        if (listener != null) {
            listener.onPlaceSelected(value);
        }
    }

    /**
     * Hides the keyboard, clears focus, then briefly makes the list's parent (or the field when
     * the parent is not a View) focusable in touch mode so it takes focus, and resets that flag
     * afterwards.
     */
    private void releaseFieldFocus() {
        Context ctx = field.getContext();
        InputMethodManager imm = ctx != null
                ? (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)
                : null;
        if (imm != null) {
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
        field.clearFocus();
        View container = suggestionsList.getParent() instanceof View
                ? (View) suggestionsList.getParent() : field;
        container.setFocusableInTouchMode(true);
        container.requestFocus();
        container.setFocusableInTouchMode(false);
    }

    private void scheduleHide() {
        cancelHide();
        pendingHide = () -> {
            // A pick in progress keeps the list under its own control.
            if (selecting || pickingInProgress) return;
            // If the field got focus back within the 400 ms, the list stays.
            if (!field.hasFocus()) {
                hideSuggestions();
            }
        };
        handler.postDelayed(pendingHide, 400);
    }

    private void cancelHide() {
        if (pendingHide != null) {
            handler.removeCallbacks(pendingHide);
            pendingHide = null;
        }
    }

    public void destroy() {
        // Interrupts a running lookup and drops queued ones, and the debounced search not yet
        // started; after this the executor rejects new work.
        if (pendingFetch != null) {
            handler.removeCallbacks(pendingFetch);
        }
        executor.shutdownNow();
    }
}
