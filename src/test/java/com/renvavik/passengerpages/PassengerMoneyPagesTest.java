/*
 * Drives the passenger financial and deliveries pages through PaxPages and checks what they show
 * against the JSON rows of the test server's store. The financial test sums the unpaid debts to
 * predict the total line. It then reports one pending debt twice: an empty note is refused and the
 * row stays as it was, while a filled note marks the row reported and hides its button. The
 * deliveries test seeds a ride under way and edits its receiver. A short WhatsApp number is
 * rejected, and a valid one is written to the ride and appears in its change history.
 */
package com.renvavik.passengerpages;

import static com.renvavik.StubTestSupport.login;
import static com.renvavik.StubTestSupport.waitUntil;
import static com.renvavik.passengerpages.PaxPages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.util.JsonUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Financial and deliveries pages of passenger 1 against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PassengerMoneyPagesTest {

    /**
     * Each test starts from a reset store and a logged-in passenger 1, so rows one test edits
     * never carry over into the next.
     */
    @Before
    public void setUp() {
        StubTestSupport.reset();
        login("passageiro@motora.test");
    }

    @Test
    public void financialShowsTheDebtsAndReportsOnePaid() throws Exception {
        // The banner assertion and the report steps below both need at least one pending debt, and
        // this line guarantees one.
        store().byId("debts", 901).put("status", "pending"); // the seeds owe nothing that blocks rides
        // Every row of passenger 1 not marked paid counts as open, whatever its other status. The
        // page is expected to draw one card per open row.
        List<JSONObject> open = store().where("debts", d -> d.optInt("passenger_id") == 1 && !"paid".equals(d.optString("status")));
        double total = 0;
        // The expected total is the plain sum of the open amounts. For example, 12.5 and 7.5 give
        // 20.0, which JsonUtil.money formats into finance_total. The text must match exactly, so
        // any rounding or formatting difference fails the wait.
        for (JSONObject d : open) total += d.optDouble("amount");
        Activity a = menu(R.id.nav_financeiro);
        String totalText = a.getString(R.string.finance_total, JsonUtil.money(total));
        // The page fills itself asynchronously, so the exact total text serves as the sign that
        // loading has finished before the cards are counted.
        waitUntil(() -> text(a, R.id.totalPending).equals(totalText));
        LinearLayout cards = a.findViewById(R.id.debtsContainer);
        assertEquals(open.size(), cards.getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.blockBanner).getVisibility());

        JSONObject debt = null;
        View card = null;
        // The outer loop stops at the first card that matched a pending debt. The trailing space
        // in "Corrida #<id> " keeps ride 9 from matching a card for ride 90.
        for (int i = 0; i < cards.getChildCount() && card == null; i++) {
            for (JSONObject d : open) {
                if ("pending".equals(d.optString("status"))
                        && text(cards.getChildAt(i).findViewById(R.id.debtTitle)).startsWith("Corrida #" + d.optInt("ride_id") + " ")) {
                    debt = d;
                    card = cards.getChildAt(i);
                }
            }
        }
        // Neither a note nor a proof: the server refuses and the page says why.
        card.findViewById(R.id.debtPaidNoProofBtn).performClick();
        // An empty answer pressed with OK sends neither a note nor a proof.
        answerDialog("");
        waitUntil(() -> toast().equals("Informe uma observação ou envie o comprovante."));
        // debt is the store's own row, so reading it directly shows that the refused report left
        // its status unchanged.
        assertEquals("pending", debt.optString("status"));

        card.findViewById(R.id.debtPaidNoProofBtn).performClick();
        answerDialog("Paguei via PIX");
        // debt is reassigned in the loop above, so an effectively final copy is needed for the
        // lambda.
        JSONObject reported = debt;
        waitUntil(() -> "reported".equals(reported.optString("status")));
        assertEquals("Paguei via PIX", reported.optString("reported_note"));
        int rideId = reported.optInt("ride_id");
        // The card list is rebuilt after the report, so the card is found again by its title
        // instead of reusing the old view. The check passes once its meta line starts with
        // finance_proof_sent and its no-proof button is gone.
        waitUntil(() -> {
            for (int i = 0; i < cards.getChildCount(); i++) {
                View c = cards.getChildAt(i);
                if (text(c.findViewById(R.id.debtTitle)).startsWith("Corrida #" + rideId + " ")) {
                    return text(c.findViewById(R.id.debtMeta)).startsWith(a.getString(R.string.finance_proof_sent))
                            && c.findViewById(R.id.debtPaidNoProofBtn).getVisibility() == View.GONE;
                }
            }
            // No card with that title exists yet, so waitUntil keeps polling.
            return false;
        });
    }

    @Test
    public void deliveriesChangeTheReceiverOfOneUnderWay() throws Exception {
        // Ride 950 is a delivery under way for passenger 1 with a receiver already set. The checks
        // below expect it to be row 0 of the deliveries list.
        JSONObject ride = store().insert("rides", new JSONObject().put("id", 950).put("passenger_id", 1).put("driver_id", 5)
                .put("type", "entregas").put("status", "EM_ANDAMENTO").put("origin_text", "Rua A, 10")
                .put("destination_text", "Rua B, 20").put("receiver_name", "Carlos")
                .put("receiver_whatsapp", "11988887777"));
        Activity a = menu(R.id.nav_entregas);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        waitUntil(() -> count(list) > 0);
        // row() binds a fresh, detached view. The edits below are typed into that view, and its
        // save button reads them from there.
        View row = row(list, 0);
        assertTrue(text(row.findViewById(R.id.itemTitle)).startsWith("Entrega #950"));
        assertTrue(text(row.findViewById(R.id.itemSubtitle)).contains("Carlos · 11988887777"));

        ((TextView) row.findViewById(R.id.receiverName)).setText("Marina");
        ((TextView) row.findViewById(R.id.receiverWhatsapp)).setText("1234");
        row.findViewById(R.id.saveReceiverBtn).performClick();
        // A four-digit number is refused with a toast. The store row still holds the old receiver,
        // as the next line checks.
        waitUntil(() -> toast().equals("WhatsApp do recebedor inválido."));
        assertEquals("Carlos", ride.optString("receiver_name"));

        ((TextView) row.findViewById(R.id.receiverWhatsapp)).setText("11977776666");
        row.findViewById(R.id.saveReceiverBtn).performClick();
        // After a valid save, the ride row in the store carries the new receiver name.
        waitUntil(() -> "Marina".equals(ride.optString("receiver_name")));
        // row(list, 0) is rebound on each poll, so it shows the reloaded data. History entries
        // read "#<n> · name · number" and the subtitle counts changes as 1 of 3.
        waitUntil(() -> text(row(list, 0).findViewById(R.id.historyView)).contains("#1 · Marina · 11977776666"));
        assertTrue(text(row(list, 0).findViewById(R.id.itemSubtitle)).contains("Alterações: 1/3"));
    }
}
