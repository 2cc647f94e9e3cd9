package com.renvavik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.ui.admin.AdminMenu;
import com.renvavik.util.MotoraPassengerInsets;
import com.renvavik.util.RoleGuard;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Admin home (admin and super_admin only): the admin's e-mail and role, the platform numbers of
 * adminHome(), and one row per AdminMenu item, each opening its screen.
 */
public class AdminHomeActivity extends AppCompatActivity {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private TextView statsView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other role is sent to its own home before a layout is set.
        if (!RoleGuard.ensureAccess(this, RoleGuard.Area.ADMIN)) {
            return;
        }
        setContentView(R.layout.activity_admin_home);
        MaterialToolbar toolbar = findViewById(R.id.adminToolbar);
        toolbar.setTitle(R.string.admin_home_title);
        setSupportActionBar(toolbar);
        MotoraPassengerInsets.applyToolbarTopInset(this, toolbar);

        SessionStore session = session();
        ((TextView) findViewById(R.id.adminWelcome)).setText(session.getEmail());
        ((TextView) findViewById(R.id.adminRole)).setText(session.getRole());
        statsView = findViewById(R.id.adminStats);
        progressBar = findViewById(R.id.adminProgress);

        LinearLayout menuList = findViewById(R.id.adminMenuList);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (AdminMenu.Item item : AdminMenu.ITEMS) {
            View row = inflater.inflate(R.layout.item_admin_menu, menuList, false);
            ((TextView) row.findViewById(R.id.adminMenuTitle)).setText(item.titleRes);
            row.setOnClickListener(v -> startActivity(new Intent(this, item.activity)));
            menuList.addView(row);
        }
        findViewById(R.id.btnAdminLogout).setOnClickListener(v -> logout(v));
        loadStats();
    }

    private MotoraApiClient api() {
        return ((MotoraApp) getApplication()).getApiClient();
    }

    private SessionStore session() {
        return ((MotoraApp) getApplication()).getSessionStore();
    }

    private void loadStats() {
        progressBar.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().adminHome();
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                if (!r.ok) {
                    statsView.setText(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                JSONObject s = r.json.optJSONObject("stats");
                if (s == null) {
                    s = new JSONObject();
                }
                statsView.setText(getString(R.string.admin_stats_format, s.optInt("drivers", 0),
                        s.optInt("passengers", 0), s.optInt("rides_today", 0), s.optInt("pending_deletions", 0)));
            });
        });
    }

    /**
     * Ends the server session, then clears the local one whatever the answer, and opens login as
     * the root of a new task.
     */
    private void logout(View button) {
        button.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            api().logout();
            runOnUiThread(() -> {
                session().clear();
                startActivity(RoleGuard.clearToLogin(this));
                finish();
            });
        });
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
