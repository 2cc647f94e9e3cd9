/*
 * Exercises the standalone ride-request form from typed origin and destination. One test previews,
 * calls and checks that the stored ride matches the preview. The other logs in a passenger with a
 * pending fee and expects the call to lead to the financial page, with no searching ride created.
 */
package com.renvavik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.ui.passenger.PassengerActiveRideActivity;
import com.renvavik.ui.passenger.PassengerFinancialActivity;
import com.renvavik.ui.passenger.PassengerRideRequestActivity;
import com.renvavik.util.JsonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the ride-request page, started directly, previews and calls a ride from typed places; pending fees refuse it. */
@RunWith(RobolectricTestRunner.class)
public class PassengerRideRequestFormTest {

    @Test
    public void formPreviewsAndCallsRide() throws Exception {
        Pax.start("passageiro2@motora.test");
        // The activity is built after Pax.start, so it runs with that passenger's session.
        PassengerRideRequestActivity a = Robolectric.buildActivity(PassengerRideRequestActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.fOrigin)).setText("Hospital Municipal");
        ((EditText) a.findViewById(R.id.fDestination)).setText("Marco das Três Fronteiras");
        a.findViewById(R.id.btnPreview).performClick();
        TextView info = a.findViewById(R.id.previewInfo);
        // The preview is fetched asynchronously; the wait holds until a price is shown.
        Pax.tick(() -> info.getText().toString().contains("R$"));
        a.findViewById(R.id.btnCall).performClick();
        Pax.next(a, PassengerActiveRideActivity.class);
        // After handing over to the active-ride screen, the form finishes itself.
        assertTrue(a.isFinishing());
        JSONObject ride = StubTestSupport.server().store().where("rides", r -> "PROCURANDO_MOTORISTA".equals(r.optString("status"))).get(0);
        assertEquals(6, ride.getInt("passenger_id"));
        assertTrue(info.getText().toString().contains("km"));
        // Typed places are looked up as the preview does: the ride costs what was previewed.
        assertTrue(info.getText().toString().contains(JsonUtil.money(ride.getDouble("price_total"))));
        assertEquals("Hospital Municipal", ride.getString("origin_text"));
    }

    @Test
    public void pendingDebtSendsToFinancialPage() throws Exception {
        Pax.start("passageiro3@motora.test"); // seeded with a pending fee
        PassengerRideRequestActivity a = Robolectric.buildActivity(PassengerRideRequestActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.fOrigin)).setText("Hospital Municipal");
        ((EditText) a.findViewById(R.id.fDestination)).setText("Marco das Três Fronteiras");
        // Call is pressed with no preview first; the pending fee must stop it anyway.
        a.findViewById(R.id.btnCall).performClick();
        Pax.next(a, PassengerFinancialActivity.class);
        // The pending fee leaves no ride searching for a driver.
        assertTrue(StubTestSupport.server().store().where("rides", r -> "PROCURANDO_MOTORISTA".equals(r.optString("status"))).isEmpty());
    }
}
