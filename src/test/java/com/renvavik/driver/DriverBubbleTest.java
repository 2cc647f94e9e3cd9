/*
 * Exercises DriverFloatingBubbleService and the offer popup of DriverOfferOverlayManager while no
 * activity is open, with the driver online through DriverFixture. The service is started directly
 * with Robolectric and polls offers; a new offer appears in a window added to the window manager,
 * and popupButton finds its buttons among the views that manager holds. Holding the server store's
 * monitor keeps a request from being answered, which lets the tests check how a late answer is
 * handled after the popup changed or the service was destroyed.
 */
package com.renvavik.driver;

import static com.renvavik.StubTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.service.DriverFloatingBubbleService;
import com.renvavik.ui.driver.DriverActiveRideActivity;
import com.renvavik.ui.driver.DriverOffer;
import com.renvavik.util.DriverOfferOverlayManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

/** With the app in the background, the bubble service polls and the offer popup rejects or accepts. */
@RunWith(RobolectricTestRunner.class)
public class DriverBubbleTest extends DriverFixture {

    private View popupButton(int id) {
        // Robolectric records every view added through the WindowManager; the popup is searched
        // there because it belongs to no activity.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            View b = v.findViewById(id);
            if (b != null) return b;
        }
        // Fails the test when no added window holds the button.
        throw new AssertionError("no offer popup");
    }

    @Test
    public void theBubblePopupRejectsAndAcceptsNewOffers() throws Exception {
        goOnline();
        // Overlay drawing is allowed so the service may show its popup.
        ShadowSettings.setCanDrawOverlays(true);
        // Offers listed before were already seen (the known keys of an earlier run).
        app.getSessionStore().setKnownOfferKeys("0:0");
        int rejected = createRide();
        // startCommand(0, 1) passes no flags and start id 1, as the system would for a first
        // start.
        Robolectric.buildService(DriverFloatingBubbleService.class).create().startCommand(0, 1);
        waitUntil(() -> DriverOfferOverlayManager.get().isShowing());
        assertEquals(rejected, DriverOfferOverlayManager.get().getCurrentOffer().rideId);
        // The device vibrates when the new offer pops up.
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        // An offer built from an empty JSON object, used only as a distinct instance for the
        // assertSame below.
        DriverOffer other = DriverOffer.fromJson(new JSONObject());
        synchronized (StubTestSupport.server().store()) {
            popupButton(R.id.btnOfferOverlayReject).performClick();
            // Another offer shows while the rejection waits on the server; its answer leaves that one.
            DriverOfferOverlayManager.get().show(app, other, null);
            // Idling runs the click's queued main-thread work while the store is still locked, so
            // the reject request is waiting on the server when the other offer takes the popup.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The late rejection is still recorded in the session, but the popup keeps the other offer
        // instead of being closed by that answer.
        waitUntil(() -> app.getSessionStore().isRideRejected(rejected));
        assertSame(other, DriverOfferOverlayManager.get().getCurrentOffer());
        DriverOfferOverlayManager.get().dismissNow();
        waitUntil(() -> !DriverOfferOverlayManager.get().isShowing());
        // The server's offer row for the rejected ride is marked rejected.
        assertEquals("rejected", com.renvavik.StubTestSupport.server().store()
                .find("ride_offers", "ride_id", rejected).optString("status"));

        // Cancelling the rejected ride keeps it out of the next poll, so the popup can only show
        // the new ride.
        pax("passenger_cancel_ride", "ride_id", String.valueOf(rejected));
        int accepted = createRide("destination", "Av. das Cataratas, 900");
        pollUntil(() -> DriverOfferOverlayManager.get().isShowing());
        popupButton(R.id.btnOfferOverlayAccept).performClick();
        waitUntil(() -> !DriverOfferOverlayManager.get().isShowing());
        // User 2 is the seeded driver the other driver tests also expect.
        assertEquals(2, ride(accepted).optInt("driver_id"));
        // Accepting from the popup launches the active ride screen through the application.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DriverActiveRideActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aRefreshThatStartsTheServiceAlsoPolls() throws Exception {
        goOnline();
        int id = createRide();
        Intent refresh = new Intent(app, DriverFloatingBubbleService.class)
                .setAction(DriverFloatingBubbleService.ACTION_REFRESH);
        // A start carrying ACTION_REFRESH must poll too; the proof is that the known offer keys
        // end with ":" plus the new ride's id.
        Robolectric.buildService(DriverFloatingBubbleService.class, refresh).create().startCommand(0, 1);
        waitUntil(() -> app.getSessionStore().getKnownOfferKeys().endsWith(":" + id));
    }

    @Test
    public void aPollAnsweredAfterTheServiceStoppedPollsNoMore() throws Exception {
        goOnline();
        ServiceController<DriverFloatingBubbleService> c = Robolectric.buildService(DriverFloatingBubbleService.class);
        synchronized (StubTestSupport.server().store()) {
            // Inside the lock, the first poll starts and blocks on the store, and the service is
            // destroyed before that request is answered.
            c.create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle(); // the first poll waits on the server
            c.destroy();
        }
        // After the lock is released, the executor is awaited and the clock advanced; the test
        // asserts nothing here and fails only if something throws, since the late answer must not
        // schedule more polls.
        executor(c.get()).awaitTermination(10, TimeUnit.SECONDS);
        poll();
    }
}
