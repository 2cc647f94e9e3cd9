/*
 * Serves as the base for admin screens. In onCreate it lets the page build only when the session
 * is logged in with role "admin" or "super_admin". Subclasses supply the layout and onPageReady,
 * and may supply a title; the base then binds the optional toolbar. It also provides helpers for
 * the API client, the session, a single background thread, toasts, the page spinner and opening
 * other screens.
 */
package com.renvavik.ui.admin;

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

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AdminBaseActivity extends AppCompatActivity {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    protected MaterialToolbar toolbar;
    protected ProgressBar pageProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionStore session = ((MotoraApp) getApplication()).getSessionStore();
        String role = session.getRole();
        // Returning right after finish means setContentView and onPageReady never run for other
        // roles, so subclass view fields stay null.
        if (!session.isLoggedIn() || (!"admin".equals(role) && !"super_admin".equals(role))) {
            finish();
            return;
        }
        setContentView(getLayoutRes());
        toolbar = findViewById(R.id.pageToolbar);
        pageProgress = findViewById(R.id.pageProgress);
        // The toolbar is optional; without a pageToolbar in the layout no back navigation is
        // bound.
        if (toolbar != null) {
            MotoraToolbarHelper.bindBackToolbar(this, toolbar, getPageTitle(), this::onBackPressed);
        }
        onPageReady();
    }

    protected abstract int getLayoutRes();

    /**
     * The default is no title; subclasses override this to set the toolbar text.
     */
    protected CharSequence getPageTitle() {
        return null;
    }

    /**
     * Called once, at the end of onCreate, after the layout is set, so findViewById is usable
     * here.
     */
    protected abstract void onPageReady();

    protected MotoraApiClient api() {
        return ((MotoraApp) getApplication()).getApiClient();
    }

    protected SessionStore session() {
        return ((MotoraApp) getApplication()).getSessionStore();
    }

    /**
     * Tasks run in submission order on one thread; callers must post view changes back with
     * runOnUiThread.
     */
    protected void runApi(Runnable task) {
        executor.execute(task);
    }

    protected void toast(String msg) {
        MotoraUi.toast(this, msg);
    }

    /**
     * Null-checked because a subclass layout may have no pageProgress view.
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
        executor.shutdownNow();
        super.onDestroy();
    }
}
