package com.renvavik.ui.passenger;

import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;

/**
 * Passenger twin of DriverAccountDeletionActivity. Two-step deletion: startRequest submits the form
 * and reveals the code form, then verifyCode sends the typed code with the returned request_id.
 */
public class PassengerAccountDeletionActivity extends PassengerBaseActivity {

    private TextInputEditText fIdentifier;
    private TextInputEditText fReason;
    private TextInputEditText fNotes;
    private TextInputEditText fCode;
    private LinearLayout formCode;
    private int requestId;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_deletion;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_exclusao);
    }

    @Override
    protected void onPageReady() {
        fIdentifier = findViewById(R.id.fIdentifier);
        fReason = findViewById(R.id.fReason);
        fNotes = findViewById(R.id.fNotes);
        fCode = findViewById(R.id.fCode);
        formCode = findViewById(R.id.formCode);
        MaterialButton start = findViewById(R.id.btnStart);
        MaterialButton verify = findViewById(R.id.btnVerify);
        start.setOnClickListener(v -> startRequest());
        verify.setOnClickListener(v -> verifyCode());
    }

    private void startRequest() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().accountDeletionStart(MotoraApiClient.params(
                    "identifier", text(fIdentifier),
                    "reason_text", text(fReason),
                    "notes_text", text(fNotes),
                    "can_register_again", "",
                    "confirm_full_delete", "1"
            ));
            runOnUiThread(() -> {
                setLoading(false);
                if (r.ok) {
                    // A missing request_id becomes 0, which verifyCode treats as "not started". A
                    // success without an id leaves the code step unusable.
                    requestId = r.json.optInt("request_id", 0);
                    formCode.setVisibility(LinearLayout.VISIBLE);
                    toast(getString(R.string.deletion_code_sent));
                } else {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                }
            });
        });
    }

    private void verifyCode() {
        // Taps before a successful start do nothing, with no spinner or message.
        if (requestId <= 0) {
            return;
        }
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().accountDeletionVerify(requestId, text(fCode));
            runOnUiThread(() -> {
                setLoading(false);
                toast(r.ok ? getString(R.string.deletion_queued)
                        : r.error != null ? r.error : getString(R.string.error_generic));
            });
        });
    }

    /**
     * A null Editable reads as "", and surrounding whitespace is trimmed from every field.
     */
    private static String text(TextInputEditText e) {
        return e.getText() != null ? e.getText().toString().trim() : "";
    }
}
