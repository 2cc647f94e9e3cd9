/*
 * Base class for single-page driver screens. onCreate checks role access, sets the subclass
 * layout, binds the optional toolbar and progress bar, and only then calls onPageReady, so
 * subclasses should look up their views there. runApi queues work on a per-activity single-thread
 * executor, so API tasks run one at a time in the order they were submitted. That executor is shut
 * down in onDestroy, and execute calls after that are rejected.
 */
package com.renvavik.ui.driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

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

public abstract class DriverBaseActivity extends AppCompatActivity {

    /**
     * One worker thread, so a second runApi task waits until the first one finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    protected MaterialToolbar toolbar;
    protected ProgressBar pageProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If access is refused, nothing else runs: no layout is set, no views are bound and
        // onPageReady is not called.
        if (!RoleGuard.ensureAccess(this, requiredArea())) {
            return;
        }
        setContentView(getLayoutRes());
        toolbar = findViewById(R.id.pageToolbar);
        pageProgress = findViewById(R.id.pageProgress);
        // Layouts without pageToolbar get no back toolbar; getPageTitle's null default is passed
        // through unchanged.
        if (toolbar != null) {
            MotoraToolbarHelper.bindBackToolbar(this, toolbar, getPageTitle(), this::onBackPressed);
        }
        onPageReady();
    }

    /** The area allowed in; a page shared with passengers overrides it. */
    protected RoleGuard.Area requiredArea() {
        return RoleGuard.Area.DRIVER;
    }

    protected abstract int getLayoutRes();

    protected CharSequence getPageTitle() {
        return null;
    }

    protected abstract void onPageReady();

    protected MotoraApiClient api() {
        return ((MotoraApp) getApplication()).getApiClient();
    }

    protected SessionStore session() {
        return ((MotoraApp) getApplication()).getSessionStore();
    }

    protected void runApi(Runnable task) {
        executor.execute(task);
    }

    protected void toast(String msg) {
        MotoraUi.toast(this, msg);
    }

    /**
     * Does nothing when the layout has no pageProgress view.
     */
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
        // shutdownNow interrupts the running task and drops queued ones, so their runOnUiThread
        // callbacks never run.
        executor.shutdownNow();
        super.onDestroy();
    }
}
