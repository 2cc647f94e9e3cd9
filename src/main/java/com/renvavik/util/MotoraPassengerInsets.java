package com.renvavik.util;

import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.renvavik.R;

/**
 * Insets de status bar / notch para telas do passageiro.
 */
public final class MotoraPassengerInsets {

    private MotoraPassengerInsets() {
    }

    /**
     * Evita padding manual quando o layout já usa {@code fitsSystemWindows}.
     */
    public static boolean hasFittingSystemWindowsAncestor(@Nullable View view) {
        // Only ancestors are checked; the view's own fitsSystemWindows flag is ignored.
        if (view == null) {
            return false;
        }
        ViewParent p = view.getParent();
        while (p instanceof View) {
            if (((View) p).getFitsSystemWindows()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    private static int topInset(@NonNull WindowInsetsCompat insets) {
        Insets status = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        // Example: a 72 px status bar and a 96 px cutout give 96, so the notch is cleared even
        // where it is taller than the status bar.
        return Math.max(status.top, cutout.top);
    }

    /**
     * Insets na toolbar da Activity, escutando no coordinator da home ou no content.
     */
    public static void applyToolbarTopInset(@Nullable AppCompatActivity activity,
                                            @Nullable View toolbar) {
        if (activity == null || toolbar == null || hasFittingSystemWindowsAncestor(toolbar)) {
            return;
        }
        // Edge-to-edge drawing is enabled so the window no longer fits the system bars itself and
        // the listener's padding is not doubled.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        View host = activity.findViewById(R.id.homeCoordinator);
        if (host == null) {
            host = activity.findViewById(android.R.id.content);
        }
        applyTopPaddingOnHost(host, toolbar, true);
    }

    /**
     * Aplica o inset de topo na própria toolbar quando nenhum ancestral usa fitsSystemWindows.
     */
    public static void applyToolbarTopInset(@Nullable View toolbar) {
        if (toolbar == null || hasFittingSystemWindowsAncestor(toolbar)) {
            return;
        }
        applyTopPadding(toolbar, true);
    }

    /**
     * Eleva o topo da tela acima da área segura (notch / status bar) antes do conteúdo.
     */
    public static void applyTopPadding(@Nullable View target) {
        applyTopPadding(target, false);
    }

    private static void applyTopPadding(@Nullable View target, boolean toolbarExtra) {
        if (target == null) {
            return;
        }
        applyTopPaddingOnHost(target, target, toolbarExtra);
    }

    /**
     * Escuta insets em {@code insetHost} (ex.: content) e aplica padding em {@code target} (ex.: toolbar).
     */
    private static void applyTopPaddingOnHost(@Nullable View insetHost, @Nullable View target, boolean toolbarExtra) {
        if (insetHost == null || target == null) {
            return;
        }
        // Padding is captured once, when the listener is installed. Later setPadding calls on
        // target are overwritten at the next insets pass.
        final int baseLeft = target.getPaddingLeft();
        final int baseTop = target.getPaddingTop();
        final int baseRight = target.getPaddingRight();
        final int baseBottom = target.getPaddingBottom();
        final int extraTop = target.getResources().getDimensionPixelSize(
                toolbarExtra
                        ? R.dimen.motora_toolbar_extra_top_inset
                        : R.dimen.motora_extra_top_inset);
        // ViewCompat keeps one listener per view, so this replaces any listener already on
        // insetHost. Insets are returned unconsumed so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(insetHost, (v, insets) -> {
            int top = topInset(insets) + extraTop;
            // Recalcular sempre do base evita acumulo de padding a cada mudanca de insets.
            target.setPadding(baseLeft, baseTop + top, baseRight, baseBottom);
            return insets;
        });
        // Forces a first dispatch, so padding applies even when no inset change follows.
        ViewCompat.requestApplyInsets(insetHost);
    }

    /**
     * Adiciona padding na base (ex.: área de toque gestual / navegação).
     */
    public static void applyBottomPadding(@Nullable View target, int extraBottomDp) {
        if (target == null) {
            return;
        }
        float density = target.getResources().getDisplayMetrics().density;
        // dp are converted to pixels. Example: 16 dp at density 3.0 gives 48 px.
        final int extra = (int) (extraBottomDp * density);
        final int baseBottom = target.getPaddingBottom();
        // Installing this and applyTopPadding on the same view keeps only whichever listener was
        // set last.
        ViewCompat.setOnApplyWindowInsetsListener(target, (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Left, top and right are read live, so padding set by other code survives. Only the
            // bottom is rebuilt from the captured base.
            v.setPadding(
                    v.getPaddingLeft(),
                    v.getPaddingTop(),
                    v.getPaddingRight(),
                    sys.bottom + baseBottom + extra);
            return insets;
        });
        ViewCompat.requestApplyInsets(target);
    }
}
