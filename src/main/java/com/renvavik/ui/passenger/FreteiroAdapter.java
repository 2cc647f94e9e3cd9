/*
 * Shows a list of freight providers, each with a name, a vehicle type or "Frete" when none is
 * given, an optional address, an optional photo and a WhatsApp button. setItems replaces the list,
 * with null meaning empty. The button opens a chat with the row's number and is disabled when that
 * number is empty.
 */
package com.renvavik.ui.passenger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.renvavik.R;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.WebImageLoader;
import com.renvavik.util.WhatsappUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FreteiroAdapter extends RecyclerView.Adapter<FreteiroAdapter.Holder> {

    private final List<JSONObject> items = new ArrayList<>();

    /**
     * A null list clears the rows instead of throwing.
     */
    void setItems(List<JSONObject> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_freteiro, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        JSONObject o = items.get(position);
        h.name.setText(JsonUtil.str(o, "name"));
        String vehicle = JsonUtil.str(o, "vehicle_type");
        h.vehicle.setText(vehicle.isEmpty() ? "Frete" : vehicle);
        String address = JsonUtil.str(o, "address");
        // The address view is hidden when empty so it leaves no blank gap in the row.
        h.address.setVisibility(address.isEmpty() ? View.GONE : View.VISIBLE);
        h.address.setText(address);
        String photo = JsonUtil.str(o, "photo_path");
        if (photo.isEmpty()) {
            h.photo.setVisibility(View.GONE);
            // Clearing the drawable keeps a recycled row from holding the previous provider's
            // picture.
            h.photo.setImageDrawable(null);
        } else {
            h.photo.setVisibility(View.VISIBLE);
            WebImageLoader.load(h.photo, photo);
        }
        String wa = JsonUtil.str(o, "whatsapp");
        // The listener captures this row's number; a disabled button gets no clicks, so open is
        // not reached with an empty number.
        h.whatsapp.setOnClickListener(v -> WhatsappUtil.open(v.getContext(), wa));
        h.whatsapp.setEnabled(!wa.isEmpty());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up each child view once per inflated row for reuse on every bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView vehicle;
        final TextView address;
        final MaterialButton whatsapp;

        Holder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.itemPhoto);
            name = itemView.findViewById(R.id.itemName);
            vehicle = itemView.findViewById(R.id.itemVehicle);
            address = itemView.findViewById(R.id.itemAddress);
            whatsapp = itemView.findViewById(R.id.btnWhatsapp);
        }
    }
}
