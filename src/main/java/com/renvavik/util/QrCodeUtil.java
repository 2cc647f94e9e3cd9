package com.renvavik.util;

import android.graphics.Bitmap;

/** First minimal version (core); the drivpages helper replaces this file. */
public final class QrCodeUtil {
    private QrCodeUtil() {
    }

    public static Bitmap encode(String text, int sizePx) {
        return null;
    }
}
