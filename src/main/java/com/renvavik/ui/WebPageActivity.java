/*
 * Shows a server page in a WebView, optionally carrying the app's stored session id as a PHPSESSID
 * cookie so the page opens already logged in. onCreate builds the URL from the path extra, seeds
 * the cookie, then installs a client that intercepts logout links and links that map to a native
 * screen. When the try-native flag is set, each finished page load hands its URL to a background
 * single-thread executor that tries to adopt the web session. On success it replaces the whole
 * task with the home screen for the returned role.
 */
package com.renvavik.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.util.AuthWebHelper;
import com.renvavik.util.MotoraLinkRouter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Carga una página PHP dentro de WebView (misma sesión si se pasó PHPSESSID). */
public class WebPageActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; a missing path falls back to index.php, and a missing
     * guest or try-native flag counts as false.
     */
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_GUEST = "guest";
    public static final String EXTRA_TRY_NATIVE_AFTER_AUTH = "try_native_after_auth";

    /**
     * One worker thread, so session adoption attempts run off the UI thread and one after another;
     * it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Read once in onCreate and checked on every onPageFinished.
     */
    private boolean tryNativeAfterAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        MaterialToolbar toolbar = findViewById(R.id.webToolbar);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.webProgress);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(v -> finish());

        MotoraApp app = (MotoraApp) getApplication();
        MotoraApiClient api = app.getApiClient();
        SessionStore store = app.getSessionStore();

        boolean guestMode = getIntent().getBooleanExtra(EXTRA_GUEST, false);
        tryNativeAfterAuth = getIntent().getBooleanExtra(EXTRA_TRY_NATIVE_AFTER_AUTH, false);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        if (path == null) path = "index.php";
        String url = api.webUrl(path);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        String sid = store.getSessionId();
        // In guest mode, or with no stored id, no cookie is injected and the page loads with
        // whatever cookies the CookieManager already holds.
        if (!guestMode && sid != null && !sid.isEmpty()) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host != null) {
                String cookie = "PHPSESSID=" + sid + "; path=/";
                cm.setCookie("https://" + host, cookie);
                cm.setCookie("http://" + host, cookie);
            }
        }
        // Persists the cookie store before the first load so the session cookie is in place.
        cm.flush();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String pageUrl = uri.toString();
                // A logout link clears the stored session and restarts at the login screen with
                // the task cleared, so back cannot return here; returning true keeps the WebView
                // from loading that link.
                if (pageUrl.contains("auth.php") && pageUrl.contains("logout=1")) {
                    store.clear();
                    Intent intent = new Intent(WebPageActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    return true;
                }
                if (MotoraLinkRouter.isMotoraUrl(uri)) {
                    Intent nativeIntent = MotoraLinkRouter.route(WebPageActivity.this, uri, store);
                    if (nativeIntent != null && nativeIntent.getComponent() != null) {
                        String cls = nativeIntent.getComponent().getClassName();
                        // If the router resolves back to this same activity, fall through and load
                        // in place instead of stacking another copy.
                        if (!WebPageActivity.class.getName().equals(cls)) {
                            startActivity(nativeIntent);
                            return true;
                        }
                    }
                }
                // False lets the WebView load the link itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String loadedUrl, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                progressBar.setVisibility(View.GONE);
                // Checking after every page lets a login finished inside the web flow be picked up
                // as soon as its page loads.
                if (tryNativeAfterAuth) {
                    tryAdoptWebSession(loadedUrl, api, store);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });
        webView.loadUrl(url);
    }

    private void tryAdoptWebSession(String loadedUrl, MotoraApiClient api, SessionStore store) {
        executor.execute(() ->
                AuthWebHelper.tryAdoptSessionFromWeb(this, api, store, loadedUrl,
                        new AuthWebHelper.SessionAdoptedListener() {
                            @Override
                            public void onAdopted(String role) {
                                // Starting the home screen and finishing must happen on the UI
                                // thread, so the callback hops there first.
                                runOnUiThread(() -> {
                                    Intent home = AuthWebHelper.homeIntentForRole(WebPageActivity.this, role);
                                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(home);
                                    finish();
                                });
                            }

                            @Override
                            public void onNotLoggedIn() {
                                // seguir en WebView
                            }
                        }));
    }

    @Override
    protected void onDestroy() {
        // Drops queued adoption attempts and interrupts a running one when the screen goes away.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and only leaves the screen once there is nothing to go
        // back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
