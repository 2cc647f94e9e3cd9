/*
 * Lists ride recordings, each a JSONObject, one row per item. A row shows the ride id, the
 * duration as m:ss and the download deadline, plus a download button. The button opens the URL
 * built by the app's API client in whichever app handles ACTION_VIEW.
 */
package com.renvavik.ui.passenger;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.Holder> {
    private final List<JSONObject> items = new ArrayList<>();

    /**
     * Replaces all entries and refreshes every row.
     */
    void setItems(List<JSONObject> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recording, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        JSONObject rec = items.get(position);
        int rideId = rec.optInt("ride_id", 0);
        int dur = rec.optInt("duration_sec", 0);
        // Seconds split into minutes and remainder, e.g. 125 gives "2:05".
        int m = dur / 60;
        int s = dur % 60;
        h.title.setText("OS #" + rideId);
        h.subtitle.setText(String.format("%d:%02d · Baixar até %s", m, s, JsonUtil.str(rec, "expires_at")));
        // Without a can_download key, the button shows only when the record has a positive id.
        boolean canDownload = rec.optBoolean("can_download", rec.optInt("id", 0) > 0);
        h.downloadBtn.setVisibility(canDownload ? View.VISIBLE : View.GONE);
        h.downloadBtn.setOnClickListener(v -> {
            int id = rec.optInt("id", 0);
            // With no usable id there is nothing to download.
            if (id <= 0) return;
            // The URL comes from the shared API client held by MotoraApp, reached through the
            // application context.
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(((MotoraApp) v.getContext().getApplicationContext())
                            .getApiClient().recordingDownloadUrl(id)));
            v.getContext().startActivity(i);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once, when the row is created.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        MaterialButton downloadBtn;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.itemTitle);
            subtitle = itemView.findViewById(R.id.itemSubtitle);
            downloadBtn = itemView.findViewById(R.id.downloadBtn);
        }
    }
}
