/*
 * Lists available trips as cards showing route, departure time, driver, free seats and the price
 * per seat. Each card's request button passes that trip's JSON row to Listener.onRequest. What a
 * request does is left to the caller. The adapter reads the caller's list by reference on every
 * bind, so changes need a notify call to appear.
 */
package com.renvavik.ui.passenger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.renvavik.R;
import com.renvavik.util.JsonUtil;

import java.util.List;

import org.json.JSONObject;

public class ViagensTripAdapter extends RecyclerView.Adapter<ViagensTripAdapter.ItemHolder> {
    public interface Listener {
        void onRequest(JSONObject item);
    }

    private final List<JSONObject> items;
    private final Listener listener;

    /**
     * Keeps the caller's list object, so later edits to it are seen without re-creating the
     * adapter.
     */
    ViagensTripAdapter(List<JSONObject> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_viagens_trip, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        JSONObject trip = items.get(position);
        holder.title.setText(JsonUtil.str(trip, "origin_text") + " → " + JsonUtil.str(trip, "destination_text"));
        // A missing seats_available reads as 0 and a missing price_per_seat as 0. The price is
        // formatted through JsonUtil.money before the per-seat suffix is added.
        holder.subtitle.setText("Saída: " + JsonUtil.str(trip, "depart_at")
                + "\nMotorista: " + JsonUtil.str(trip, "driver_name")
                + "\nAssentos: " + trip.optInt("seats_available", 0)
                + " · " + JsonUtil.money(trip.optDouble("price_per_seat", 0)) + "/assento");
        // Replaced on each bind so a recycled holder sends the trip it currently shows, not one it
        // showed earlier.
        holder.requestBtn.setOnClickListener(v -> listener.onRequest(trip));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The request button is found under the id actionBtn, not a request-specific id.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        MaterialButton requestBtn;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.itemTitle);
            subtitle = itemView.findViewById(R.id.itemSubtitle);
            requestBtn = itemView.findViewById(R.id.actionBtn);
        }
    }
}
