/*
 * A circular button that shows online or offline status. A click does not change the state itself:
 * it asks the listener for the opposite of the current state, and the caller then applies the
 * result through setOnline. setOnline stores the flag and updates the circle's background and the
 * accessibility description. The view starts in the offline look.
 */
package com.renvavik.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvavik.R;

/**
 * Botão circular de status online/offline.
 */
public class OnlineToggleView extends FrameLayout {
    public interface Listener {
        void onToggleRequested(boolean requestedOnline);
    }

    private TextView circle;
    private Listener listener;
    /**
     * Changes only through setOnline, never from a click, so the caller decides the real state.
     */
    private boolean online;
    private boolean enabled = true;

    public OnlineToggleView(Context context) {
        super(context);
        init(context);
    }

    public OnlineToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OnlineToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_online_toggle, this, true);
        circle = findViewById(R.id.toggleCircle);
        setClickable(true);
        setFocusable(true);
        setContentDescription(getContext().getString(R.string.status_offline));
        setOnClickListener(v -> {
            if (!enabled || listener == null) {
                return;
            }
            // Because online is not flipped here, repeated clicks before setOnline is called all
            // request the same value.
            listener.onToggleRequested(!online);
        });
        // Matches the default false value of online, so the look and the stored state agree from
        // the start.
        applyState(false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOnline(boolean online) {
        this.online = online;
        applyState(online);
    }

    public boolean isOnline() {
        return online;
    }

    public void setToggleEnabled(boolean enabled) {
        this.enabled = enabled;
        // The view still receives clicks while disabled, but the enabled check in the click
        // listener drops them.
        setAlpha(enabled ? 1f : 0.5f);
    }

    private void applyState(boolean isOnline) {
        circle.setBackgroundResource(isOnline ? R.drawable.bg_toggle_online_php : R.drawable.bg_toggle_offline_php);
        // Keeps the spoken description in step with the background so screen readers report the
        // current state.
        setContentDescription(getContext().getString(
                isOnline ? R.string.status_online : R.string.status_offline));
    }
}
