/*
 * Shows a list of place suggestions, one row each with a primary line and an optional secondary
 * line. setItems replaces the whole list and refreshes every row; tapping a row hands that row's
 * suggestion to the OnPickListener.
 */
package com.renvavik.ui.passenger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dropdown de sugestões estilo Google Maps / apps de transporte.
 */
public class PlaceSuggestionAdapter extends RecyclerView.Adapter<PlaceSuggestionAdapter.Holder> {

    public interface OnPickListener {
        void onPick(PlacesAutocompleteClient.Suggestion item);
    }

    private final List<PlacesAutocompleteClient.Suggestion> items = new ArrayList<>();
    private OnPickListener listener;

    void setListener(OnPickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given entries into its own list; null simply clears it.
     */
    void setItems(List<PlacesAutocompleteClient.Suggestion> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_place_suggestion, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        PlacesAutocompleteClient.Suggestion s = items.get(position);
        h.primary.setText(s.primary);
        // Visibility is set in both branches because a recycled row may still hold GONE or VISIBLE
        // from its previous item.
        if (s.secondary != null && !s.secondary.isEmpty()) {
            h.secondary.setText(s.secondary);
            h.secondary.setVisibility(View.VISIBLE);
        } else {
            h.secondary.setVisibility(View.GONE);
        }
        // Rebound on every bind, so the click always reports the suggestion currently shown in
        // this row.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPick(s);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's two text views once, when the row is created.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView primary;
        final TextView secondary;

        Holder(View itemView) {
            super(itemView);
            primary = itemView.findViewById(R.id.suggestionPrimary);
            secondary = itemView.findViewById(R.id.suggestionSecondary);
        }
    }
}
