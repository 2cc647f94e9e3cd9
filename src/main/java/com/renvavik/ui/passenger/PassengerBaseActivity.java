package com.renvavik.ui.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.util.MotoraToolbarHelper;
import com.renvavik.util.MotoraUi;
import com.renvavik.util.RoleGuard;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Base for single-page passenger screens, twin of DriverBaseActivity. onCreate checks access,
 * inflates the page into the shell's pageContent, binds the back toolbar and then calls onPageReady.
 */
public abstract class PassengerBaseActivity extends AppCompatActivity {

    /**
     * One background thread, so API tasks run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    protected MaterialToolbar toolbar;
    protected ProgressBar pageProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On denial this returns before setContentView, so onPageReady never runs.
        if (!RoleGuard.ensureAccess(this, requiredArea())) {
            return;
        }
        setContentView(R.layout.layout_passenger_page_shell);
        ViewGroup content = findViewById(R.id.pageContent);
        getLayoutInflater().inflate(getLayoutRes(), content, true);
        // A page that brings its own pageToolbar / pageProgress uses them instead of the shell's.
        toolbar = content.findViewById(R.id.pageToolbar);
        MaterialToolbar shellToolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            toolbar = shellToolbar;
        } else if (shellToolbar != null) {
            shellToolbar.setVisibility(View.GONE);
        }
        pageProgress = content.findViewById(R.id.pageProgress);
        if (pageProgress == null) {
            pageProgress = findViewById(R.id.pageProgress);
        }
        MotoraToolbarHelper.bindBackToolbar(this, toolbar, getPageTitle(), this::onBackPressed);
        onPageReady();
    }

    /** The area allowed in; a page shared with drivers overrides it. */
    protected RoleGuard.Area requiredArea() {
        return RoleGuard.Area.PASSENGER;
    }

    @LayoutRes
    protected abstract int getLayoutRes();

    protected abstract CharSequence getPageTitle();

    protected abstract void onPageReady();

    protected MotoraApiClient api() {
        return ((MotoraApp) getApplication()).getApiClient();
    }

    protected SessionStore session() {
        return ((MotoraApp) getApplication()).getSessionStore();
    }

    /**
     * Tasks run off the UI thread and must use runOnUiThread before touching views. After the page
     * is destroyed new tasks are dropped.
     */
    protected void runApi(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
            // página já fechada
        }
    }

    protected void toast(String msg) {
        MotoraUi.toast(this, msg);
    }

    protected void setLoading(boolean loading) {
        if (pageProgress != null) {
            pageProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    protected void open(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
