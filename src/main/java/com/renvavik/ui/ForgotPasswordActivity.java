/*
 * Runs a two-step password reset: the first step sends a login identifier to the API to request a
 * code, and the second submits that code with a new password. Both requests run on one background
 * thread and post their result back to the UI thread, where the progress bar and error text are
 * updated. The token returned by the first call is kept in a field and sent with the second call,
 * so the confirm step is shown only once a non-empty token has arrived. A successful reset returns
 * to the login screen.
 */
package com.renvavik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.MotoraToolbarHelper;
import com.renvavik.util.MotoraUi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * A single worker thread, so a send and a confirm queue one behind the other instead of
     * overlapping; it is shut down together with the activity.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private View stepRequest;
    private View stepConfirm;
    private TextInputEditText loginIdInput;
    private TextInputEditText codeInput;
    private TextInputEditText newPasswordInput;
    private TextView errorView;
    private ProgressBar progressBar;
    /**
     * Set by sendCode from the response's token field and read by confirmReset; it stays empty
     * until a request succeeds with a token.
     */
    private String resetToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        MaterialToolbar toolbar = findViewById(R.id.forgotToolbar);
        // The toolbar's back action just finishes this screen.
        MotoraToolbarHelper.bindBackToolbar(this, toolbar, R.string.login_forgot_title, () -> finish());

        stepRequest = findViewById(R.id.forgotStepRequest);
        stepConfirm = findViewById(R.id.forgotStepConfirm);
        loginIdInput = findViewById(R.id.forgotLoginId);
        codeInput = findViewById(R.id.forgotCode);
        newPasswordInput = findViewById(R.id.forgotNewPassword);
        errorView = findViewById(R.id.forgotError);
        progressBar = findViewById(R.id.forgotProgress);

        findViewById(R.id.btnForgotSend).setOnClickListener(v -> sendCode());
        findViewById(R.id.btnForgotConfirm).setOnClickListener(v -> confirmReset());
    }

    private void sendCode() {
        // The identifier is trimmed, so input made only of spaces counts as empty and no request
        // is made.
        String loginId = loginIdInput.getText() != null
                ? loginIdInput.getText().toString().trim() : "";
        if (loginId.isEmpty()) {
            showError("Informe e-mail, CPF ou celular.");
            return;
        }
        setLoading(true);
        executor.execute(() -> {
            MotoraApiClient api = ((MotoraApp) getApplication()).getApiClient();
            // The second argument is passed through unchanged as the delivery channel for the
            // code.
            MotoraApiClient.ApiResult result = api.passwordResetRequest(loginId, "whatsapp");
            runOnUiThread(() -> {
                setLoading(false);
                if (result.ok) {
                    // A successful reply without a token is still treated as a failure, and the
                    // screen stays on the request step.
                    resetToken = result.json.optString("token", "");
                    if (resetToken.isEmpty()) {
                        showError("Não foi possível iniciar a redefinição.");
                        return;
                    }
                    hideError();
                    // The visible step is swapped only after a token is stored, which guarantees
                    // confirmReset has one to send.
                    stepRequest.setVisibility(View.GONE);
                    stepConfirm.setVisibility(View.VISIBLE);
                    MotoraUi.toast(this, result.json.optString("message", "Código enviado."));
                } else {
                    showError(result.error != null ? result.error : getString(R.string.error_generic));
                }
            });
        });
    }

    private void confirmReset() {
        String code = codeInput.getText() != null ? codeInput.getText().toString().trim() : "";
        // The password is not trimmed, so spaces count towards the minimum: "abc12" (5 characters)
        // is rejected, while " 12345" (6 characters) passes.
        String password = newPasswordInput.getText() != null
                ? newPasswordInput.getText().toString() : "";
        if (code.isEmpty() || password.length() < 6) {
            showError("Informe o código e a nova senha (mín. 6 caracteres).");
            return;
        }
        setLoading(true);
        executor.execute(() -> {
            MotoraApiClient api = ((MotoraApp) getApplication()).getApiClient();
            MotoraApiClient.ApiResult result = api.passwordResetConfirm(resetToken, code, password);
            runOnUiThread(() -> {
                setLoading(false);
                if (result.ok) {
                    MotoraUi.toast(this, result.json.optString("message", "Senha alterada."));
                    // CLEAR_TOP brings back an existing login screen in the task and finishes the
                    // activities above it, rather than stacking another one.
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    showError(result.error != null ? result.error : getString(R.string.error_generic));
                }
            });
        });
    }

    /**
     * Toggles only the progress indicator.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the worker and discards any queued request.
        executor.shutdownNow();
        super.onDestroy();
    }
}
