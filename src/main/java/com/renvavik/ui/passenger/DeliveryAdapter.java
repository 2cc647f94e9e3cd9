/*
 * Lists the passenger's deliveries, showing for each its status, pickup and destination, current
 * receiver, receiver edit count out of 3 and the receiver change history. A row shows receiver
 * inputs only while the ride status is in EDITABLE and fewer than three edits have been made. Save
 * passes the ride id and the trimmed inputs to the Listener. The adapter never changes its own
 * items: new data arrives only through setItems.
 */
package com.renvavik.ui.passenger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryAdapter extends RecyclerView.Adapter<DeliveryAdapter.Holder> {

    public interface Listener {
        /**
         * Called with the trimmed name, never empty, and the trimmed WhatsApp, which may be empty.
         */
        void onSave(int rideId, String name, String whatsapp);
    }

    /**
     * Ride statuses during which the receiver may still be changed; any status outside this set
     * hides the editor.
     */
    private static final Set<String> EDITABLE = new HashSet<>();
    static {
        EDITABLE.add("PROCURANDO_MOTORISTA");
        EDITABLE.add("MOTORISTA_A_CAMINHO");
        EDITABLE.add("MOTORISTA_CHEGOU");
        EDITABLE.add("PASSAGEIRO_EMBARCOU");
        EDITABLE.add("EM_ANDAMENTO");
    }

    private final List<JSONObject> items = new ArrayList<>();
    private final Listener listener;

    /**
     * The listener is called without a null check, so it must be non-null.
     */
    DeliveryAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * The list must be non-null, since addAll would throw on null.
     */
    void setItems(List<JSONObject> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_delivery, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        JSONObject it = items.get(position);
        // A missing id shows as 0 and is passed as 0 to onSave.
        int rideId = it.optInt("id", 0);
        String status = JsonUtil.str(it, "status");
        h.title.setText("Entrega #" + rideId + " · " + JsonUtil.rideStatusPt(status));
        h.subtitle.setText("Coleta: " + JsonUtil.str(it, "origin_text") + "\nDestino: "
                + JsonUtil.str(it, "destination_text") + "\nRecebedor: "
                + JsonUtil.str(it, "receiver_name") + " · " + JsonUtil.str(it, "receiver_whatsapp")
                + "\nAlterações: " + it.optInt("receiver_edit_count", 0) + "/3");

        // Example: 2 edits with status EM_ANDAMENTO shows the editor; 3 edits, or an unlisted
        // status, hides it.
        boolean canEdit = it.optInt("receiver_edit_count", 0) < 3 && EDITABLE.contains(status);
        h.editBlock.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        if (canEdit) {
            // Prefills the inputs on every bind so a recycled row does not keep another delivery's
            // text.
            h.nameInput.setText(JsonUtil.str(it, "receiver_name"));
            h.waInput.setText(JsonUtil.str(it, "receiver_whatsapp"));
            h.saveBtn.setOnClickListener(v -> {
                // Inputs are read at click time, so edits typed after binding are what gets saved.
                String name = h.nameInput.getText() != null ? h.nameInput.getText().toString().trim() : "";
                String wa = h.waInput.getText() != null ? h.waInput.getText().toString().trim() : "";
                // An empty name makes the tap do nothing, with no message to the user.
                if (name.isEmpty()) return;
                listener.onSave(rideId, name, wa);
            });
        }

        JSONArray hist = it.optJSONArray("receivers_history");
        // Each entry renders as "#index · name · whatsapp"; null rows are skipped and trim drops
        // the last newline.
        StringBuilder sb = new StringBuilder("Histórico:\n");
        if (hist != null && hist.length() > 0) {
            for (int i = 0; i < hist.length(); i++) {
                JSONObject row = hist.optJSONObject(i);
                if (row == null) continue;
                sb.append("#").append(row.optInt("change_index", 0)).append(" · ")
                        .append(JsonUtil.str(row, "receiver_name")).append(" · ")
                        .append(JsonUtil.str(row, "receiver_whatsapp")).append("\n");
            }
        } else {
            sb.append("Sem histórico.");
        }
        h.historyView.setText(sb.toString().trim());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        TextView historyView;
        View editBlock;
        TextInputEditText nameInput;
        TextInputEditText waInput;
        MaterialButton saveBtn;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.itemTitle);
            subtitle = itemView.findViewById(R.id.itemSubtitle);
            historyView = itemView.findViewById(R.id.historyView);
            editBlock = itemView.findViewById(R.id.editBlock);
            nameInput = itemView.findViewById(R.id.receiverName);
            waInput = itemView.findViewById(R.id.receiverWhatsapp);
            saveBtn = itemView.findViewById(R.id.saveReceiverBtn);
        }
    }
}
