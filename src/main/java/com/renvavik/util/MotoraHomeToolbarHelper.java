/*
 * Colours the toolbar of the logged-in area from app colour resources: the title and icons use the
 * main text colour and the subtitle uses the muted text colour. A null toolbar is skipped, and a
 * missing navigation or overflow icon is left untouched.
 */
package com.renvavik.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.renvavik.R;

/**
 * Toolbar da área logada: título, subtítulo e ícones nas cores de texto do Motora.
 */
public final class MotoraHomeToolbarHelper {

    private MotoraHomeToolbarHelper() {
    }

    public static void styleDrawerToolbar(@NonNull AppCompatActivity activity,
                                          @Nullable MaterialToolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        int fg = ContextCompat.getColor(activity, R.color.motora_text);
        toolbar.setTitleTextColor(fg);
        toolbar.setSubtitleTextColor(ContextCompat.getColor(activity, R.color.motora_text_muted));
        // One tint list is shared by the navigation and overflow icons, so both match the title.
        ColorStateList tint = ColorStateList.valueOf(fg);
        tintNavigationIcon(toolbar, tint);
        tintOverflowIcon(toolbar, tint);
    }

    private static void tintNavigationIcon(@NonNull MaterialToolbar toolbar,
                                           @NonNull ColorStateList tint) {
        Drawable icon = toolbar.getNavigationIcon();
        if (icon == null) {
            return;
        }
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource; the wrapped result is set back because wrap may return a new
        // drawable.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTintList(icon, tint);
        toolbar.setNavigationIcon(icon);
    }

    private static void tintOverflowIcon(@NonNull MaterialToolbar toolbar,
                                         @NonNull ColorStateList tint) {
        Drawable icon = toolbar.getOverflowIcon();
        if (icon == null) {
            return;
        }
        // Uses the same mutate, wrap and set-back steps as the navigation icon.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTintList(icon, tint);
        toolbar.setOverflowIcon(icon);
    }
}
