/*
 * Loads the passenger's debts, draws one inflated card per debt, and sends paid reports. load
 * fetches on the background thread, and bind rebuilds debtsContainer on the UI thread. Each card's
 * buttons either go straight to askNoteAndReport or first open the file picker; onProofPicked
 * copies the picked file to the cache before asking for a note. report posts the debt id, trimmed
 * note and optional file, and on success calls load so the card shows its reported state.
 * proofDebtId is the only state carried from a card's button to the picker callback.
 */
package com.renvavik.ui.passenger;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.button.MaterialButton;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraUi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passenger side of the debts (waiting and cancellation fees): block banner, total pending and one
 * card per debt, each reported paid with a note and an optional proof. Twin of
 * DriverFinancialActivity.
 */
public class PassengerFinancialActivity extends PassengerBaseActivity {

    private TextView blockBanner;
    private TextView totalPending;
    private LinearLayout debtsContainer;
    /**
     * The debt whose proof is being picked; the picker result carries no id of its own.
     */
    private int proofDebtId;

    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires; every result goes to onProofPicked.
     */
    private final ActivityResultLauncher<String> pickProof =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onProofPicked);

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_financial;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_financeiro);
    }

    @Override
    protected void onPageReady() {
        blockBanner = findViewById(R.id.blockBanner);
        totalPending = findViewById(R.id.totalPending);
        debtsContainer = findViewById(R.id.debtsContainer);
        load();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().passengerFinancialGet();
            runOnUiThread(() -> {
                setLoading(false);
                bind(r);
            });
        });
    }

    private void bind(MotoraApiClient.ApiResult r) {
        // Cleared first so a reload after a report doesn't stack duplicate cards.
        debtsContainer.removeAllViews();
        // On failure the error text replaces the total, the banner keeps whatever visibility it
        // had, and the card list stays empty.
        if (!r.ok) {
            totalPending.setText(r.error != null ? r.error : getString(R.string.error_generic));
            return;
        }
        // A missing "blocked" flag counts as not blocked, and a missing total counts as zero.
        blockBanner.setVisibility(r.json.optBoolean("blocked", false) ? View.VISIBLE : View.GONE);
        totalPending.setText(getString(R.string.finance_total,
                JsonUtil.money(r.json.optDouble("total_pending", 0))));
        JSONArray debts = r.json.optJSONArray("debts");
        // A null or empty debts array gets a single muted line instead of cards, shown after the
        // total.
        if (debts == null || debts.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText(R.string.finance_no_debts);
            empty.setTextColor(getColor(R.color.motora_text_muted));
            debtsContainer.addView(empty);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (JSONObject d : JsonUtil.asList(debts)) {
            // attachToRoot is false, so the card takes the container's layout params but is added
            // explicitly just below.
            View card = inflater.inflate(R.layout.item_debt, debtsContainer, false);
            bindDebtCard(card, d);
            debtsContainer.addView(card);
        }
    }

    private void bindDebtCard(View card, JSONObject d) {
        // optInt yields 0 for a missing id or ride id; report then does nothing for id 0, and chat
        // is hidden by default for ride 0.
        int debtId = d.optInt("id", 0);
        int rideId = d.optInt("ride_id", 0);
        // Any debt_type other than "waiting_fee", including a missing one, is labelled as a
        // cancellation fee.
        String type = getString("waiting_fee".equals(JsonUtil.str(d, "debt_type"))
                ? R.string.finance_waiting : R.string.finance_cancel);
        // Only a debt still pending can be reported; "reported" waits for the driver's check.
        boolean reported = "reported".equalsIgnoreCase(JsonUtil.str(d, "status"));
        String statusLabel = JsonUtil.str(d, "status_label");
        // The server's status_label takes priority; only when it is empty is a label chosen from
        // the reported flag.
        if (statusLabel.isEmpty()) {
            statusLabel = getString(reported ? R.string.finance_proof_sent : R.string.finance_status_pending);
        }
        TextView title = card.findViewById(R.id.debtTitle);
        TextView meta = card.findViewById(R.id.debtMeta);
        TextView note = card.findViewById(R.id.debtNote);
        TextView pix = card.findViewById(R.id.debtPix);
        MaterialButton reportBtn = card.findViewById(R.id.debtReportBtn);
        MaterialButton paidNoProofBtn = card.findViewById(R.id.debtPaidNoProofBtn);
        MaterialButton chatBtn = card.findViewById(R.id.debtChatBtn);

        // Example: ride 42 with a waiting fee of 7.5 gives "Corrida #42 · " plus the waiting
        // label, " · ", and JsonUtil.money of 7.5.
        title.setText("Corrida #" + rideId + " · " + type + " · "
                + JsonUtil.money(d.optDouble("amount", 0)));
        meta.setText(statusLabel + "\nMotorista: " + JsonUtil.str(d, "driver_name"));

        String reportedNote = JsonUtil.str(d, "reported_note");
        note.setVisibility(reportedNote.isEmpty() ? View.GONE : View.VISIBLE);
        note.setText("Obs: " + reportedNote);

        String pixKey = JsonUtil.str(d, "pix_key");
        // The Pix key is shown only while the debt can still be reported and a key exists.
        pix.setVisibility(pixKey.isEmpty() || reported ? View.GONE : View.VISIBLE);
        pix.setText(getString(R.string.finance_pix, pixKey));

        reportBtn.setVisibility(reported ? View.GONE : View.VISIBLE);
        paidNoProofBtn.setVisibility(reported ? View.GONE : View.VISIBLE);
        reportBtn.setOnClickListener(v -> {
            proofDebtId = debtId;
            pickProof.launch("*/*");
        });
        paidNoProofBtn.setOnClickListener(v -> askNoteAndReport(debtId, null));

        // Without a can_chat field the button shows whenever the ride id is positive. The click
        // still checks the id, because the server flag can show the button for ride 0.
        boolean canChat = d.optBoolean("can_chat", rideId > 0);
        chatBtn.setVisibility(canChat ? View.VISIBLE : View.GONE);
        chatBtn.setOnClickListener(v -> {
            if (rideId <= 0) {
                return;
            }
            startActivity(new Intent(this, PassengerRideChatActivity.class).putExtra("ride_id", rideId));
        });
    }

    /**
     * The picked proof is copied into the cache so it can be sent as a file. A cancelled pick
     * (null uri) does nothing.
     */
    private void onProofPicked(Uri uri) {
        if (uri == null || proofDebtId <= 0) {
            return;
        }
        String mime = getContentResolver().getType(uri);
        // Example: debt 7 with a PDF gives proof_7.pdf; any other type, including a null mime,
        // gives proof_7.jpg. A new pick for the same debt writes to the same file.
        File proof = new File(getCacheDir(), "proof_" + proofDebtId
                + ("application/pdf".equals(mime) ? ".pdf" : ".jpg"));
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(proof)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1.
            while (in != null && (n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            // Any failure in opening or copying ends here, so no note dialog opens and nothing is
            // reported.
            toast(getString(R.string.error_generic));
            return;
        }
        askNoteAndReport(proofDebtId, proof);
    }

    private void askNoteAndReport(int debtId, File proof) {
        // Cancel only closes the dialog; OK sends the note trimmed, and it may be empty.
        EditText input = new EditText(this);
        input.setHint(R.string.finance_note_hint);
        MotoraUi.alert(this)
                .setTitle(proof != null ? R.string.finance_send_proof : R.string.finance_report_paid)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        report(debtId, input.getText().toString().trim(), proof))
                .show();
    }

    private void report(int debtId, String note, File proof) {
        // Skips debts without a usable id, since optInt fills a missing id with 0.
        if (debtId <= 0) {
            return;
        }
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().passengerDebtReportPaid(debtId, note, proof);
            runOnUiThread(() -> {
                setLoading(false);
                if (r.ok) {
                    toast(getString(R.string.finance_report_sent));
                    // The reload rebuilds every card, so the reported debt loses its buttons and
                    // its Pix line.
                    load();
                } else {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                }
            });
        });
    }
}
