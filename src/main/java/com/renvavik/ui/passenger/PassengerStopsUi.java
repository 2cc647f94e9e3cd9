/*
 * Manages up to two intermediate stop rows inside the destination sheet, each an inflated row view
 * wrapping a PlaceAutocompleteField. Rows are added from the sheet's add button or from a row's
 * inline add button, and removed by position. After every add or remove, rebindLabelsAndActions
 * renumbers the labels and rebinds the click and focus handlers, and syncAddButtons decides which
 * add buttons show. Adding needs both setStopsEnabled(true) and setPreviewReady(true), and any
 * stop change reaches the Listener through notifyChanged. filledStops and stopsJsonPayload read
 * the chosen places, while geocodeMissingStops looks up coordinates on an executor and applies
 * them on the handler's thread.
 */
package com.renvavik.ui.passenger;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/** Passageiro: paragens intermédias no mesmo formulário (máx. 2). */
public class PassengerStopsUi {
    /**
     * Cap shared by canAddStop, addStop and syncAddButtons; once two rows exist, no inline add
     * button shows.
     */
    public static final int MAX_STOPS = 2;

    public interface Listener {
        void onStopsChanged();
    }

    public interface FocusListener {
        void onStopFocused(int index);
    }

    public interface SuggestionVisibilityListener {
        void onStopSuggestionsShown(PlaceAutocompleteField field);
    }

    /**
     * Pairs an inflated row view with its autocomplete field; field is checked for null everywhere
     * it is read.
     */
    private static final class StopRow {
        View root;
        PlaceAutocompleteField field;
    }

    /**
     * Container for the row views; when the sheet has none, addStop does nothing and clear only
     * empties the list.
     */
    private final LinearLayout wrap;
    /**
     * Sheet-level add button, shown only while no rows exist; later stops are added through each
     * row's inline button.
     */
    private final AppCompatButton destAddButton;
    private final MotoraApiClient api;
    /**
     * Also read on the executor by geocodeMissingStops; a copy-on-write list lets rows be added or
     * removed meanwhile.
     */
    private final List<StopRow> rows = new CopyOnWriteArrayList<>();
    private Listener listener;
    private FocusListener focusListener;
    private SuggestionVisibilityListener suggestionVisibilityListener;
    /**
     * stopsEnabled and previewReady must both be true for any add; turning stops off also clears
     * the existing rows.
     */
    private boolean stopsEnabled = true;
    /**
     * Set by setPreviewReady; until it is true, no row can be added and every add button is
     * hidden.
     */
    private boolean previewReady;

