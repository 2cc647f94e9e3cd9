/*
 * Shows a profile avatar either as a loaded photo or as initials, and decides from a ride status
 * whether a passenger photo stays blurred for the driver. bind sets the initials first, then
 * starts an asynchronous photo load; only when the load succeeds does it apply the blur and hide
 * the initials, so a failed load leaves the initials visible. Blur uses a RenderEffect on API 31
 * and up and otherwise lowered alpha plus a blurred bitmap from the loader.
 */
package com.renvavik.util;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Avatar com foto de perfil ou iniciais; a foto do passageiro fica fosca para o motorista até a chegada.
 */
public final class ProfileAvatarHelper {

    private ProfileAvatarHelper() {}

    /** Estados em que a foto do passageiro já pode aparecer nítida para o motorista. */
    public static boolean blurPassengerPhotoForDriver(@Nullable String rideStatus) {
        if (rideStatus == null || rideStatus.isEmpty()) {
            return true;
        }
        switch (rideStatus) {
            case "MOTORISTA_CHEGOU":
            case "PASSAGEIRO_EMBARCOU":
                return false;
            case "EM_ANDAMENTO":
            case "CONCLUIDA":
                return false;
            default:
                return true;
        }
    }

    public static void bind(
            @Nullable ImageView photo,
            @Nullable TextView initialsView,
            @Nullable String photoPath,
            @Nullable String displayName
    ) {
        // Binds without blur.
        bind(photo, initialsView, photoPath, displayName, false);
    }

    public static void bind(
            @Nullable ImageView photo,
            @Nullable TextView initialsView,
            @Nullable String photoPath,
            @Nullable String displayName,
            boolean blurPhoto
    ) {
        String initials = initials(displayName);
        if (initialsView != null) {
            initialsView.setText(initials);
            initialsView.setVisibility(View.VISIBLE);
        }
        if (photo == null) {
            return;
        }
        // Removes blur left by an earlier bind, since views can be reused for another person or
        // status.
        clearBlur(photo);
        String path = photoPath != null ? photoPath.trim() : "";
        // A blank path hides the photo and leaves only the initials.
        if (path.isEmpty()) {
            photo.setImageDrawable(null);
            photo.setVisibility(View.GONE);
            return;
        }
        photo.setVisibility(View.VISIBLE);
        WebImageLoader.load(photo, path, () -> {
            applyBlur(photo, blurPhoto);
            if (initialsView != null) {
                initialsView.setVisibility(View.GONE);
            }
        }, blurPhoto);
    }

    static void applyBlur(@Nullable ImageView photo, boolean blur) {
        if (photo == null) {
            return;
        }
        if (!blur) {
            clearBlur(photo);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            photo.setRenderEffect(RenderEffect.createBlurEffect(22f, 22f, Shader.TileMode.CLAMP));
        } else {
            // Below API 31 this only lowers alpha; the real blur there comes from the loader's
            // blurred bitmap.
            photo.setAlpha(0.88f);
        }
    }

    static void clearBlur(@Nullable ImageView photo) {
        if (photo == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            photo.setRenderEffect(null);
        }
        // Alpha is reset on every API level because the legacy branch of applyBlur changes it.
        photo.setAlpha(1f);
    }

    @NonNull
    public static String initials(@Nullable String name) {
        // Examples: null or blanks give "?"; "ana" gives "A"; "Ana Maria Souza" gives "AS", using
        // only the first and last words.
        String n = name != null ? name.trim() : "";
        if (n.isEmpty()) {
            return "?";
        }
        String[] parts = n.split("\\s+");
        if (parts.length == 1) {
            return parts[0].substring(0, 1).toUpperCase(Locale.ROOT);
        }
        String first = parts[0].isEmpty() ? "?" : parts[0].substring(0, 1);
        String last = parts[parts.length - 1].isEmpty() ? "" : parts[parts.length - 1].substring(0, 1);
        return (first + last).toUpperCase(Locale.ROOT);
    }
}
