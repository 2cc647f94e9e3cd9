/*
 * Blurs an image by shrinking it to a sixth of each side with filtering and scaling it back to the
 * original size. Images under 2 pixels on either side are returned as they are.
 */
package com.renvavik.util;

import android.graphics.Bitmap;

/** Blur leve para avatars (sem dependências externas). */
public final class ImageBlurUtil {
    private ImageBlurUtil() {
    }

    public static Bitmap blurForAvatar(Bitmap source) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        if (w < 2 || h < 2) {
            return source;
        }
        // Example: 300×120 goes to 50×20 and back to 300×120; the floor of 2 turns a 9×9 image
        // into 2×2 instead of 1×1.
        int sw = Math.max(2, w / 6);
        int sh = Math.max(2, h / 6);
        Bitmap small = Bitmap.createScaledBitmap(source, sw, sh, true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, w, h, true);
        // Only the intermediate bitmap is recycled; the source stays with the caller. The check
        // covers createScaledBitmap handing back its input.
        if (small != source && !small.isRecycled()) {
            small.recycle();
        }
        return blurred;
    }
}
