/*
 * Chooses the first screen at start-up. With no stored session it goes straight to login.
 * Otherwise it asks the API for the current user on a background thread, then opens the home
 * screen for the stored role if that call succeeds, or clears the session and goes to login if it
 * fails. The navigated flag lets only one of these routes start an activity.
 */
package com.renvavik.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.SessionStore;
import com.renvavik.util.AuthWebHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LauncherActivity extends AppCompatActivity {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by whichever navigation runs first; later calls return without starting another
     * activity.
     */
    private boolean navigated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        MotoraApp app = (MotoraApp) getApplication();
        SessionStore session = app.getSessionStore();

        if (!session.isLoggedIn()) {
            goLogin();
            return;
        }

        executor.execute(() -> {
            boolean valid = isSessionValid(app);
            runOnUiThread(() -> {
                // The check may finish after the screen is closing or after navigation has already
                // happened; in that case the result is dropped.
                if (isFinishing() || navigated) {
                    return;
                }
                if (valid) {
                    openHome(session.getRole());
                } else {
                    session.clear();
                    goLogin();
                }
            });
        });
    }

    /**
     * Any exception from the request counts as an invalid session, so a failed call clears the
     * stored session and leads to login.
     */
    private static boolean isSessionValid(MotoraApp app) {
        try {
            return app.getApiClient().me().ok;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void goLogin() {
        if (navigated) {
            return;
        }
        navigated = true;
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void openHome(String role) {
        if (navigated) {
            return;
        }
        navigated = true;
        startActivity(AuthWebHelper.homeIntentForRole(this, role));
        finish();
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
