/*
 * Lets the user resize the destination bottom sheet by dragging a handle. The helper sets the
 * sheet's layout height and splits it between a fixed address block, a scrollable suggestion list
 * and an optional footer. bindSheet keeps the min and max heights and the drag start in
 * one-element arrays, shared by a post-layout setup task and the touch listener. Every height
 * change goes through applySheetHeight, which clamps the height and recomputes the child heights.
 * The bind and compact methods take the scroll view's parent as the expandable body and its
 * grandparent as the sheet root, so they depend on that nesting.
 */
package com.renvavik.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import com.renvavik.R;

/**
 * Výsouvací panel s adresami: tažení madla vzhůru = větší výška + scroll návrhů,
 * tažení dolů = menší výška až po úchyt.
 */
public final class PassengerDestSheetDragHelper {
    /**
     * This is the smallest sheet height. It is also the body height at or below which the
     * expandable body is hidden.
     */
    private static final int MIN_FOOTER_PEEK_PX = 30;
    /** Odhad výšky patičky + okraje — rezerva, dokud patička není změřená. */
    private static final float ESTIMATED_FOOTER_DP = 72f;
    /** Citlivost tažení: výsledná výška = start − (Dy × tato hodnota). */
    private static final float DRAG_SENSITIVITY = 1.15f;

    public interface Callback {
        void onSheetHeightChanged(int heightPx);
    }

    private PassengerDestSheetDragHelper() {
    }

