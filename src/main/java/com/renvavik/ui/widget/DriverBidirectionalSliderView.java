/*
 * A knob that starts centered in a track can be dragged left or right. Releasing it at least a
 * threshold distance from center calls the listener's left or right action. Either way, the knob
 * then animates back to the middle. onLayout derives how far the knob may travel from the track
 * width, and setStyle switches the drawables, label colours and threshold between two looks.
 * Touches are ignored while the slider is disabled or has no listener.
 */
package com.renvavik.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvavik.R;

/**
 * Slider bidirecional: ao soltar o botão além do limite, chama a ação da esquerda ou da direita.
 */
public class DriverBidirectionalSliderView extends FrameLayout {
    public interface Listener {
        void onLeftAction();
        void onRightAction();
    }

    /**
     * TRIP uses a dark track with a blue knob and white labels. OFFER uses a light track with a
     * green knob, grey labels and a wider threshold.
     */
    public enum Style { TRIP, OFFER }

    private FrameLayout track;
    private View knob;
    private TextView leftLabel;
    private TextView rightLabel;
    private Listener listener;
    private Style style = Style.TRIP;
    private boolean enabled = true;

    /**
     * Distance from center, in px, that the knob must reach on release to fire an action: 72dp, or
     * 80dp after the OFFER style is set.
     */
    private int thresholdPx;
    /**
     * Fixed at 48dp rather than measured, so the layout's knob should match this size for the
     * travel maths to line up.
     */
    private int knobSizePx;
    /**
     * Zero until the first layout with a measured track, so a drag before then cannot move the
     * knob.
     */
    private int maxOffsetPx;

    private float touchStartX;
    private float dragStartKnobX;
    /**
     * The last translation set by a drag. The release decision reads this value rather than the
     * knob's current translation.
     */
    private float knobCenterX;

    public DriverBidirectionalSliderView(Context context) {
        super(context);
        init(context);
    }

    public DriverBidirectionalSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DriverBidirectionalSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_driver_bidirectional_slider, this, true);
        track = findViewById(R.id.sliderTrack);
        knob = findViewById(R.id.sliderKnob);
        leftLabel = findViewById(R.id.sliderLeftLabel);
        rightLabel = findViewById(R.id.sliderRightLabel);
        // Converted once at the current density; for example, 72dp at density 2 is 144 px.
        thresholdPx = dp(72);
        knobSizePx = dp(48);
        knob.setOnTouchListener(this::onKnobTouch);
    }

    public void setStyle(Style style) {
        this.style = style;
        if (style == Style.OFFER) {
            track.setBackgroundResource(R.drawable.bg_slider_track_light);
            // Requires the knob in the layout to be a FrameLayout; its first child carries the
            // coloured background.
            View knobBg = ((FrameLayout) knob).getChildAt(0);
            if (knobBg != null) {
                knobBg.setBackgroundResource(R.drawable.bg_slider_knob_green);
            }
            leftLabel.setTextColor(0xFF374151);
            rightLabel.setTextColor(0xFF374151);
            thresholdPx = dp(80);
            requestLayout();
        } else {
            track.setBackgroundResource(R.drawable.bg_slider_track_dark);
            View knobBg = ((FrameLayout) knob).getChildAt(0);
            if (knobBg != null) {
                knobBg.setBackgroundResource(R.drawable.bg_slider_knob_blue);
            }
            leftLabel.setTextColor(0xFFFFFFFF);
            rightLabel.setTextColor(0xFFFFFFFF);
        }
    }

    public void setLabels(CharSequence left, CharSequence right) {
        leftLabel.setText(left);
        rightLabel.setText(right);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSliderEnabled(boolean enabled) {
        this.enabled = enabled;
        // Dims the whole view to 45% opacity. The enabled flag is also checked in onKnobTouch, so
        // a disabled slider ignores drags.
        setAlpha(enabled ? 1f : 0.45f);
        knob.setEnabled(enabled);
    }

    public void resetKnob() {
        // Snaps back without animation and clears knobCenterX, so a later release without any move
        // cannot fire a stale action.
        knob.setTranslationX(0);
        knobCenterX = 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (track.getWidth() > 0) {
            // Half of the space beside the knob, minus an 8dp margin, floored at 0 for a narrow
            // track. For example, at density 2 a 600 px track gives (600 − 96) / 2 − 16 = 236 px
            // each way, which is enough to pass a 144 px threshold.
            maxOffsetPx = Math.max(0, (track.getWidth() - knobSizePx) / 2 - dp(8));
        }
    }

    private boolean onKnobTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so no later move or up events reach this
        // handler for that gesture.
        if (!enabled || listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the knob itself moves under the finger,
                // which would skew coordinates measured relative to the view.
                touchStartX = event.getRawX();
                dragStartKnobX = knob.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - touchStartX;
                // The knob moves by the finger's total offset from where it was at touch-down. For
                // example, a start of 0, a drag of −300 px and a limit of 236 gives −236.
                float next = clamp(dragStartKnobX + dx, -maxOffsetPx, maxOffsetPx);
                knob.setTranslationX(next);
                knobCenterX = next;
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Direction is decided only on release, so dragging past the threshold and back
                // fires nothing. CANCEL (the gesture taken away) only returns the knob.
                boolean released = event.getActionMasked() == MotionEvent.ACTION_UP;
                if (released && knobCenterX <= -thresholdPx) {
                    listener.onLeftAction();
                } else if (released && knobCenterX >= thresholdPx) {
                    listener.onRightAction();
                }
                // The knob glides back to center over 180 ms, but knobCenterX is cleared at once,
                // before the animation ends.
                knob.animate().translationX(0).setDuration(180).start();
                knobCenterX = 0;
                return true;
            default:
                return false;
        }
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rounds to the nearest pixel so small dp values are not cut down on low-density screens.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
