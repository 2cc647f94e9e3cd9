/*
 * Base class for driver screens shown inside the navigation drawer shell. After the driver role
 * check, it sets the shell layout, sets up the drawer, inflates the subclass content into
 * drawerPageHost, sets the title and then calls onPageReady. It has its own single-thread executor
 * for runApi, which is shut down in onDestroy. Menu taps go first to the common handler and then
 * to DriverMenuNavigation.
 */
package com.renvavik.ui.driver;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.ui.BaseHomeActivity;
import com.renvavik.util.MotoraUi;
import com.renvavik.util.RoleGuard;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DriverDrawerActivity extends BaseHomeActivity {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    protected ProgressBar pageProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The area is fixed to DRIVER here, with no overridable hook for choosing it.
        if (!RoleGuard.ensureAccess(this, RoleGuard.Area.DRIVER)) {
            return;
        }
        setContentView(R.layout.activity_driver_drawer_shell);
        setupDrawer();
        // Passing true for attachToRoot adds the subclass content straight into drawerPageHost
        // inside the shell.
        getLayoutInflater().inflate(getContentLayoutRes(),
                findViewById(R.id.drawerPageHost), true);
        pageProgress = findViewById(R.id.pageProgress);
        CharSequence title = getPageTitle();
        // The title is applied only when the subclass returns one and a toolbar exists.
        if (title != null && toolbar != null) {
            setTitle(title); // as the activity's title, so the action bar keeps it after onPostCreate
        }
        onPageReady();
    }

    protected abstract int getContentLayoutRes();

    protected abstract CharSequence getPageTitle();

    protected abstract void onPageReady();

    @Override
    protected MotoraApiClient api() {
        return ((MotoraApp) getApplication()).getApiClient();
    }

    @Override
    protected SessionStore session() {
        return ((MotoraApp) getApplication()).getSessionStore();
    }

    protected void runApi(Runnable task) {
        executor.execute(task);
    }

    @Override
    protected void toast(String msg) {
        MotoraUi.toast(this, msg);
    }

    protected void setLoading(boolean loading) {
        if (pageProgress != null) {
            pageProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected boolean handleMenuItem(int id) {
        // Common items are handled first; a true result from either handler means the tap was
        // consumed.
        if (handleCommonMenuItem(id)) {
            return true;
        }
        return DriverMenuNavigation.handle(this, id, drawerLayout, getClass());
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