    /** Hlavní API — předej sheetRoot (celý výsouvací kontejner). */
    public static void bindSheet(
            View dragZone,
            View sheetRoot,
            View expandableBody,
            View addressBlock,
            NestedScrollView scrollBody,
            View footerBlock,
            Callback callback) {
        // One-element arrays let the lambdas below share and update these values.
        final int[] dragStartY = {0};
        final int[] dragStartH = {0};
        final int[] minH = {0};
        final int[] maxH = {0};

        // Posted so that heights are measured after the first layout pass. A sheet with no height,
        // or one below the minimum, opens to the default height.
        sheetRoot.post(() -> {
            minH[0] = minSheetHeight(dragZone);
            maxH[0] = maxSheetHeight(sheetRoot, dragZone);
            int cur = sheetHeightPx(sheetRoot);
            if (cur <= 0 || cur < minH[0]) {
                int open = defaultOpenHeight(sheetRoot, dragZone);
                applySheetHeight(sheetRoot, expandableBody, addressBlock, scrollBody, dragZone, footerBlock, open, minH[0], maxH[0]);
            }
        });

        View.OnTouchListener dragListener = (v, event) -> {
            // The bounds are computed here as well, in case a touch arrives before the posted task
            // has run.
            if (minH[0] <= 0) {
                minH[0] = minSheetHeight(dragZone);
            }
            if (maxH[0] <= 0) {
                maxH[0] = maxSheetHeight(sheetRoot, dragZone);
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragStartY[0] = (int) event.getRawY();
                    dragStartH[0] = sheetHeightPx(sheetRoot);
                    if (dragStartH[0] <= 0) {
                        dragStartH[0] = defaultOpenHeight(sheetRoot, dragZone);
                    }
                    ViewGroup parent = (sheetRoot.getParent() instanceof ViewGroup)
                            ? (ViewGroup) sheetRoot.getParent() : null;
                    if (parent != null) {
                        // Stops parent views from intercepting the gesture until the finger lifts
                        // or the gesture is cancelled.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int dy = (int) event.getRawY() - dragStartY[0];
                    // Dragging up gives a negative dy and a taller sheet. For example, with a
                    // start of 800 px and the finger moved up 100 px, dy = -100 and raw = 800 +
                    // 115 = 915, which is then clamped to the bounds.
                    int raw = dragStartH[0] - Math.round(dy * DRAG_SENSITIVITY);
                    int h = clamp(raw, minH[0], maxH[0]);
                    applySheetHeight(sheetRoot, expandableBody, addressBlock, scrollBody, dragZone, footerBlock, h, minH[0], maxH[0]);
                    if (callback != null) {
                        callback.onSheetHeightChanged(h);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ViewGroup p = (sheetRoot.getParent() instanceof ViewGroup)
                            ? (ViewGroup) sheetRoot.getParent() : null;
                    if (p != null) {
                        p.requestDisallowInterceptTouchEvent(false);
                    }
                    return true;
                default:
                    return false;
            }
        };
        dragZone.setOnTouchListener(dragListener);
        dragZone.setClickable(true);
        dragZone.setFocusable(false);
    }

    /** Minimální výška: jen úchyt (alespoň 30 px). */
    public static int minSheetHeight(View dragZone) {
        int dragH = measureVisible(dragZone);
        // For example, a 24 px handle still gives 30 px, and a hidden handle measures 0 and also
        // gives 30.
        return Math.max(MIN_FOOTER_PEEK_PX, dragH);
    }

    public static int maxSheetHeight(View sheetRoot, View dragZone) {
        return maxSheetHeight(sheetRoot, dragZone, null);
    }

    /**
     * The result is the screen height minus 48 dp at the top and minus the external footer height,
     * never below the minimum. For example, a 2000 px screen at density 2 with no footer gives
     * 2000 - 96 = 1904.
     */
    public static int maxSheetHeight(View sheetRoot, View dragZone, View externalFooter) {
        int screenH = sheetRoot.getResources().getDisplayMetrics().heightPixels;
        float density = sheetRoot.getResources().getDisplayMetrics().density;
        int topReserve = (int) (48 * density);
        int footerReserve = measureFooter(externalFooter);
        return Math.max(minSheetHeight(dragZone), screenH - topReserve - footerReserve);
    }

    public static int defaultOpenHeight(View sheetRoot, View dragZone) {
        return defaultOpenHeight(sheetRoot, dragZone, null);
    }

    /**
     * The result is 52% of the screen, at least 220 dp, clamped to [min, max]. For example, 2000
     * px at density 2 gives max(1040, 440) = 1040.
     */
    public static int defaultOpenHeight(View sheetRoot, View dragZone, View externalFooter) {
        int screenH = sheetRoot.getResources().getDisplayMetrics().heightPixels;
        float density = sheetRoot.getResources().getDisplayMetrics().density;
        int preferred = (int) (screenH * 0.52f);
        int min = minSheetHeight(dragZone);
        int max = maxSheetHeight(sheetRoot, dragZone, externalFooter);
        return clamp(Math.max(preferred, (int) (220 * density)), min, max);
    }

    public static void applySheetHeight(
            View sheetRoot,
            View expandableBody,
            View addressBlock,
            NestedScrollView scrollBody,
            View dragZone,
            View footerBlock,
            int heightPx,
            int minH,
            int maxH) {
        // Clamped again so that any value a caller passes stays within the bounds.
        heightPx = clamp(heightPx, minH, maxH);
        ViewGroup.LayoutParams slp = sheetRoot.getLayoutParams();
        slp.height = heightPx;
        sheetRoot.setLayoutParams(slp);

        int dragH = measureVisible(dragZone);
        int footerH = footerBlock != null ? measureFooter(footerBlock) : 0;
        // Tělo dostane výšku panelu bez úchytu a patičky
        int bodyH = heightPx - dragH - footerH;
        // For example, height 600 with a 60 px handle and a 144 px footer leaves a 396 px body. At
        // 30 px or less, the body and list are hidden and only the handle and footer remain.
        if (bodyH <= MIN_FOOTER_PEEK_PX) {
            expandableBody.setVisibility(View.GONE);
            applyScrollHeight(scrollBody, 0);
            if (footerBlock != null) {
                footerBlock.setVisibility(View.VISIBLE);
            }
            return;
        }

        expandableBody.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams blp = expandableBody.getLayoutParams();
        blp.height = bodyH;
        expandableBody.setLayoutParams(blp);

        // The address block keeps its natural height and the list gets the rest. For example, a
        // 396 px body minus a 200 px address block gives a 196 px list; a taller address block
        // leaves 0, which hides the list.
        int addrH = measureVisible(addressBlock);
        int scrollH = Math.max(0, bodyH - addrH);
        applyScrollHeight(scrollBody, scrollH);
        if (footerBlock != null) {
            footerBlock.setVisibility(View.VISIBLE);
            // bringToFront raises the footer in its parent's child order, so it is drawn above its
            // siblings.
            footerBlock.bringToFront();
        }
    }

    public static void applyScrollHeight(NestedScrollView scrollBody, int heightPx) {
        ViewGroup.LayoutParams lp = scrollBody.getLayoutParams();
        lp.height = Math.max(0, heightPx);
        scrollBody.setLayoutParams(lp);
        // A zero or negative height hides the list as well as setting its height to 0.
        scrollBody.setVisibility(heightPx <= 0 ? View.GONE : View.VISIBLE);
    }

    public static int sheetHeightPx(View sheetRoot) {
        ViewGroup.LayoutParams lp = sheetRoot.getLayoutParams();
        // An explicit layout height takes priority. MATCH_PARENT and WRAP_CONTENT are negative, so
        // those fall back to the laid-out height, which is 0 before layout.
        if (lp.height > 0) {
            return lp.height;
        }
        return Math.max(0, sheetRoot.getHeight());
    }

    // --- Zpětná kompatibilita: sheetRoot se odvodí z rodičů scrollBody ---

    public static void bind(
            View dragZone,
            NestedScrollView scrollBody,
            View categorySection,
            View addressBlock,
            View externalFooter) {
        // No footer block and no callback are passed, so the body height ignores any footer.
        View sheetRoot = (View) scrollBody.getParent().getParent();
        View expandable = (View) scrollBody.getParent();
        bindSheet(dragZone, sheetRoot, expandable, addressBlock, scrollBody, null, null);
    }

    public static void bind(
            View dragZone,
            NestedScrollView scrollBody,
            View categorySection,
            View addressBlock,
            View externalFooter,
            Callback callback) {
        View sheetRoot = (View) scrollBody.getParent().getParent();
        View expandable = (View) scrollBody.getParent();
        // Works like the overload above but forwards the callback for height changes.
        bindSheet(dragZone, sheetRoot, expandable, addressBlock, scrollBody, null, callback);
    }

    /**
     * Collapses the sheet to its minimum height. The handle, address block and footer are looked
     * up by id under the sheet root, and nothing happens if the handle is absent.
     */
    public static void compact(NestedScrollView scrollBody) {
        View expandable = (View) scrollBody.getParent();
        View sheetRoot = (View) expandable.getParent();
        View dragZone = sheetRoot.findViewById(R.id.destSheetDragZone);
        View addressBlock = sheetRoot.findViewById(R.id.destSheetAddressBlock);
        View footerBlock = sheetRoot.findViewById(R.id.destSheetFooter);
        if (dragZone != null) {
            int min = minSheetHeight(dragZone);
            applySheetHeight(sheetRoot, expandable, addressBlock, scrollBody, dragZone, footerBlock, min, min, maxSheetHeight(sheetRoot, dragZone));
        }
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Views that are not VISIBLE count as 0. A view not yet laid out is measured at no more than
     * the screen width, with unbounded height.
     */
    private static int measureVisible(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return 0;
        }
        if (v.getHeight() > 0) {
            return v.getHeight();
        }
        int w = v.getResources().getDisplayMetrics().widthPixels;
        v.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return v.getMeasuredHeight();
    }

    private static int measureFooter(View footerBlock) {
        if (footerBlock == null) {
            return 0;
        }
        int measured = measureVisible(footerBlock);
        if (measured > 0) {
            return measured;
        }
        // Until the footer can be measured, 72 dp is reserved, for example 216 px at density 3,
        // but never less than 30 px.
        float density = footerBlock.getResources().getDisplayMetrics().density;
        return Math.max(MIN_FOOTER_PEEK_PX, Math.round(ESTIMATED_FOOTER_DP * density));
    }
}
