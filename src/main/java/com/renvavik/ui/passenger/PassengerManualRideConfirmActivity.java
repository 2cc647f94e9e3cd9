/*
 * Shows a manual ride opened from a link token and lets the passenger confirm it with a six-digit
 * code. onPageReady reads the token, closing the screen if it is absent, and loadOpening fills the
 * ride card. The confirm button runs requestCode, which reveals the code block. The verify button
 * runs verifyCode, which on success syncs the session and moves to the active-ride screen. showMsg
 * is the single feedback area, coloured for success or failure.
 */
package com.renvavik.ui.passenger;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraLinkRouter;
import com.renvavik.util.MotoraSessionHelper;

import java.util.Locale;

import org.json.JSONObject;

/** Confirmação de viagem manual via link. */
public class PassengerManualRideConfirmActivity extends PassengerBaseActivity {

    /**
     * Read once in onPageReady and sent with each API call. If it is null or empty, the screen
     * finishes before any view or button is set up.
     */
    private String token;
    private TextView manualMsg;
    private LinearLayout cardMain;
    private LinearLayout codeBlock;
    private TextView vDriver;
    private TextView vOrigin;
    private TextView vDest;
    private TextView vKm;
    private TextView vTotal;
    private TextView vPax;
    private TextView vPhone;
    private TextInputEditText fCode;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_manual_ride_confirm;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.manual_ride_title);
    }

    @Override
    protected void onPageReady() {
        token = getIntent().getStringExtra(MotoraLinkRouter.EXTRA_MANUAL_RIDE_TOKEN);
        if (token == null || token.isEmpty()) {
            toast(getString(R.string.manual_ride_invalid_link));
            finish();
            return;
        }
        manualMsg = findViewById(R.id.manualMsg);
        cardMain = findViewById(R.id.cardMain);
        codeBlock = findViewById(R.id.codeBlock);
        vDriver = findViewById(R.id.vDriver);
        vOrigin = findViewById(R.id.vOrigin);
        vDest = findViewById(R.id.vDest);
        vKm = findViewById(R.id.vKm);
        vTotal = findViewById(R.id.vTotal);
        vPax = findViewById(R.id.vPax);
        vPhone = findViewById(R.id.vPhone);
        fCode = findViewById(R.id.fCode);
        MaterialButton btnConfirm = findViewById(R.id.btnConfirm);
        MaterialButton btnVerify = findViewById(R.id.btnVerify);

        btnConfirm.setOnClickListener(v -> requestCode());
        btnVerify.setOnClickListener(v -> verifyCode());
        loadOpening();
    }

    private void loadOpening() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().manualRideOpeningGet(token);
            runOnUiThread(() -> {
                setLoading(false);
                if (!result.ok) {
                    showMsg(result.error != null ? result.error : getString(R.string.error_generic), false);
                    return;
                }
                // A response without "opening" is treated as an error, and the card is not made
                // visible.
                JSONObject o = result.json.optJSONObject("opening");
                if (o == null) {
                    showMsg(getString(R.string.error_generic), false);
                    return;
                }
                vDriver.setText(getString(R.string.manual_ride_driver, JsonUtil.str(o, "driver_name")));
                vOrigin.setText(getString(R.string.manual_ride_origin, JsonUtil.str(o, "origin_text")));
                vDest.setText(getString(R.string.manual_ride_dest, JsonUtil.str(o, "destination_text")));
                // One decimal in the device locale, so 12.345 becomes "12.3", or "12,3" where a
                // comma is the decimal mark. A missing value shows 0.
                vKm.setText(getString(R.string.manual_ride_km,
                        String.format(Locale.getDefault(), "%.1f", o.optDouble("distance_km", 0))));
                vTotal.setText(getString(R.string.manual_ride_price, JsonUtil.money(o.optDouble("agreed_price", 0))));
                vPax.setText(getString(R.string.manual_ride_pax, JsonUtil.str(o, "passenger_name")));
                vPhone.setText(getString(R.string.manual_ride_phone, JsonUtil.str(o, "passenger_phone_hint")));
                cardMain.setVisibility(View.VISIBLE);
                // If the server reports a code already sent, the code block is shown at once so
                // the passenger can enter it without asking again.
                if ("code_sent".equals(JsonUtil.str(o, "status"))) {
                    codeBlock.setVisibility(View.VISIBLE);
                    showMsg(getString(R.string.manual_ride_code_sent), true);
                }
            });
        });
    }

    private void requestCode() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().manualRideRequestCode(token);
            runOnUiThread(() -> {
                setLoading(false);
                if (result.ok) {
                    codeBlock.setVisibility(View.VISIBLE);
                    // The server's "message" is preferred, and the stock code-sent text is used
                    // only when it is absent.
                    showMsg(result.json.optString("message", getString(R.string.manual_ride_code_sent)), true);
                } else {
                    showMsg(result.error != null ? result.error : getString(R.string.error_generic), false);
                }
            });
        });
    }

    private void verifyCode() {
        // Every non-digit is removed, so "123-456" or "123 456" becomes "123456". Anything other
        // than exactly 6 digits is refused before any request.
        String code = fCode.getText() != null ? fCode.getText().toString().replaceAll("\\D", "") : "";
        if (code.length() != 6) {
            showMsg(getString(R.string.manual_ride_code_invalid), false);
            return;
        }
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().manualRideVerifyCode(token, code);
            runOnUiThread(() -> {
                // On failure loading ends here. On success it stays on until the session sync
                // finishes.
                if (!result.ok) {
                    setLoading(false);
                    showMsg(result.error != null ? result.error : getString(R.string.error_generic), false);
                    return;
                }
                // The sync callback is wrapped in runOnUiThread because the UI work follows. The
                // new flags start the active-ride screen and clear the activities above it, and
                // finish drops this screen.
                MotoraSessionHelper.syncFromApi((MotoraApp) getApplication(), () -> runOnUiThread(() -> {
                    setLoading(false);
                    showMsg(getString(R.string.manual_ride_confirmed), true);
                    Intent next = new Intent(this, PassengerActiveRideActivity.class);
                    next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(next);
                    finish();
                }));
            });
        });
    }

    /**
     * ok picks motora_ok or motora_danger as the text colour. The message is always made visible
     * with the bg_card background.
     */
    private void showMsg(String text, boolean ok) {
        manualMsg.setVisibility(View.VISIBLE);
        manualMsg.setText(text);
        manualMsg.setTextColor(getColor(ok ? R.color.motora_ok : R.color.motora_danger));
        manualMsg.setBackgroundResource(R.drawable.bg_card);
    }
}
