package com.renvavik.util;

/** First minimal version (core); the drivpages helper replaces this file. */
public final class LegalTextFormatter {
    private LegalTextFormatter() {
    }

    public static CharSequence forDisplay(String text) {
        return text != null ? text : "";
    }
}
