/*
 * Downloads images over HTTP on a three-thread pool and sets them on an ImageView on its UI
 * thread. The view's tag records the latest requested key, so a result that arrives after the view
 * was asked for another image is dropped. On success an optional callback runs after the bitmap is
 * set; failures are silent and leave the view unchanged.
 */
package com.renvavik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class WebImageLoader {
    /**
     * One shared client and pool serve every load.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final ExecutorService EXEC = Executors.newFixedThreadPool(3);

    private WebImageLoader() {}

    public static void load(ImageView view, String pathOrUrl) {
        load(view, pathOrUrl, null, false);
    }

    public static void load(ImageView view, String pathOrUrl, @Nullable Runnable onSuccess) {
        load(view, pathOrUrl, onSuccess, false);
    }

    /**
     * @param blurForLegacyApi borra o bitmap apenas em Android &lt; 12 (API 31+ usa
     *                         {@link android.graphics.RenderEffect} na {@link ImageView}).
     */
    public static void load(ImageView view, String pathOrUrl, @Nullable Runnable onSuccess, boolean blurForLegacyApi) {
        if (view == null) return;
        String requestKey = pathOrUrl != null ? pathOrUrl.trim() : "";
        // The tag is set before any early return, so even a cleared request invalidates an earlier
        // load still in flight.
        view.setTag(requestKey);
        if (requestKey.isEmpty()) {
            view.setImageDrawable(null);
            return;
        }
        // The trimmed key is resolved to a full URL here, while the tag keeps the unresolved key
        // for the later comparison.
        String url = MotoraUploadUrls.resolve(requestKey);
        EXEC.execute(() -> {
            Bitmap bmp = fetchBitmap(url);
            if (bmp == null) return;
            if (blurForLegacyApi && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Bitmap blurred = ImageBlurUtil.blurForAvatar(bmp);
                // The original bitmap is recycled only when blurring produced a different,
                // non-null bitmap; otherwise it is shown unblurred.
                if (blurred != bmp && blurred != null) {
                    if (!bmp.isRecycled()) {
                        bmp.recycle();
                    }
                    bmp = blurred;
                }
            }
            Bitmap finalBmp = bmp;
            view.post(() -> {
                Object tag = view.getTag();
                // Stale results are discarded: the bitmap is applied and onSuccess called only if
                // the tag still equals this request's key.
                if (tag != null && requestKey.equals(String.valueOf(tag).trim())) {
                    view.setImageBitmap(finalBmp);
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            });
        });
    }

    private static Bitmap fetchBitmap(String url) {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).get().build()).execute()) {
            // A non-2xx status, empty body, network error or undecodable bytes all yield null,
            // which the caller treats as no image.
            if (!response.isSuccessful() || response.body() == null) return null;
            byte[] bytes = response.body().bytes();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ignored) {
            return null;
        }
    }
}
