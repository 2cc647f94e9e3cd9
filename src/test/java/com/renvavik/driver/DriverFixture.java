package com.renvavik.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renvavik.MotoraApp;
import com.renvavik.StubTestSupport;
import com.renvavik.util.DriverNavigation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** What the driver tests share: the passenger's side over HTTP, rides, sliders and started screens. */
abstract class DriverFixture {
    static final String DRIVER = "motorista@motora.test";
    MotoraApp app;
    private String paxCookie;

    @Before
    public void setUpRide() throws Exception {
        StubTestSupport.reset();
        app = (MotoraApp) RuntimeEnvironment.getApplication();
        // DriverNavigation drops a launch within 2.5 s of the last one, across tests too.
        Field last = DriverNavigation.class.getDeclaredField("lastActiveRideNavMs");
        last.setAccessible(true);
        last.setLong(null, 0L);
        DriverNavigation.setActiveRideVisible(false);
        paxCookie = null;
        pax("app_login", "email", "passageiro@motora.test", "password", "senha123");
    }

    /** One passenger-app request (own session). */
    JSONObject pax(String action, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubTestSupport.server().baseUrl()
                + "/api.php?action=" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (paxCookie != null) c.setRequestProperty("Cookie", paxCookie);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String cookie = c.getHeaderField("Set-Cookie");
        if (cookie != null) paxCookie = cookie.split(";")[0];
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A passenger ride near the seeded driver; extra fields replace or add to the defaults. */
    int createRide(String... extra) throws Exception {
        List<String> kv = new ArrayList<>(Arrays.asList("origin", "Av. Brasil, 100", "destination", "Rua Rui Barbosa, 50",
                "origin_lat", "-25.517", "origin_lng", "-54.586", "destination_lat", "-25.540", "destination_lng", "-54.570",
                "category", "carro", "type", "normal", "payment_method", "dinheiro"));
        kv.addAll(Arrays.asList(extra));
        JSONObject r = pax("passenger_create_ride", kv.toArray(new String[0]));
        assertTrue(r.toString(), r.optBoolean("ok"));
        return r.optInt("ride_id");
    }

    /** Logs the driver in and puts him online on the server and in the app's session. */
    void goOnline() {
        StubTestSupport.login(DRIVER);
        assertTrue(app.getApiClient().setDriverOnline(true).ok);
        app.getSessionStore().setDriverOnline(true);
    }

    /** A ride created by the passenger and accepted by the online driver. */
    int acceptedRide(String... extra) throws Exception {
        goOnline();
        int id = createRide(extra);
        JSONArray offers = app.getApiClient().driverListOffers().json.optJSONArray("offers");
        JSONObject offer = offers.optJSONObject(0);
        assertTrue(app.getApiClient().driverRespondOffer(offer.optInt("offer_id"), id, true).ok);
        return id;
    }

    JSONObject ride(int id) {
        return StubTestSupport.server().store().byId("rides", id);
    }

    String paxStatus() throws Exception {
        JSONObject r = pax("passenger_current_ride").optJSONObject("ride");
        return r == null ? "" : r.optString("status");
    }

    /** Lets the 4 s polls of the screens and the service run once more. */
    static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Advances the clock in steps (the screens' polls reschedule when an answer arrives) until cond holds. */
    static void pollUntil(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(30);
        }
        assertTrue("condition not reached while polling", cond.getAsBoolean());
    }

    /** The single-thread executor a screen or service runs its requests on. */
    static ExecutorService executor(Object owner) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField("executor");
        f.setAccessible(true);
        return (ExecutorService) f.get(owner);
    }

    /** Drags a slider's knob by dx pixels and lets go. */
    static void slide(View slider, int knobId, float dx) {
        View root = slider.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        View knob = slider.findViewById(knobId);
        long t = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, dx, 0, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, dx, 0, 0));
    }

    /** Whether the activity has started the screen (other started screens are skipped). */
    static boolean started(Activity a, Class<?> screen) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return true;
        }
        return false;
    }
}
