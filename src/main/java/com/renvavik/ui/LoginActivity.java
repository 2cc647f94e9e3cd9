/*
 * Signs a user in with e-mail and password, then routes to the home screen for the role the server
 * returns. The request runs on one background thread and its result comes back to the UI thread. A
 * failure shows an error. A success writes the user's details into the SessionStore, sends a
 * device ping and replaces the task with the home screen. The other buttons open the
 * forgot-password screen and the two registration screens, and the site button is hidden.
 */
package com.renvavik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.util.AuthWebHelper;
import com.renvavik.util.DeviceTrackHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends AppCompatActivity {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TextInputEditText emailInput;
    private TextInputEditText passwordInput;
    private TextView errorView;
    private ProgressBar progressBar;
    private AppCompatButton loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailInput = findViewById(R.id.loginEmail);
        passwordInput = findViewById(R.id.loginPassword);
        errorView = findViewById(R.id.loginError);
        progressBar = findViewById(R.id.loginProgress);
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(v -> attemptLogin());
        findViewById(R.id.btnLoginForgot).setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));
        findViewById(R.id.btnLoginRegister).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
        findViewById(R.id.btnLoginRegisterCompany).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterCompanyActivity.class)));
        // The site button stays in the layout but is never shown on this screen.
        findViewById(R.id.btnLoginSite).setVisibility(View.GONE);
    }

    private void attemptLogin() {
        String email = emailInput.getText() != null ? emailInput.getText().toString().trim() : "";
        // The e-mail is trimmed, but the password is sent exactly as typed.
        String password = passwordInput.getText() != null ? passwordInput.getText().toString() : "";

        if (email.isEmpty() || password.isEmpty()) {
            showError("Informe e-mail e senha.");
            return;
        }

        // The button and inputs are disabled while the request runs, so a second tap cannot start
        // a parallel login.
        setLoading(true);
        executor.execute(() -> {
            MotoraApp app = (MotoraApp) getApplication();
            MotoraApiClient api = app.getApiClient();
            MotoraApiClient.ApiResult result = api.login(email, password);

            runOnUiThread(() -> {
                setLoading(false);
                if (!result.ok) {
                    showError(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }

                // A missing role falls back to an empty string, which is passed unchanged to
                // homeIntentForRole.
                String role = result.json.optString("role", "");
                SessionStore session = app.getSessionStore();
                boolean isOnline = result.json.optBoolean("is_online", false);
                // The session id is read back from the store and saved along with the new fields;
                // the e-mail comes from the response and falls back to what was typed.
                session.saveLogin(
                        session.getSessionId(),
                        result.json.optString("email", email),
                        role,
                        isOnline,
                        result.json.optString("passenger_gender", "")
                );
                // Only a value of exactly 1 counts as lifetime; a missing field reads as 0 and
                // gives false.
                session.setDriverLifetime(result.json.optInt("is_lifetime", 0) == 1);

                // Called after the session fields are written, with the literal "login" as its
                // last argument.
                DeviceTrackHelper.pingIfLoggedIn(this, api, session, "login");

                Intent next = AuthWebHelper.homeIntentForRole(this, role);
                // NEW_TASK together with CLEAR_TASK removes the login screen and everything under
                // it, so pressing back from home does not return here.
                next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(next);
                finish();
            });
        });
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!loading);
        emailInput.setEnabled(!loading);
        passwordInput.setEnabled(!loading);
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
