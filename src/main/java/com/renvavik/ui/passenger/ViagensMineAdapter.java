/*
 * Shows the passenger's own ride requests, one card per JSON row, with the route, status, driver
 * name and seat count. Each card has two buttons. The agree button appears only for rows that the
 * driver has accepted and the passenger has not yet agreed to, and it hands the row to
 * Listener.onAgree. The chat button opens PassengerViagensChatActivity for the row's request id.
 * The caller's list is held by reference and read on every bind, so the caller must notify the
 * adapter after changing it.
 */
package com.renvavik.ui.passenger;

import android.content.Intent;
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

public class ViagensMineAdapter extends RecyclerView.Adapter<ViagensMineAdapter.ItemHolder> {
    interface Listener {
        void onAgree(JSONObject item);
    }

    private final List<JSONObject> items;
    private final Listener listener;

    /**
     * Stores the list itself, not a copy, so changes the caller makes to it show up on the next
     * bind.
     */
    ViagensMineAdapter(List<JSONObject> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_viagens_mine, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        JSONObject row = items.get(position);
        holder.title.setText(JsonUtil.str(row, "origin_text") + " → " + JsonUtil.str(row, "destination_text"));
        // A missing seats value reads as 1 here, not 0.
        holder.subtitle.setText("Status: " + JsonUtil.str(row, "status")
                + "\nMotorista: " + JsonUtil.str(row, "driver_name")
                + " · Assentos: " + row.optInt("seats", 1));

        // A missing passenger_agreed reads as 1, which hides the button. The status check ignores
        // case. For example, agreed 0 with status "ACCEPTED" shows the button, while agreed 0 with
        // status "pending" hides it.
        boolean needAgree = row.optInt("passenger_agreed", 1) == 0
                && "accepted".equalsIgnoreCase(JsonUtil.str(row, "status"));
        // Visibility is set both ways on every bind because holders are recycled: a holder that
        // showed the button for one row must hide it for the next.
        holder.agreeBtn.setVisibility(needAgree ? View.VISIBLE : View.GONE);
        // The click handler is replaced on every bind, even when the button is hidden, so it
        // always captures the row currently shown.
        holder.agreeBtn.setOnClickListener(v -> listener.onAgree(row));
        holder.chatBtn.setOnClickListener(v -> {
            // A missing or non-numeric request_id reads as 0. Only positive ids open the chat, so
            // a tap on such a row does nothing.
            int reqId = row.optInt("request_id", 0);
            if (reqId > 0) {
                Intent i = new Intent(v.getContext(), PassengerViagensChatActivity.class);
                i.putExtra(PassengerViagensChatActivity.EXTRA_REQUEST_ID, reqId);
                v.getContext().startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four child views once per inflated card, so binding does no view searches.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        MaterialButton agreeBtn;
        MaterialButton chatBtn;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.itemTitle);
            subtitle = itemView.findViewById(R.id.itemSubtitle);
            agreeBtn = itemView.findViewById(R.id.agreeBtn);
            chatBtn = itemView.findViewById(R.id.chatBtn);
        }
    }
}
