/*
 * Makes a MaterialToolbar the activity's support action bar with a back arrow. The three shorter
 * overloads resolve a string resource or pass nulls, and all of them end in the four-argument
 * version.
 */
package com.renvavik.util;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.renvavik.R;

/** Toolbar s ikonou zpět vlevo. */
public final class MotoraToolbarHelper {
    private MotoraToolbarHelper() {
    }

    public static void bindBackToolbar(AppCompatActivity activity, MaterialToolbar toolbar) {
        bindBackToolbar(activity, toolbar, (CharSequence) null, null);
    }

    public static void bindBackToolbar(
            AppCompatActivity activity, MaterialToolbar toolbar, int titleRes) {
        bindBackToolbar(activity, toolbar, activity.getString(titleRes), null);
    }

    public static void bindBackToolbar(
            AppCompatActivity activity,
            MaterialToolbar toolbar,
            int titleRes,
            Runnable onBack) {
        bindBackToolbar(activity, toolbar, activity.getString(titleRes), onBack);
    }

    public static void bindBackToolbar(
            AppCompatActivity activity,
            MaterialToolbar toolbar,
            CharSequence title,
            Runnable onBack) {
        // A null toolbar turns every overload into a no-op.
        if (toolbar == null) {
            return;
        }
        // A null title leaves whatever title the toolbar already has.
        if (title != null) {
            toolbar.setTitle(title);
        }
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The title is set again on the action bar now that the action bar wraps the toolbar.
            if (title != null) {
                actionBar.setTitle(title);
            }
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationContentDescription(R.string.back);
        // The click listener is set after setSupportActionBar, so it replaces the navigation
        // handler the action bar installs. Without onBack, the arrow calls onBackPressed.
        Runnable back = onBack != null ? onBack : activity::onBackPressed;
        toolbar.setNavigationOnClickListener(v -> back.run());
        // The toolbar is last handed to MotoraPassengerInsets.applyToolbarTopInset.
        MotoraPassengerInsets.applyToolbarTopInset(activity, toolbar);
    }
}
