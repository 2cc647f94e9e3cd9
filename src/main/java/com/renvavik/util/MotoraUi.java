/*
 * Builds short toasts and alert-dialog builders in the app's colors. Toasts get a rounded surface
 * background, padding and the text color only on Android versions below R.
 */
package com.renvavik.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.renvavik.R;

/** Jednotné dialogy a Toast v motora barvách. */
public final class MotoraUi {
    private MotoraUi() {
    }

    public static void toast(Context context, String message) {
        // Null, empty or whitespace-only messages show nothing.
        if (context == null || message == null || message.trim().isEmpty()) {
            return;
        }
        // The toast is built with the application context rather than the given one.
        Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        // From R on, default text toasts expose no view to restyle, so they keep the system look.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            applyToastColors(context, toast);
        }
        toast.show();
    }

    public static AlertDialog.Builder alert(Context context) {
        // Only the dialog theme overlay is fixed here; callers add the title and buttons and call
        // show themselves.
        return new AlertDialog.Builder(context, R.style.ThemeOverlay_Motora_AlertDialog);
    }

    private static void applyToastColors(Context context, Toast toast) {
        View view = toast.getView();
        // With no view there is nothing to restyle, and the toast still shows with its default
        // look.
        if (view == null) {
            return;
        }
        int bg = ContextCompat.getColor(context, R.color.motora_surface);
        int fg = ContextCompat.getColor(context, R.color.motora_text);

        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(bg);
        // Sizes are given in dp and multiplied by density. For example, density 2 gives a 28 px
        // corner radius and 32 px by 24 px padding.
        bgDrawable.setCornerRadius(14 * context.getResources().getDisplayMetrics().density);
        view.setBackground(bgDrawable);
        view.setPadding(
                Math.round(16 * context.getResources().getDisplayMetrics().density),
                Math.round(12 * context.getResources().getDisplayMetrics().density),
                Math.round(16 * context.getResources().getDisplayMetrics().density),
                Math.round(12 * context.getResources().getDisplayMetrics().density));

        TextView tv = view.findViewById(android.R.id.message);
        if (tv != null) {
            tv.setTextColor(fg);
            tv.setGravity(Gravity.CENTER_VERTICAL);
        }
    }
}
