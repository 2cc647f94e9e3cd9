/*
 * Gives the passenger tests their shared steps: resetting and logging in, clock-advancing waits,
 * picking list items, following activity starts, and acting as the driver over raw HTTP. The
 * driver's calls keep their own session cookie in COOKIES, apart from the app's client session, so
 * a test can drive both sides of a ride. start must come first in a test because it clears those
 * cookies along with the server state.
 */
package com.renvavik.passenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.MotoraApp;
import com.renvavik.StubTestSupport;
import com.renvavik.data.MotoraApiClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared steps of the passenger tests: clock-advancing waits, list clicks and the driver's side. */
final class Pax {
    /**
     * Session cookie per email for as(); an empty value marks a login in progress or one whose
     * response set no cookie.
     */
    private static final Map<String, String> COOKIES = new HashMap<>();

    private Pax() {
    }

    /** Resets the stand-in, forgets the driver's session and logs the passenger in. */
    static void start(String passengerEmail) {
        // Server state is reset before the login, so the login runs against the fresh data.
        StubTestSupport.reset();
        COOKIES.clear();
        StubTestSupport.login(passengerEmail);
    }

    /** Like StubTestSupport.waitUntil, but moves the clock on so debounced and polled work runs. */
    static void tick(BooleanSupplier cond) {
        // Ten seconds of wall-clock time; the fake clock advanced below does not count toward it.
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in 10 s");
            // Each round moves the main looper's clock 100 ms ahead and runs posted and delayed
            // tasks that are due, which is what fires debounces and polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep lets background threads, such as HTTP calls to the stub
                // server, make progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The item view at pos, after laying the list out. */
    static View item(RecyclerView rv, int pos) {
        // The list is measured 1080 px wide and with unbounded height so every item gets laid out;
        // without layout, findViewByPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        View v = rv.getLayoutManager().findViewByPosition(pos);
        assertNotNull("no item " + pos, v);
        return v;
    }

    /** Waits until the activity starts c (permission requests aside), then builds it. */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        // A one-slot array lets the lambda below store the match.
        Intent[] hit = new Intent[1];
        tick(() -> {
            // Every queued start is drained and non-matching ones, such as permission requests,
            // are dropped; if several match, the last one wins.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) hit[0] = i;
            }
            return hit[0] != null;
        });
        // The activity is built from the intent that was actually sent, so its extras reach it.
        return Robolectric.buildActivity(c, hit[0]).setup().get();
    }

    /** An API call as another user (the driver), with its own PHPSESSID, straight to the stand-in. */
    static JSONObject as(String email, String action, String... kv) throws Exception {
        if (!COOKIES.containsKey(email)) {
            // The empty entry is put in first, so the nested app_login call below skips this
            // branch instead of recursing.
            COOKIES.put(email, "");
            JSONObject r = as(email, "app_login", "email", email, "password", "senha123");
            if (!r.optBoolean("ok")) fail("login " + email);
        }
        StringBuilder body = new StringBuilder();
        // Keys and values come in pairs, and an odd trailing key is ignored; only values are
        // URL-encoded, e.g. ("ride_id","7","note","a b") gives "ride_id=7&note=a+b".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(StubTestSupport.server().baseUrl()
                + "/api.php?action=" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (!COOKIES.get(email).isEmpty()) c.setRequestProperty("Cookie", COOKIES.get(email));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String set = c.getHeaderField("Set-Cookie");
        // Only the name=value part before the first ';' is kept as the cookie to send back.
        if (set != null) COOKIES.put(email, set.split(";")[0]);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // For statuses of 400 and up the error stream is read, so JSON error bodies are still
        // parsed and returned.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(buf);
        }
        return new JSONObject(buf.toString("UTF-8"));
    }

    static JSONObject driver(String action, String... kv) throws Exception {
        JSONObject r = as("motorista@motora.test", action, kv);
        // Fails the test with the server's error text whenever the driver call is not ok.
        if (!r.optBoolean("ok")) fail(action + ": " + r.optString("error"));
        return r;
    }

    /** With the driver online, the passenger (through the app's client) asks for a car ride. */
    static int rideWithOffer() throws Exception {
        // The driver must be online before the passenger creates the ride, so it can receive an
        // offer.
        driver("driver_set_online", "is_online", "1");
        // This goes through the app's own client rather than as(), with a fixed route and price
        // data and confirm set.
        MotoraApiClient.ApiResult r = ((MotoraApp) RuntimeEnvironment.getApplication()).getApiClient()
                .passengerCreateRide(MotoraApiClient.params("category", "carro", "type", "normal",
                        "origin", "Rodoviária Internacional", "destination", "Catedral São João Batista",
                        "origin_lat", "-25.5147", "origin_lng", "-54.5604", "destination_lat", "-25.5398",
                        "destination_lng", "-54.5843", "distance_km", "4.6", "payment_method", "dinheiro",
                        "confirm", "1"));
        if (!r.ok) fail("create ride: " + r.error);
        return r.json.optInt("ride_id");
    }

    static int offerId() throws Exception {
        // Takes the first offer the driver lists, so it assumes one exists.
        return driver("driver_list_offers").getJSONArray("offers").getJSONObject(0).getInt("offer_id");
    }

    /** The driver takes the assigned ride to the end and confirms the payment. */
    static void driverFinishes(int rideId) throws Exception {
        String id = String.valueOf(rideId);
        // The driver's status steps run in this order, each on the same ride, before the payment
        // is confirmed.
        for (String a : new String[]{"driver_arrived_pickup", "driver_passenger_boarded", "driver_start_trip",
                "driver_complete_ride"}) {
            driver(a, "ride_id", id);
        }
        driver("driver_confirm_payment", "ride_id", id, "payment_received", "dinheiro");
    }
}
