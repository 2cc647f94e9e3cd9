/*
 * Shows a list of devices as cards in a RecyclerView, each card having a title built from the
 * device's label and online state, a line about its last GPS fix, and map and navigate buttons.
 * Callers hand over immutable DeviceRow snapshots through setItems, which replaces the whole list.
 * They register one Listener, which receives map, navigate and select events for the tapped row.
 * The adapter keeps no selection of its own: a row's selected flag only sets its card colour and
 * alpha, so changing the selection means building new rows and calling setItems again.
 */
package com.renvavik.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.renvavik.R;
import com.renvavik.util.DeviceTrackHelper;

import java.util.ArrayList;
import java.util.List;

public class EncontreMeDeviceAdapter extends RecyclerView.Adapter<EncontreMeDeviceAdapter.Holder> {

    /**
     * Each callback receives the row that was bound when the tap happened; onMap and onNavigate
     * come only from the enabled buttons, which need a location.
     */
    public interface Listener {
        void onMap(DeviceRow row);
        void onNavigate(DeviceRow row);
        void onSelect(DeviceRow row);
    }

    public static class DeviceRow {
        public final String deviceKey;
        public final String label;
        public final String shortId;
        public final double lat;
        public final double lng;
        public final String lastSeenAt;
        public final boolean online;
        public final boolean isCurrent;
        public final boolean selected;

        public DeviceRow(String deviceKey, String label, String shortId, double lat, double lng,
                         String lastSeenAt, boolean online, boolean isCurrent, boolean selected) {
            this.deviceKey = deviceKey;
            this.label = label;
            this.shortId = shortId;
            this.lat = lat;
            this.lng = lng;
            this.lastSeenAt = lastSeenAt;
            this.online = online;
            this.isCurrent = isCurrent;
            this.selected = selected;
        }

        /**
         * Rejects NaN coordinates and treats a point within 0.000001 of zero on both axes as
         * having no fix, e.g. (0.0000005, 0) gives false while (-23.5, 0) gives true.
         */
        public boolean hasLocation() {
            return !Double.isNaN(lat) && !Double.isNaN(lng)
                    && (Math.abs(lat) > 0.000001 || Math.abs(lng) > 0.000001);
        }
    }

    private final List<DeviceRow> items = new ArrayList<>();
    /**
     * Optional; while it is null every tap on a card or button is ignored.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Copies the row references into the adapter's own list, so later edits to the caller's list
     * don't show until setItems is called again; null empties the list, and every row is redrawn.
     */
    public void setItems(List<DeviceRow> rows) {
        items.clear();
        if (rows != null) {
            items.addAll(rows);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_encontre_me_device, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        DeviceRow row = items.get(position);
        // Example: label "Phone", not current and offline gives "Phone · offline"; for the current
        // device the string resource is inserted right after the label.
        String title = row.label;
        if (row.isCurrent) {
            title += holder.itemView.getContext().getString(R.string.encontre_me_this_tag);
        }
        if (row.online) {
            title += " · online";
        } else {
            title += " · offline";
        }
        holder.title.setText(title);

        String meta;
        // The choice rests on hasLocation, not on lastSeenAt: the last-seen time is shown only
        // with a usable fix, and both forms end with the short reference.
        if (row.hasLocation()) {
            meta = "Última: " + DeviceTrackHelper.formatWhen(row.lastSeenAt)
                    + " · ref. " + row.shortId;
        } else {
            meta = "Sem GPS recente · ref. " + row.shortId;
        }
        holder.meta.setText(meta);

        int bg = row.selected
                ? R.color.motora_card
                : R.color.motora_surface;
        // The background is reset from the resource on each bind, and mutate keeps the colour
        // change on this view's drawable rather than on state shared with other cards loaded from
        // the same resource; the cast needs bg_card to inflate to a GradientDrawable.
        holder.itemView.setBackgroundResource(R.drawable.bg_card);
        // Only the card's fill takes the selection colour; its outline and corners stay.
        ((GradientDrawable) holder.itemView.getBackground().mutate())
                .setColor(holder.itemView.getContext().getColor(bg));
        holder.itemView.setAlpha(row.selected ? 1f : 0.95f);

        // Without a fix both buttons are disabled, and disabled views deliver no clicks, so the
        // listener never gets map or navigate for a row lacking a location.
        holder.btnMap.setEnabled(row.hasLocation());
        holder.btnNavigate.setEnabled(row.hasLocation());

        // Listeners are set again on every bind so a recycled view reports the row it shows now,
        // not the row it was first bound to.
        holder.btnMap.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMap(row);
            }
        });
        holder.btnNavigate.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNavigate(row);
            }
        });
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSelect(row);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four child views once per inflated item; the item layout must contain all four
     * ids.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView meta;
        final MaterialButton btnMap;
        final MaterialButton btnNavigate;

        Holder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.deviceTitle);
            meta = itemView.findViewById(R.id.deviceMeta);
            btnMap = itemView.findViewById(R.id.btnMap);
            btnNavigate = itemView.findViewById(R.id.btnNavigate);
        }
    }
}
