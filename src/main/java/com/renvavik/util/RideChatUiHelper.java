/*
 * Shares whether a ride chat screen is visible through a volatile static flag, which
 * RideChatIncomingAlert reads to stay silent while a chat is open, and sets up the chat toolbar
 * and back handling. Chat screens are expected to switch the flag as they show and hide.
 */
package com.renvavik.util;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Objects;

/**
 * Toolbar e botão voltar das telas de chat da corrida; registra se a tela de chat está visível.
 */
public final class RideChatUiHelper {

    private RideChatUiHelper() {}

    /**
     * Volatile so a read from another thread sees the most recent setChatScreenVisible value.
     */
    private static volatile boolean chatScreenVisible;

    public static void setChatScreenVisible(boolean visible) {
        chatScreenVisible = visible;
    }

    public static boolean isChatScreenVisible() {
        return chatScreenVisible;
    }

    public static void bindToolbar(
            @NonNull AppCompatActivity activity,
            @NonNull MaterialToolbar toolbar,
            @StringRes int titleRes
    ) {
        Objects.requireNonNull(activity);
        MotoraToolbarHelper.bindBackToolbar(activity, toolbar, titleRes, activity::finish);
        // Both the toolbar arrow and the system back action just finish the activity; tying the
        // callback to the activity removes it when the activity is destroyed.
        activity.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                activity.finish();
            }
        });
    }
}
