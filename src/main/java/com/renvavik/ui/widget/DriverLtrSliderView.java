/*
 * A knob starts at the left of a track and can be dragged right, with a fill view stretching
 * behind it up to its center. Releasing it at or past 82% of the available travel calls
 * onComplete. The knob then slides to the end and resets. A shorter drag sends the knob back to
 * the start. onLayout computes the travel distance and threshold from the track width, and touches
 * are ignored while the slider is disabled or has no listener.
 */
package com.renvavik.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvavik.R;

/**
 * Slider da esquerda para a direita: chama onComplete ao soltar o botão após o limite.
 */
public class DriverLtrSliderView extends FrameLayout {
    public interface Listener {
        void onComplete();
    }

    private FrameLayout track;
    private View fill;
    private View knob;
    private TextView endLabel;
    private Listener listener;
    private boolean enabled = true;

    /**
     * The knob is 48dp wide and the track keeps 6dp of padding on each side. Both feed into the
     * travel and fill widths.
     */
    private int knobSizePx;
    private int trackPaddingPx;
    /**
     * Both values stay 0 until a layout with a measured track has run.
     */
    private int maxTravelPx;
    private int completeThresholdPx;

    private float touchStartX;
    private float dragStartKnobX;

    public DriverLtrSliderView(Context context) {
        super(context);
        init(context);
    }

    public DriverLtrSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DriverLtrSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Sizes are converted from dp once here, at the density current when the view is built.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_driver_ltr_slider, this, true);
        track = findViewById(R.id.ltrTrack);
        fill = findViewById(R.id.ltrFill);
        knob = findViewById(R.id.ltrKnob);
        endLabel = findViewById(R.id.ltrEndLabel);
        knobSizePx = dp(48);
        trackPaddingPx = dp(6);
        knob.setOnTouchListener(this::onKnobTouch);
    }

    public void setEndLabel(CharSequence label) {
        endLabel.setText(label);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSliderEnabled(boolean enabled) {
        this.enabled = enabled;
        setAlpha(enabled ? 1f : 0.45f);
        knob.setEnabled(enabled);
    }

    /**
     * Puts the knob back at the start instantly and shrinks the fill to just reach the knob's
     * center.
     */
    public void resetKnob() {
        knob.setTranslationX(0);
        updateFill(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (track.getWidth() > 0) {
            // For example, at density 2 a 600 px track gives 600 − 96 − 24 = 480 px of travel and
            // a threshold of (int)(480 × 0.82) = 393 px.
            maxTravelPx = Math.max(0, track.getWidth() - knobSizePx - trackPaddingPx * 2);
            completeThresholdPx = (int) (maxTravelPx * 0.82f);
        }
    }

    private boolean onKnobTouch(View v, MotionEvent event) {
        if (!enabled || listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                dragStartKnobX = knob.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - touchStartX;
                // Clamped between 0 and maxTravelPx, so the knob cannot go left of its start or
                // past the track end.
                float next = Math.max(0, Math.min(maxTravelPx, dragStartKnobX + dx));
                knob.setTranslationX(next);
                updateFill(next);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Reads the knob's actual position. Cancel is handled the same as a release, so a
                // cancelled gesture past the threshold also completes.
                float current = knob.getTranslationX();
                if (current >= completeThresholdPx) {
                    listener.onComplete();
                    // The listener runs before the 120 ms slide to the end. resetKnob then returns
                    // the knob and fill to the start, so the slider is ready for the next use.
                    knob.animate().translationX(maxTravelPx).setDuration(120).withEndAction(this::resetKnob).start();
                } else {
                    knob.animate().translationX(0).setDuration(180).start();
                    // The fill collapses at once while the knob animates back over 180 ms.
                    updateFill(0);
                }
                return true;
            }
            default:
                return false;
        }
    }

    private void updateFill(float knobX) {
        ViewGroup.LayoutParams lp = fill.getLayoutParams();
        // The fill's right edge tracks the knob's center. For example, at density 2 it is 12 + 48
        // = 60 px wide at rest and 540 px at a travel of 480.
        lp.width = (int) (trackPaddingPx + knobSizePx / 2f + knobX);
        fill.setLayoutParams(lp);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
