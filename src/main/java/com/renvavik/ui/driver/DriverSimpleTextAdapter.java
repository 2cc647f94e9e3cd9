/*
 * Renders a list of strings in a RecyclerView, one row per string, binding each row's TextView to
 * the string at the same position. It has no click handling, so screens that need taps attach
 * listeners to rows themselves.
 */
package com.renvavik.ui.driver;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.R;

import java.util.ArrayList;
import java.util.List;

/** One line of text per row, over item_simple_text (whose root is the TextView). */
public class DriverSimpleTextAdapter extends RecyclerView.Adapter<DriverSimpleTextAdapter.Holder> {

    private final List<String> lines;

    public DriverSimpleTextAdapter(List<String> lines) {
        // A null list becomes an empty one, so the count is 0 and nothing is bound. The list
        // passed in is kept as is, so row positions match the caller's indexes.
        this.lines = lines != null ? lines : new ArrayList<>();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView v = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_simple_text, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        h.text.setText(lines.get(position));
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(@NonNull TextView v) {
            super(v);
            text = v;
        }
    }
}
