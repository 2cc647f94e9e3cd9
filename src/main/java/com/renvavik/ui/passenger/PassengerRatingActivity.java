/*
 * Asks the passenger to rate a driver after a ride, first with an invite and then with a form of
 * three star ratings. Yes switches to the form and Back on the form returns to the invite. "Agora
 * não", the system back and the toolbar arrow all send a skip request. Submit checks that all
 * three ratings are set and then sends them. Both requests go through send(), which runs them on a
 * single background thread. The screen closes only after the server accepts the request. On
 * failure it shows the error and stays open so the user can try again.
 */
package com.renvavik.ui.passenger;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.MotoraToolbarHelper;
import com.renvavik.util.MotoraUi;
import com.renvavik.util.RoleGuard;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Avaliação do motorista após a corrida: convite (avaliar / agora não) e três notas de 1 a 5
 * (limpeza, educação, trânsito); enviar ou pular registra a resposta e fecha.
 */
public class PassengerRatingActivity extends AppCompatActivity {
    public static final String EXTRA_RIDE_ID = "ride_id";
    public static final String EXTRA_DRIVER_NAME = "driver_name";

    /**
     * A single thread runs requests one at a time in the order they are made, so a repeated tap
     * queues a second request behind the first.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int rideId;
    private View stepInvite;
    private View stepForm;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When access is denied, onCreate returns before any view or field is set, and rideId
        // stays 0.
        if (!RoleGuard.ensureAccess(this, RoleGuard.Area.PASSENGER)) return;
        setContentView(R.layout.activity_passenger_rating);
        // A missing extra gives ride 0.
        rideId = getIntent().getIntExtra(EXTRA_RIDE_ID, 0);
        MaterialToolbar toolbar = findViewById(R.id.ratingToolbar);
        MotoraToolbarHelper.bindBackToolbar(this, toolbar, R.string.pax_rating_title);
        stepInvite = findViewById(R.id.stepInvite);
        stepForm = findViewById(R.id.stepForm);
        progress = findViewById(R.id.ratingProgress);
        // A blank or missing driver name falls back to the ride number, so ride 42 shows "#42".
        String driver = getIntent().getStringExtra(EXTRA_DRIVER_NAME);
        ((TextView) findViewById(R.id.txtRatingHint)).setText(getString(R.string.pax_rating_ride_hint,
                driver != null && !driver.trim().isEmpty() ? driver.trim() : "#" + rideId));
        findViewById(R.id.btnRatingYes).setOnClickListener(v -> showForm(true));
        findViewById(R.id.btnRatingBack).setOnClickListener(v -> showForm(false));
        // The decline button goes through onBackPressed, so declining also records a skip with the
        // server.
        findViewById(R.id.btnRatingNo).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btnRatingSubmit).setOnClickListener(v -> submit());
    }

    private MotoraApiClient api() {
        return ((MotoraApp) getApplication()).getApiClient();
    }

    private void showForm(boolean form) {
        stepInvite.setVisibility(form ? View.GONE : View.VISIBLE);
        stepForm.setVisibility(form ? View.VISIBLE : View.GONE);
    }

    private void submit() {
        int limpeza = stars(R.id.ratingCleanliness);
        int educacao = stars(R.id.ratingEducation);
        int transito = stars(R.id.ratingTraffic);
        // A RatingBar at 0 means that item was not rated. Any zero shows the hint and sends
        // nothing.
        if (limpeza == 0 || educacao == 0 || transito == 0) {
            MotoraUi.toast(this, getString(R.string.pax_rating_form_hint));
            return;
        }
        send(() -> api().passengerRateDriver(rideId, limpeza, educacao, transito),
                getString(R.string.pax_rating_thanks));
    }

    private int stars(int id) {
        // The float rating is rounded to the nearest whole star, with halves going up, so 3.5
        // becomes 4 and 2.4 becomes 2.
        return Math.round(((RatingBar) findViewById(id)).getRating());
    }

    /**
     * Lets send() run either the rating or the skip request with the same progress and result
     * handling.
     */
    private interface Call {
        MotoraApiClient.ApiResult run();
    }

    private void send(Call call, String okMessage) {
        progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = call.run();
            runOnUiThread(() -> {
                progress.setVisibility(View.GONE);
                // On failure the screen stays open with its current step and values.
                if (!r.ok) {
                    MotoraUi.toast(this, r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                MotoraUi.toast(this, okMessage);
                // Closes only after the server confirms, which keeps the ride from being left
                // unanswered.
                finish();
            });
        });
    }

    /** Back and the toolbar arrow answer as "Agora não" does, so the ride is not left pending. */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back alone does not close the screen. It closes
        // only when the skip succeeds.
        send(() -> api().passengerRatingSkip(rideId), null);
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running request and drops any queued ones when the screen goes away.
        executor.shutdownNow();
        super.onDestroy();
    }
}
