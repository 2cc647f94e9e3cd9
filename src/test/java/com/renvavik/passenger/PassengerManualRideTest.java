/*
 * Checks the passenger's side of a manual ride that a driver opened. The test inserts an opening
 * row directly into the stub server's store, then starts the confirm activity with the opening's
 * token. The test asserts on the same row object after the server acts, so its status, code and
 * ride_id reflect the server's changes. Confirming sends a code, a wrong code is refused, and the
 * right code creates the ride and opens the active-ride screen.
 */
package com.renvavik.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.stub.Store;
import com.renvavik.ui.passenger.PassengerActiveRideActivity;
import com.renvavik.ui.passenger.PassengerManualRideConfirmActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the manual ride a driver opened, confirmed by the passenger with a 6-digit code. */
@RunWith(RobolectricTestRunner.class)
public class PassengerManualRideTest {

    @Test
    public void passengerConfirmsDriversManualRideWithCode() throws Exception {
        Pax.start("passageiro@motora.test");
        // The store reference is kept because the test both seeds rows in it and reads the
        // server's writes back from it.
        Store store = StubTestSupport.server().store();
        // Como driver_manual_ride_send a deixa.
        JSONObject opening = store.insert("manual_openings", new JSONObject().put("token", "tk-abc")
                .put("driver_id", 2).put("origin_text", "Rodoviária Internacional")
                .put("destination_text", "Aeroporto Internacional").put("distance_km", 14.2)
                .put("agreed_price", 45.0).put("passenger_name", "Ana Souza")
                .put("passenger_phone", "11990000001").put("passenger_email", "passageiro@motora.test")
                .put("status", "sent"));
        // The token extra must match the inserted row's token, or the page finds no opening.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PassengerManualRideConfirmActivity.class)
                .putExtra("manual_ride_token", "tk-abc");
        PassengerManualRideConfirmActivity a = Robolectric.buildActivity(PassengerManualRideConfirmActivity.class, i)
                .setup().get();
        TextView driver = a.findViewById(R.id.vDriver);
        // Driver details load asynchronously from driver_id 2, so the wait holds until the name
        // appears.
        Pax.tick(() -> driver.getText().toString().contains("Bruno Lima"));
        // The total is shown in Brazilian format, with a decimal comma.
        assertTrue(((TextView) a.findViewById(R.id.vTotal)).getText().toString().contains("45,00"));
        // The code entry stays hidden until the passenger confirms.
        assertEquals(View.GONE, a.findViewById(R.id.codeBlock).getVisibility());
        a.findViewById(R.id.btnConfirm).performClick();
        Pax.tick(() -> a.findViewById(R.id.codeBlock).getVisibility() == View.VISIBLE);
        // Confirming moves the opening to code_sent and gives it a code, which the next steps
        // read.
        assertEquals("code_sent", opening.getString("status"));
        EditText code = a.findViewById(R.id.fCode);
        TextView msg = a.findViewById(R.id.manualMsg);
        // Worked example: if the real code is "000000" the test types "111111", otherwise
        // "000000", so the typed value always differs from it.
        code.setText("000000".equals(opening.getString("code")) ? "111111" : "000000");
        a.findViewById(R.id.btnVerify).performClick();
        // The refusal is shown in the page's message view, not as a toast.
        Pax.tick(() -> msg.getText().toString().equals("Código inválido."));
        code.setText(opening.getString("code"));
        a.findViewById(R.id.btnVerify).performClick();
        Pax.next(a, PassengerActiveRideActivity.class);
        // The right code makes the server write ride_id into the opening, linking it to the new
        // ride.
        JSONObject ride = store.byId("rides", opening.getInt("ride_id"));
        assertEquals(1, ride.getInt("passenger_id"));
        assertEquals(2, ride.getInt("driver_id"));
        // The ride takes the agreed price from the opening as its total.
        assertEquals(45.0, ride.getDouble("price_total"), 0.001);
        assertEquals("confirmed", opening.getString("status"));
    }
}
