package com.renvavik.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

/**
 * Texto legal (app_legal_text) pronto para um TextView: HTML vira texto formatado; texto simples
 * mantém os parágrafos, sem linhas em branco repetidas.
 */
public final class LegalTextFormatter {
    private LegalTextFormatter() {}

    @NonNull
    public static CharSequence forDisplay(@Nullable String text) {
        if (text == null) {
            return "";
        }
        String t = text.replace("\r\n", "\n").replace('\r', '\n').trim();
        // Tags such as <p>, <br> or <b> mean the server sent HTML.
        if (t.matches("(?s).*<[a-zA-Z/][^>]*>.*")) {
            return trimTrailing(HtmlCompat.fromHtml(t, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        return t.replaceAll("[ \\t]+\n", "\n").replaceAll("\n{3,}", "\n\n");
    }

    /** fromHtml leaves trailing newlines after the last paragraph. */
    private static CharSequence trimTrailing(CharSequence s) {
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(0, end);
    }
}
