/*
 * Attaches a Material bottom-sheet behavior to a view inside a CoordinatorLayout and sets its
 * heights and states from the screen size. attach installs a new behavior and posts configure,
 * which sizes the behavior and forwards drag and state events to the optional Callback. The show
 * and hide methods then switch the sheet between expanded, collapsed and hidden. Every method
 * after attach takes the sheet view and its behavior together.
 */
package com.renvavik.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Configuração única de BottomSheetBehavior com altura máxima para o topo abaixo da toolbar.
 */
public final class MotoraBottomSheetHelper {

    /**
     * Receives the same state and slide values that the behavior reports, without the sheet view.
     */
    public interface Callback {
        void onStateChanged(int newState);

        void onSlide(float slideOffset);
    }

    private MotoraBottomSheetHelper() {
    }

    @Nullable
    public static BottomSheetBehavior<View> attach(@NonNull View sheet) {
        return attach(sheet, null);
    }

    @Nullable
    public static BottomSheetBehavior<View> attach(@NonNull View sheet, @Nullable Callback callback) {
        ViewGroup.LayoutParams lp = sheet.getLayoutParams();
        if (!(lp instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalStateException("Sheet precisa estar em CoordinatorLayout com layout_behavior");
        }
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) lp;
        // An existing bottom-sheet behavior is returned as it is: it is not configured again, and
        // the callback passed here is never registered.
        if (params.getBehavior() instanceof BottomSheetBehavior) {
            return (BottomSheetBehavior<View>) params.getBehavior();
        }
        BottomSheetBehavior<View> behavior = new BottomSheetBehavior<>();
        params.setBehavior(behavior);
        sheet.setLayoutParams(params);
        // Configuration is posted, so it runs later and the returned behavior is still
        // unconfigured when the caller gets it.
        sheet.post(() -> configure(sheet, behavior, callback));
        return behavior;
    }

    public static void configure(@NonNull View sheet, @NonNull BottomSheetBehavior<View> behavior) {
        configure(sheet, behavior, null);
    }

    public static void configure(@NonNull View sheet, @NonNull BottomSheetBehavior<View> behavior,
                                 @Nullable Callback callback) {
        // Worked example: heightPixels 2000 and density 2.75 give toolbarReserve 154, maxH 1846
        // and peekH 1040; the 0.38 floor (760) is below that, so the peek height stays 1040.
        int screenH = sheet.getResources().getDisplayMetrics().heightPixels;
        int toolbarReserve = (int) (56 * sheet.getResources().getDisplayMetrics().density);
        int maxH = screenH - toolbarReserve;
        int peekH = (int) (screenH * 0.52f);

        behavior.setFitToContents(false);
        behavior.setHideable(true);
        behavior.setSkipCollapsed(false);
        behavior.setDraggable(true);
        behavior.setPeekHeight(Math.max(peekH, (int) (screenH * 0.38f)));
        behavior.setMaxHeight(maxH);
        behavior.setHalfExpandedRatio(0.72f);

        // Each configure call adds one more listener; with a null callback, events are received
        // and dropped.
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (callback != null) {
                    callback.onStateChanged(newState);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (callback != null) {
                    callback.onSlide(slideOffset);
                }
            }
        });
    }

    public static void showExpanded(@NonNull View sheet, @NonNull BottomSheetBehavior<View> behavior) {
        sheet.setVisibility(View.VISIBLE);
        // Visibility changes at once, while the state change is posted to run after the view
        // becomes visible.
        sheet.post(() -> behavior.setState(BottomSheetBehavior.STATE_EXPANDED));
    }

    public static void showCollapsed(@NonNull View sheet, @NonNull BottomSheetBehavior<View> behavior) {
        sheet.setVisibility(View.VISIBLE);
        sheet.post(() -> behavior.setState(BottomSheetBehavior.STATE_COLLAPSED));
    }

    public static void hide(@NonNull View sheet, @NonNull BottomSheetBehavior<View> behavior) {
        sheet.setVisibility(View.GONE);
        // Hiding takes effect at once on both the view and the behavior, with nothing posted.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }
}
