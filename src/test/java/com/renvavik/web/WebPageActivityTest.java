/*
 * Tests WebPageActivity against the test server. It loads the path from its extras, adds the
 * session cookie unless in guest mode, and walks back through WebView history. Its WebViewClient
 * sends links with a native screen to that screen by role and handles the logout link. The guest
 * login page hands a session made on the site's own form to the app's home. Links are fed in as
 * hand-built requests, and results are read from started intents and CookieManager.
 */
package com.renvavik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.data.SessionStore;
import com.renvavik.ui.LoginActivity;
import com.renvavik.ui.WebPageActivity;
import com.renvavik.ui.driver.DriverFinancialActivity;
import com.renvavik.ui.passenger.PassengerHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class WebPageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubTestSupport.reset();
    }

    /**
     * The given extras are copied onto an explicit intent, and setup() runs the whole start
     * lifecycle before the page is returned.
     */
    private WebPageActivity open(Intent extras) {
        Intent i = new Intent(app, WebPageActivity.class).putExtras(extras);
        ActivityController<WebPageActivity> c = Robolectric.buildActivity(WebPageActivity.class, i);
        return c.setup().get();
    }

    private static WebResourceRequest link(String url) {
        // The request looks like a user tap on a main-frame GET link, with no redirect and no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static SessionStore session() {
        return ((MotoraApp) RuntimeEnvironment.getApplication()).getSessionStore();
    }

    @Test
    public void loadsThePathWithTheSessionCookieAndBackWalksHistory() {
        StubTestSupport.login("passageiro@motora.test");
        WebPageActivity a = open(new Intent().putExtra("path", "index.php").putExtra("title", "Início"));
        WebView web = a.findViewById(R.id.webView);
        // The path is resolved against the server's base URL.
        String url = StubTestSupport.server().baseUrl() + "/index.php";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The cookie for that URL must carry PHPSESSID equal to the app's session id.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("PHPSESSID=" + session().getSessionId()));

        ShadowWebView sw = shadowOf(web);
        // When the WebView reports history, back calls goBack once and the activity stays open.
        sw.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(a.isFinishing());
    }

    @Test
    public void guestModeSendsNoSessionCookie() {
        StubTestSupport.login("passageiro@motora.test");
        // Cookies are cleared first, so any PHPSESSID found afterwards could only come from
        // opening the guest page. getCookie gives null when none is set.
        CookieManager.getInstance().removeAllCookies(null);
        open(new Intent().putExtra("path", "auth.php").putExtra("guest", true));
        String cookies = CookieManager.getInstance().getCookie(StubTestSupport.server().baseUrl() + "/auth.php");
        assertTrue(cookies == null || !cookies.contains("PHPSESSID"));
    }

    @Test
    public void nativeLinksOpenTheirScreenBehindTheRoleGate() {
        StubTestSupport.login("motorista@motora.test");
        WebPageActivity a = open(new Intent().putExtra("path", "index.php"));
        WebView web = a.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // True means the link was handled natively, and the driver's financial screen is started.
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://rides.example/motora/driver-financeiro.php")));
        assertEquals(DriverFinancialActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // a passenger page asked by a driver lands on the driver's own home, not the page
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://rides.example/motora/passenger-financeiro.php")));
        // The name is compared as a string rather than as a class reference.
        assertEquals("com.renvavik.ui.driver.DriverHomeActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // a page the app has no screen for stays in the WebView
        assertFalse(client.shouldOverrideUrlLoading(web, link(StubTestSupport.server().baseUrl() + "/sobre.php")));
        assertNull(shadowOf(a).getNextStartedActivity());

        // The logout link ends the app session and opens the login screen.
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://rides.example/motora/auth.php?logout=1")));
        assertFalse(session().isLoggedIn());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void siteLoginIsHandedToTheApp() throws Exception {
        String base = StubTestSupport.server().baseUrl();
        // No one is logged in here. Guest mode and try_native_after_auth make the page check for a
        // site login after each page load.
        WebPageActivity a = open(new Intent().putExtra("path", "auth.php")
                .putExtra("guest", true).putExtra("try_native_after_auth", true));
        WebView web = a.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // the page finished before any login: the app stays on the page
        client.onPageFinished(web, base + "/auth.php");
        // The pause and the waitUntil pass give any check started by the first page finish time to
        // end before the test asserts that nothing was started.
        Thread.sleep(300);
        StubTestSupport.waitUntil(() -> true);
        assertNull(shadowOf(a).getNextStartedActivity());

        // the user logs in on the site's form, as the WebView would post it
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(base + "/auth.php")
                .post(new FormBody.Builder().add("email", "passageiro@motora.test").add("password", "senha123").build())
                .build()).execute()) {
            // The login is posted straight to the server, and its Set-Cookie is stored for the
            // base URL as the WebView would store it.
            String cookie = r.header("Set-Cookie");
            CookieManager.getInstance().setCookie(base, cookie);
        }
        // This time the page finish finds the site session. The app takes it over, records the
        // passenger role and opens the passenger home.
        client.onPageFinished(web, base + "/auth.php");
        StubTestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(PassengerHomeActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("passageiro", session().getRole());
        assertTrue(session().isLoggedIn());
    }
}
