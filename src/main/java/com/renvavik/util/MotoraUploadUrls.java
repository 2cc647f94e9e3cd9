package com.renvavik.util;

/** Sestaví plnou URL k souboru na serveru. */
public final class MotoraUploadUrls {
    private MotoraUploadUrls() {
    }

    /**
     * Null or blank input gives "", and absolute http(s) URLs pass through unchanged. Other paths
     * go under /public/ on the base, e.g. "a.jpg" becomes base + "/public/a.jpg". The base is read
     * on each call from the System property motora.uploads.base.
     */
    public static String resolve(String pathOrUrl) {
        if (pathOrUrl == null) {
            return "";
        }
        String s = pathOrUrl.trim();
        if (s.isEmpty()) {
            return "";
        }
        if (s.startsWith("http://") || s.startsWith("https://")) {
            return s;
        }
        String base = System.getProperty("motora.uploads.base", "https://uploads.example/app");
        if (!s.startsWith("/")) {
            s = "/" + s;
        }
        if (!s.startsWith("/public/")) {
            s = "/public" + s;
        }
        return base + s;
    }
}