    /**
     * The click is wired only when the button exists, so a sheet without it can still use the rest
     * of this class.
     */
    public PassengerStopsUi(View destSheet, MotoraApiClient api) {
        this.wrap = destSheet.findViewById(R.id.passengerStopsWrap);
        this.destAddButton = destSheet.findViewById(R.id.btnAddRideStop);
        this.api = api;
        if (destAddButton != null) {
            destAddButton.setOnClickListener(v -> addStop());
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setFocusListener(FocusListener focusListener) {
        this.focusListener = focusListener;
    }

    public void setSuggestionVisibilityListener(SuggestionVisibilityListener listener) {
        this.suggestionVisibilityListener = listener;
    }

    /** Índice 0..n-1 do campo de paragem com foco, ou -1 se não for paragem. */
    public int getFocusedStopIndex() {
        // The input is looked up under each row's root on every call, so the index follows the
        // current row order after removals.
        for (int i = 0; i < rows.size(); i++) {
            EditText input = rows.get(i).root.findViewById(R.id.stopInput);
            if (input != null && input.hasFocus()) {
                return i;
            }
        }
        return -1;
    }

    public EditText getFocusedStopInput() {
        for (StopRow row : rows) {
            EditText input = row.root.findViewById(R.id.stopInput);
            if (input != null && input.hasFocus()) {
                return input;
            }
        }
        return null;
    }

    /**
     * An out-of-range index or a row without a field is ignored, so a stale index after a removal
     * is dropped instead of throwing.
     */
    public void applyPlace(int index, String text, Double lat, Double lng) {
        if (index < 0 || index >= rows.size()) {
            return;
        }
        StopRow row = rows.get(index);
        if (row.field == null) {
            return;
        }
        row.field.setPlaceFromExternal(text, lat, lng);
        notifyChanged();
    }

    /**
     * Disabling clears all rows before the buttons are synced, so no stops remain while stops are
     * off.
     */
    public void setStopsEnabled(boolean enabled) {
        this.stopsEnabled = enabled;
        if (!enabled) {
            clear();
        }
        syncAddButtons();
    }

    public void setPreviewReady(boolean ready) {
        this.previewReady = ready;
        syncAddButtons();
    }

    /**
     * Each field is destroyed while the list is still filled; then the rows and views are dropped
     * and the container hidden.
     */
    public void clear() {
        for (StopRow row : rows) {
            if (row.field != null) {
                row.field.destroy();
            }
        }
        rows.clear();
        if (wrap != null) {
            wrap.removeAllViews();
            wrap.setVisibility(View.GONE);
        }
        syncAddButtons();
    }

    /**
     * An empty row blocks a further add: with one stop whose text is blank, this returns false
     * even though the count is below MAX_STOPS.
     */
    public boolean canAddStop() {
        if (!stopsEnabled || !previewReady) {
            return false;
        }
        if (rows.size() >= MAX_STOPS) {
            return false;
        }
        return !hasEmptyStopRows();
    }

    /** true se houver paragem sem texto escolhido. */
    public boolean hasEmptyStopRows() {
        for (StopRow row : rows) {
            PlaceValue v = row.field != null ? row.field.getValue() : null;
            // A row whose field is null counts as empty, and so does text made only of spaces.
            if (v == null || v.text == null || v.text.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps row order and skips blank rows, so a blank first stop and a filled second stop give a
     * one-item list.
     */
    public List<PlaceValue> filledStops() {
        List<PlaceValue> out = new ArrayList<>();
        for (StopRow row : rows) {
            PlaceValue v = row.field != null ? row.field.getValue() : null;
            if (v != null && v.text != null && !v.text.trim().isEmpty()) {
                out.add(v);
            }
        }
        return out;
    }

    /**
     * Builds a JSON array of objects holding the trimmed text, with lat and lng added only when
     * present; an item whose put throws is left out. E.g. one stop "Main St" without coordinates
     * gives [{"text":"Main St"}].
     */
    public String stopsJsonPayload() {
        List<PlaceValue> stops = filledStops();
        JSONArray arr = new JSONArray();
        for (PlaceValue v : stops) {
            JSONObject o = new JSONObject();
            try {
                o.put("text", v.text.trim());
                if (v.lat != null) {
                    o.put("lat", v.lat);
                }
                if (v.lng != null) {
                    o.put("lng", v.lng);
                }
                arr.put(o);
            } catch (Exception ignored) {
            }
        }
        return arr.toString();
    }

    public void hideAllSuggestions() {
        hideAllSuggestionsExcept(null);
    }

    /** Fecha sugestões de todas as paragens, exceto {@code except}. */
    public void hideAllSuggestionsExcept(PlaceAutocompleteField except) {
        for (StopRow row : rows) {
            // Fields are compared by identity, so passing the field that just showed its
            // suggestions keeps only that list open.
            if (row.field != null && row.field != except) {
                row.field.hideSuggestions();
            }
        }
    }

    /**
     * Applies only to rows that exist now; addStop does not set a bias on rows created later.
     */
    public void setLocationBias(Double lat, Double lng) {
        for (StopRow row : rows) {
            if (row.field != null) {
                row.field.setLocationBias(lat, lng);
            }
        }
    }

    public void addStop() {
        // Returns quietly when stops are off, the preview isn't ready, the container is missing or
        // the cap is reached.
        if (!stopsEnabled || !previewReady || wrap == null) {
            return;
        }
        if (rows.size() >= MAX_STOPS) {
            return;
        }
        // The first row skips the empty-row check in canAddStop; each later row needs every
        // existing stop filled.
        if (!rows.isEmpty() && !canAddStop()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(wrap.getContext());
        View rowView = inflater.inflate(R.layout.item_passenger_stop_row, wrap, false);
        // Position of the new row, captured by the lambdas below; rebindLabelsAndActions later
        // replaces the remove handler with one bound to the row's current position.
        int index = rows.size();

        TextView label = rowView.findViewById(R.id.stopLabel);
        EditText input = rowView.findViewById(R.id.stopInput);
        RecyclerView suggestions = rowView.findViewById(R.id.stopSuggestions);
        AppCompatButton inlineAdd = rowView.findViewById(R.id.btnStopAddInline);
        AppCompatButton remove = rowView.findViewById(R.id.btnStopRemove);

        // Labels are 1-based: the row at index 0 shows number 1.
        label.setText(wrap.getContext().getString(R.string.ride_stop_numbered_label, index + 1));
        input.setHint(wrap.getContext().getString(R.string.ride_stop_numbered_hint, index + 1));

        StopRow row = new StopRow();
        row.root = rowView;
        row.field = new PlaceAutocompleteField(input, suggestions, api);
        // Picking a place re-syncs the buttons and tells the listener, which can enable the inline
        // add button.
        row.field.setListener(place -> notifyChanged());
        row.field.setOnSuggestionsShownListener(field -> {
            if (suggestionVisibilityListener != null) {
                suggestionVisibilityListener.onStopSuggestionsShown(field);
            }
        });

        // The row joins rows before its view is attached, so the count used by the later steps
        // already includes it.
        rows.add(row);
        wrap.addView(rowView);
        wrap.setVisibility(View.VISIBLE);

        row.field.setExternalFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && focusListener != null) {
                focusListener.onStopFocused(index);
            }
        });

        // Provisional handlers; rebindLabelsAndActions below sets them again for every row.
        remove.setOnClickListener(v -> removeStop(index));
        inlineAdd.setOnClickListener(v -> addStop());

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text written by an external selection is skipped here; applyPlace reports that
                // change itself.
                if (row.field != null && row.field.isExternalSelectionActive()) {
                    return;
                }
                notifyChanged();
                if (focusListener != null && input.hasFocus()) {
                    // Uses indexOf instead of the captured index, so the position it reports stays
                    // correct after an earlier row is removed.
                    focusListener.onStopFocused(rows.indexOf(row));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Renumbers and rebinds all rows and syncs the buttons before focus moves to the new
        // input.
        rebindLabelsAndActions();
        // Closes any suggestion list still open on other rows.
        hideAllSuggestions();
        // Ao adicionar uma paragem, o foco segue automaticamente para ela.
        input.requestFocus();
        if (focusListener != null) {
            focusListener.onStopFocused(index);
        }
        notifyChanged();
    }

    /**
     * Removes by current position, destroys the field, then renumbers the rest; e.g. removing stop
     * 1 of 2 turns the old stop 2 into stop 1 at index 0.
     */
    private void removeStop(int index) {
        if (index < 0 || index >= rows.size()) {
            return;
        }
        StopRow row = rows.remove(index);
        if (row.field != null) {
            row.field.destroy();
        }
        if (wrap != null) {
            wrap.removeView(row.root);
        }
        rebindLabelsAndActions();
        if (rows.isEmpty() && wrap != null) {
            wrap.setVisibility(View.GONE);
        }
        syncAddButtons();
        notifyChanged();
    }

    /**
     * Must run after every add or remove because the click and focus handlers capture positions;
     * it also replaces each input's focus listener with one that reports the new index.
     */
    private void rebindLabelsAndActions() {
        for (int i = 0; i < rows.size(); i++) {
            StopRow row = rows.get(i);
            TextView label = row.root.findViewById(R.id.stopLabel);
            EditText input = row.root.findViewById(R.id.stopInput);
            AppCompatButton remove = row.root.findViewById(R.id.btnStopRemove);
            label.setText(wrap.getContext().getString(R.string.ride_stop_numbered_label, i + 1));
            input.setHint(wrap.getContext().getString(R.string.ride_stop_numbered_hint, i + 1));
            final int idx = i;
            remove.setOnClickListener(v -> removeStop(idx));
            AppCompatButton inlineAdd = row.root.findViewById(R.id.btnStopAddInline);
            if (inlineAdd != null) {
                inlineAdd.setOnClickListener(v -> addStop());
            }
            if (input != null) {
                input.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus && focusListener != null) {
                        focusListener.onStopFocused(idx);
                    }
                });
            }
        }
        syncAddButtons();
    }

    private void syncAddButtons() {
        // The sheet button shows only while there are no rows, and because of the rows.isEmpty()
        // term it is enabled whenever there are none.
        boolean showDestAdd = stopsEnabled && previewReady && rows.isEmpty();
        if (destAddButton != null) {
            destAddButton.setVisibility(showDestAdd ? View.VISIBLE : View.GONE);
            destAddButton.setEnabled(canAddStop() || rows.isEmpty());
        }
        for (int i = 0; i < rows.size(); i++) {
            StopRow row = rows.get(i);
            AppCompatButton inlineAdd = row.root.findViewById(R.id.btnStopAddInline);
            if (inlineAdd != null) {
                // Only the last row's inline button can show, and only below MAX_STOPS; it stays
                // disabled while any stop is blank.
                boolean isLast = (i == rows.size() - 1);
                inlineAdd.setVisibility(isLast && stopsEnabled && previewReady && rows.size() < MAX_STOPS
                        ? View.VISIBLE
                        : View.GONE);
                inlineAdd.setEnabled(canAddStop());
            }
        }
    }

    /**
     * Buttons are re-synced before the listener runs, so the listener sees the current button
     * state.
     */
    private void notifyChanged() {
        syncAddButtons();
        if (listener != null) {
            listener.onStopsChanged();
        }
    }

    public int getStopCount() {
        return rows.size();
    }

    /**
     * Same as clear: every field is destroyed and the container hidden.
     */
    public void destroy() {
        clear();
    }

    /** Geocoding servidor para paragens com texto mas sem coordenadas. */
    public void geocodeMissingStops(
            MotoraApiClient api,
            ExecutorService executor,
            Handler handler,
            Runnable onDone
    ) {
        // With no rows, onDone still runs on the executor, so callers have a single completion
        // path.
        if (rows.isEmpty()) {
            if (onDone != null) {
                executor.execute(onDone);
            }
            return;
        }
        // The network calls run on the executor; the loop reads rows as a snapshot while the UI
        // may change it.
        executor.execute(() -> {
            List<Runnable> updates = new ArrayList<>();
            for (StopRow row : rows) {
                PlaceValue v = row.field != null ? row.field.getValue() : null;
                // Skips rows that already have coordinates or fewer than 5 trimmed characters;
                // e.g. "Rua" is not geocoded.
                if (v == null || v.hasCoords() || v.text == null || v.text.trim().length() < 5) {
                    continue;
                }
                MotoraApiClient.ApiResult geo = api.appForwardGeocode(v.text.trim());
                if (!geo.ok) {
                    continue;
                }
                // Missing lat or lng default to 0, and a pair where both are 0 is treated as no
                // result.
                double lat = geo.json.optDouble("lat", 0);
                double lng = geo.json.optDouble("lng", 0);
                if (lat == 0 && lng == 0) {
                    continue;
                }
                // Prefers address, then formatted_address, and falls back to the typed text.
                String addr = geo.json.optString("address", geo.json.optString("formatted_address", v.text.trim()));
                // The field is captured now, so the update writes to this row's field even if rows
                // changes before it runs.
                final PlaceAutocompleteField targetField = row.field;
                // The field write is deferred to the handler's thread instead of being made on the
                // executor.
                updates.add(() -> {
                    if (targetField != null) {
                        targetField.setPlace(addr, lat, lng);
                    }
                });
            }
            // onDone goes back to the executor after all updates have run, so it sees fields
            // holding the new coordinates. Once the screen has shut the executor, it is dropped.
            handler.post(() -> {
                for (Runnable r : updates) {
                    r.run();
                }
                if (onDone != null && !executor.isShutdown()) {
                    executor.execute(onDone);
                }
            });
        });
    }
}
