/*
 * Runs a two-step company sign-up. The first step requires the terms box to be ticked, sends every
 * form field to the register-send-code API call on a background thread, keeps the returned token
 * and swaps the first step's view for the second. The second step sends that token and the typed
 * code to the confirm call. On success it saves a login with role "empresa" and opens that role's
 * home screen in a fresh task. All view updates are posted back to the UI thread, and the worker
 * thread is shut down in onDestroy.
 */
package com.renvavik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.util.AuthWebHelper;
import com.renvavik.util.MotoraToolbarHelper;
import com.renvavik.util.MotoraUi;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegisterCompanyActivity extends AppCompatActivity {
    /**
     * One worker thread, so API calls from this screen run one at a time in the order they are
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private View step1, step2;
    private TextView errorView;
    private ProgressBar progressBar;
    private MaterialCheckBox termsBox;
    private TextInputEditText legalName, tradeName, cnpj, email, password, phone, cep, uf, city, street, neighborhood, number, code;
    /**
     * Filled from the send-code response's "token" field, or "" when the field is absent, and
     * passed back unchanged to the confirm call.
     */
    private String registerToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_company);
        MaterialToolbar toolbar = findViewById(R.id.registerToolbar);
        MotoraToolbarHelper.bindBackToolbar(this, toolbar, R.string.register_title_company, this::finish);

        step1 = findViewById(R.id.companyStep1);
        step2 = findViewById(R.id.companyStep2);
        errorView = findViewById(R.id.compError);
        progressBar = findViewById(R.id.compProgress);
        termsBox = findViewById(R.id.compTerms);

        legalName = findViewById(R.id.compLegalName);
        tradeName = findViewById(R.id.compTradeName);
        cnpj = findViewById(R.id.compCnpj);
        email = findViewById(R.id.compEmail);
        password = findViewById(R.id.compPassword);
        phone = findViewById(R.id.compPhone);
        cep = findViewById(R.id.compCep);
        uf = findViewById(R.id.compUf);
        city = findViewById(R.id.compCity);
        street = findViewById(R.id.compStreet);
        neighborhood = findViewById(R.id.compNeighborhood);
        number = findViewById(R.id.compNumber);
        code = findViewById(R.id.compCode);

        // Both buttons start network work; neither is disabled while a request is in flight.
        findViewById(R.id.btnCompSendCode).setOnClickListener(v -> sendCode());
        findViewById(R.id.btnCompConfirm).setOnClickListener(v -> confirm());
    }

    private void sendCode() {
        // The terms box is the only check made on the device; field contents go to the server as
        // typed, apart from trimming.
        if (!termsBox.isChecked()) {
            showError("Aceite os termos.");
            return;
        }
        setLoading(true);
        executor.execute(() -> {
            // The form is read when the task runs, so the request carries whatever the fields hold
            // at that moment.
            MotoraApiClient.ApiResult r = ((MotoraApp) getApplication()).getApiClient().registerSendCode(buildFields());
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    // A failed result with no server message falls back to the generic error
                    // string.
                    showError(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                // The step switch happens only after a successful send, so the code-entry step is
                // reached only once a token has been returned.
                registerToken = r.json.optString("token", "");
                step1.setVisibility(View.GONE);
                step2.setVisibility(View.VISIBLE);
                // The toast shows the server's "message" when present, otherwise a fixed default.
                MotoraUi.toast(this, r.json.optString("message", "Código enviado."));
            });
        });
    }

    private void confirm() {
        setLoading(true);
        executor.execute(() -> {
            MotoraApiClient api = ((MotoraApp) getApplication()).getApiClient();
            // The code is trimmed by text(), so surrounding spaces typed by the user are not sent.
            MotoraApiClient.ApiResult r = api.registerConfirm(registerToken, text(code));
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    showError(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                SessionStore session = ((MotoraApp) getApplication()).getSessionStore();
                // Keeps the session id already in the store, and takes the email from the response
                // or, if missing, the typed email. The role argument is fixed to "empresa".
                session.saveLogin(session.getSessionId(), r.json.optString("email", text(email)), "empresa", false);
                MotoraUi.toast(this, getString(R.string.register_success));
                // The home screen is chosen from the role read back from the session after the
                // save.
                Intent home = AuthWebHelper.homeIntentForRole(this, session.getRole());
                // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back from home does
                // not return to registration.
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(home);
                finish();
            });
        });
    }

    /**
     * The legal name is sent under both "legal_name" and "name". "terms_accepted" can be the
     * constant "1" because sendCode stops earlier when the box is unticked.
     */
    private Map<String, String> buildFields() {
        Map<String, String> m = new HashMap<>();
        m.put("role", "empresa");
        m.put("legal_name", text(legalName));
        m.put("name", text(legalName));
        m.put("trade_name", text(tradeName));
        m.put("cnpj", text(cnpj));
        m.put("email", text(email));
        m.put("password", text(password));
        m.put("terms_accepted", "1");
        m.put("e_phone_single", text(phone));
        m.put("e_cep", text(cep));
        m.put("e_uf", text(uf));
        m.put("e_city", text(city));
        m.put("e_street", text(street));
        m.put("e_neighborhood", text(neighborhood));
        m.put("e_house_number", text(number));
        return m;
    }

    /**
     * Null-safe and trimmed, so an empty or all-space field yields "" rather than null.
     */
    private static String text(TextInputEditText e) {
        return e.getText() != null ? e.getText().toString().trim() : "";
    }

    /**
     * Only shows or hides the spinner; it does not block input.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Nothing in this screen hides the error view again, so a message stays visible until the next
     * error replaces it.
     */
    private void showError(String msg) {
        errorView.setText(msg);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running request and drops queued ones when the screen goes
        // away.
        executor.shutdownNow();
        super.onDestroy();
    }
}
