/*
 * Shows a driver's freight ads in a fixed list of four rows, filling each row from the ad at the
 * same index or, past the end of the ad list, drawing an empty slot with an add button. setAds
 * replaces the whole list and redraws every row. Each bound row sends its taps to the current
 * Listener: onAdd gets the zero-based slot index, and onEdit or onDelete gets the ad's JSONObject.
 * Because rows are recycled, each of the two binding branches sets the visibility of every view it
 * uses.
 */
package com.renvavik.ui.driver;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Sempre lista exatamente 4 linhas: anúncios existentes ou espaços vazios com "Adicionar".
 */
public class FreteAdSlotAdapter extends RecyclerView.Adapter<FreteAdSlotAdapter.Holder> {

    /**
     * getItemCount returns this constant, so at most four ads are ever drawn and any ads past
     * index 3 are not shown.
     */
    private static final int MAX_SLOTS = 4;

    /**
     * Callbacks for row buttons; the listener is read at click time, so one set after binding
     * still receives taps.
     */
    interface Listener {
        void onAdd(int slotIndex);
        void onEdit(JSONObject ad);
        void onDelete(JSONObject ad);
    }

    private final List<JSONObject> ads = new ArrayList<>();
    private Listener listener;

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null list leaves every slot empty; a notifyDataSetChanged redraw follows any change
     * because slot contents depend on the list size.
     */
    void setAds(List<JSONObject> rows) {
        ads.clear();
        if (rows != null) {
            ads.addAll(rows);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frete_ad, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        // Rows at or beyond the list size get a null ad and take the empty-slot branch.
        JSONObject ad = position < ads.size() ? ads.get(position) : null;
        if (ad == null) {
            // The slot label is one-based, so position 0 displays as slot 1, while onAdd below
            // still receives 0.
            h.title.setText(h.itemView.getContext().getString(R.string.frete_ad_slot_empty, position + 1));
            h.badge.setVisibility(View.GONE);
            h.stats.setVisibility(View.GONE);
            h.body.setVisibility(View.GONE);
            h.photo.setVisibility(View.GONE);
            h.actionRow.setVisibility(View.GONE);
            h.addBtn.setVisibility(View.VISIBLE);
            h.addBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdd(position);
                }
            });
            return;
        }
        // Undo the empty-slot layout in case this holder last showed an empty slot.
        h.addBtn.setVisibility(View.GONE);
        h.actionRow.setVisibility(View.VISIBLE);
        String city = JsonUtil.str(ad, "city");
        String uf = JsonUtil.str(ad, "uf");
        String nb = JsonUtil.str(ad, "neighborhood");
        // Example: city "Campinas", uf "SP", neighborhood "Centro" gives "Campinas — SP · Centro";
        // with no neighborhood it stops after "SP".
        h.title.setText(city + " — " + uf + (nb.isEmpty() ? "" : " · " + nb));
        // A missing is_active counts as active; only a value of 1 shows the active badge.
        boolean active = ad.optInt("is_active", 1) == 1;
        h.badge.setVisibility(View.VISIBLE);
        h.badge.setText(active ? h.itemView.getContext().getString(R.string.frete_ad_active_badge)
                : h.itemView.getContext().getString(R.string.frete_ad_paused_badge));
        int views = ad.optInt("view_count", 0);
        h.stats.setVisibility(View.VISIBLE);
        h.stats.setText(h.itemView.getContext().getString(R.string.frete_ad_views, views));
        // Body lines are vehicle, address, title and description, each added only when non-empty;
        // the no-description text appears only when all four are empty.
        StringBuilder body = new StringBuilder();
        String vehicle = JsonUtil.str(ad, "vehicle_type");
        if (!vehicle.isEmpty()) {
            body.append(vehicle).append("\n");
        }
        String addr = joinAddr(ad);
        if (!addr.isEmpty()) {
            body.append(addr).append("\n");
        }
        String title = JsonUtil.str(ad, "title");
        if (!title.isEmpty()) {
            body.append(title).append("\n");
        }
        String desc = JsonUtil.str(ad, "description");
        if (!desc.isEmpty()) {
            body.append(desc);
        } else if (body.length() == 0) {
            body.append(h.itemView.getContext().getString(R.string.frete_ad_no_desc));
        }
        h.body.setVisibility(View.VISIBLE);
        // trim drops the trailing newline left when the description is empty but earlier lines
        // were added.
        h.body.setText(body.toString().trim());
        String photo = JsonUtil.str(ad, "vehicle_photo_path");
        if (photo.isEmpty()) {
            h.photo.setVisibility(View.GONE);
        } else {
            h.photo.setVisibility(View.VISIBLE);
            WebImageLoader.load(h.photo, photo);
        }
        h.editBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEdit(ad);
            }
        });
        h.deleteBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDelete(ad);
            }
        });
    }

    /**
     * Builds a comma-separated address, e.g. "Rua A", "10", "Centro", "Campinas", "SP" gives "Rua
     * A, 10, Centro, Campinas/SP"; uf is dropped when city is empty.
     */
    private static String joinAddr(JSONObject ad) {
        List<String> parts = new ArrayList<>();
        addPart(parts, JsonUtil.str(ad, "street"));
        addPart(parts, JsonUtil.str(ad, "house_number"));
        addPart(parts, JsonUtil.str(ad, "neighborhood"));
        String city = JsonUtil.str(ad, "city");
        String uf = JsonUtil.str(ad, "uf");
        if (!city.isEmpty()) {
            parts.add(city + (uf.isEmpty() ? "" : "/" + uf));
        }
        return String.join(", ", parts);
    }

    private static void addPart(List<String> parts, String v) {
        if (v != null && !v.isEmpty()) {
            parts.add(v);
        }
    }

    @Override
    public int getItemCount() {
        return MAX_SLOTS;
    }

    /**
     * Looks up each child view once per inflated row, so binding reuses them.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView badge;
        final TextView stats;
        final TextView body;
        final ImageView photo;
        final View actionRow;
        final MaterialButton editBtn;
        final MaterialButton deleteBtn;
        final MaterialButton addBtn;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.itemTitle);
            badge = itemView.findViewById(R.id.itemBadge);
            stats = itemView.findViewById(R.id.itemStats);
            body = itemView.findViewById(R.id.itemBody);
            photo = itemView.findViewById(R.id.itemPhoto);
            actionRow = itemView.findViewById(R.id.actionRow);
            editBtn = itemView.findViewById(R.id.btnEdit);
            deleteBtn = itemView.findViewById(R.id.btnDelete);
            addBtn = itemView.findViewById(R.id.btnAdd);
        }
    }
}
