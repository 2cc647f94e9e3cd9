/*
 * Tests what the passenger sees after a finished ride. The home opens the rating screen, the
 * rating is saved field by field, and then the receipt dialog ends the pending receipt check. A
 * skipped rating is recorded as done with no scores. paidRide sets up the finished ride on the
 * test server through the driver side, and session reads the app's session store.
 */
package com.renvavik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.data.SessionStore;
import com.renvavik.ui.passenger.PassengerHomeActivity;
import com.renvavik.ui.passenger.PassengerRatingActivity;
import com.renvavik.ui.passenger.PassengerRatingLauncher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: after a completed ride, the rating screen once, then the receipt notice. */
@RunWith(RobolectricTestRunner.class)
public class PassengerAfterRideTest {

    /**
     * Starts as the passenger, creates a ride with an offer, has the driver accept that offer and
     * finish the ride, and returns the ride id.
     */
    private int paidRide() throws Exception {
        Pax.start("passageiro@motora.test");
        int rideId = Pax.rideWithOffer();
        Pax.driver("driver_respond_offer", "offer_id", String.valueOf(Pax.offerId()),
                "ride_id", String.valueOf(rideId), "decision", "accept");
        Pax.driverFinishes(rideId);
        return rideId;
    }

    private static SessionStore session() {
        return ((MotoraApp) RuntimeEnvironment.getApplication()).getSessionStore();
    }

    @Test
    public void ratingOnceThenReceipt() throws Exception {
        int rideId = paidRide();
        // Como a tela da corrida deixa ao terminar.
        session().setPendingReceiptPoll(true);
        session().setPendingRatingPoll(true);
        ActivityController<PassengerHomeActivity> home = Robolectric.buildActivity(PassengerHomeActivity.class).setup();
        // With both flags set, the home opens the rating screen first and records this ride as the
        // last one prompted.
        PassengerRatingActivity rating = Pax.next(home.get(), PassengerRatingActivity.class);
        assertEquals(rideId, session().getLastRatingPromptRideId());
        assertTrue(((TextView) rating.findViewById(R.id.txtRatingHint)).getText().toString().contains("Bruno"));
        // Submitting after Yes with no stars set is refused with a toast that holds the form hint.
        rating.findViewById(R.id.btnRatingYes).performClick();
        rating.findViewById(R.id.btnRatingSubmit).performClick();
        assertEquals(rating.getString(R.string.pax_rating_form_hint),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((RatingBar) rating.findViewById(R.id.ratingCleanliness)).setRating(5);
        ((RatingBar) rating.findViewById(R.id.ratingEducation)).setRating(4);
        ((RatingBar) rating.findViewById(R.id.ratingTraffic)).setRating(3);
        rating.findViewById(R.id.btnRatingSubmit).performClick();
        Pax.tick(rating::isFinishing);
        JSONObject ride = StubTestSupport.server().store().byId("rides", rideId);
        assertEquals(4, ride.getJSONObject("rating").getInt("q_educacao"));

        // De volta à Home: o comprovante aparece e a consulta pós-corrida termina.
        home.pause().resume();
        Pax.tick(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog receipt = (AlertDialog) ShadowDialog.getLatestDialog();
        receipt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the receipt clears the pending receipt poll.
        assertFalse(session().isPendingReceiptPoll());
    }

    @Test
    public void skippingIsRecorded() throws Exception {
        int rideId = paidRide();
        // A null pending entry is not valid for the launcher.
        assertFalse(PassengerRatingLauncher.isValid(null));
        // Only ride_id is set on the pending entry used to build the rating intent.
        JSONObject pending = new JSONObject().put("ride_id", rideId);
        PassengerRatingActivity rating = Robolectric.buildActivity(PassengerRatingActivity.class,
                PassengerRatingLauncher.buildIntent(RuntimeEnvironment.getApplication(), pending)).setup().get();
        rating.onBackPressed(); // Back and the toolbar arrow answer as "Agora não"
        Pax.tick(rating::isFinishing);
        JSONObject ride = StubTestSupport.server().store().byId("rides", rideId);
        // Skipping marks rating_done on the ride but writes no rating object.
        assertTrue(ride.getBoolean("rating_done"));
        assertFalse(ride.has("rating"));
    }
}
