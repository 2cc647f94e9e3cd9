/*
 * Turns text into a square QR code bitmap with black modules on white, encoded as UTF-8 with a
 * one-module quiet zone. Empty text, a size of zero or less, or any failure while encoding returns
 * null instead of throwing.
 */
package com.renvavik.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR code (ZXing) como Bitmap quadrado, preto sobre branco.
 */
public final class QrCodeUtil {
    private QrCodeUtil() {}

    /**
     * @return null for empty text or when the text does not fit a QR code
     */
    @Nullable
    public static Bitmap encode(String text, int sizePx) {
        if (text == null || text.isEmpty() || sizePx <= 0) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            // The size is read back from the matrix because ZXing can return a matrix larger than
            // sizePx when the code needs more pixels.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixels are stored row by row, so with w = 200 the point (3, 1) goes to index
                    // 203.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // Covers WriterException, for example when the text is too long for a QR code, and any
            // other encoder error.
            return null;
        }
    }
}
