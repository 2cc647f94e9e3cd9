/*
 * Shows and clears validation errors on TextInputLayout fields and brings the failing part of a
 * form into view. requireText checks a field and sets or clears the error on its layout, and
 * layoutOf finds that layout from the field. announceFormError combines a toast, an error banner
 * and scrollTo, which walks up the view tree to the nearest ScrollView.
 */
package com.renvavik.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Erros de formulário (TextInputLayout + scroll ao topo do erro).
 */
public final class MotoraFormHelper {

    private MotoraFormHelper() {
    }

    @Nullable
    public static TextInputLayout layoutOf(@Nullable View field) {
        if (field == null) {
            return null;
        }
        // Checks the parent and then the grandparent, since the Material edit text usually sits in
        // a frame inside the TextInputLayout; deeper nesting returns null.
        ViewParent parent = field.getParent();
        if (parent instanceof TextInputLayout) {
            return (TextInputLayout) parent;
        }
        if (parent instanceof View) {
            ViewParent grand = ((View) parent).getParent();
            if (grand instanceof TextInputLayout) {
                return (TextInputLayout) grand;
            }
        }
        return null;
    }

    public static void clearError(@Nullable TextInputLayout layout) {
        if (layout != null) {
            // Disabling the error also removes the space reserved for the error text under the
            // field.
            layout.setError(null);
            layout.setErrorEnabled(false);
        }
    }

    public static void clearErrors(@Nullable TextInputLayout... layouts) {
        if (layouts == null) {
            return;
        }
        for (TextInputLayout layout : layouts) {
            clearError(layout);
        }
    }

    /**
     * @return true se o campo está preenchido
     */
    public static boolean requireText(@Nullable TextInputLayout layout, @Nullable TextView field,
                                      @Nullable String message) {
        // Text is trimmed, so "  " counts as empty; a null field or null text is treated as empty
        // too.
        String value = field != null && field.getText() != null
                ? field.getText().toString().trim()
                : "";
        if (!value.isEmpty()) {
            clearError(layout);
            return true;
        }
        if (layout != null) {
            // The error is enabled before the message is set; with a null layout the method only
            // returns false.
            layout.setErrorEnabled(true);
            layout.setError(message);
            layout.requestFocus();
        }
        return false;
    }

    /**
     * Rola o ScrollView pai até o topo do view de destino (erro ou banner).
     */
    public static void scrollTo(@Nullable View target) {
        if (target == null) {
            return;
        }
        View current = target;
        // The search starts at the parent, so the target itself is never taken as the ScrollView.
        if (target.getParent() instanceof View) {
            current = (View) target.getParent();
        }
        while (current != null) {
            if (current instanceof ScrollView) {
                ScrollView scroll = (ScrollView) current;
                // getTop is relative to the target's direct parent, and a 48 px margin is kept
                // above it: top 300 scrolls to 252, while top 20 clamps to 0.
                scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, target.getTop() - 48)));
                return;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        // Reached only when there is no ScrollView ancestor; focus is requested instead of
        // scrolling.
        target.post(() -> target.requestFocus());
    }

    /**
     * Toast + banner de erro + scroll até o topo após falha de validação.
     */
    public static void announceFormError(@NonNull Context context, @Nullable TextView banner,
                                         @Nullable String message, @Nullable View scrollTarget) {
        // A null or empty message shows no toast, but the banner still gets the text and is made
        // visible.
        if (!TextUtils.isEmpty(message)) {
            MotoraUi.toast(context, message);
        }
        if (banner != null) {
            banner.setText(message);
            banner.setVisibility(View.VISIBLE);
        }
        // Falls back to the banner as the scroll target; if both are null, scrollTo returns at
        // once.
        scrollTo(scrollTarget != null ? scrollTarget : banner);
    }
}
