package com.renvavik.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.service.DriverFloatingBubbleService;
import com.renvavik.util.DriverOfferAlert;
import com.renvavik.util.MotoraAppUpdateLauncher;
import com.renvavik.util.MotoraHomeToolbarHelper;
import com.renvavik.util.MotoraPassengerInsets;
import com.renvavik.util.MotoraUi;

/**
 * Base das telas com menu lateral. The subclass sets its layout (holding toolbar, drawerLayout and
 * navigationView) and then calls setupDrawer.
 */
public abstract class BaseHomeActivity extends AppCompatActivity {

    protected MaterialToolbar toolbar;
    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;

    protected void setupDrawer() {
        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_menu);
            toolbar.setNavigationContentDescription(R.string.menu);
            toolbar.setNavigationOnClickListener(v -> {
                if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);
            });
            // After the icon is set, so the tint reaches it.
            MotoraHomeToolbarHelper.styleDrawerToolbar(this, toolbar);
            MotoraPassengerInsets.applyToolbarTopInset(this, toolbar);
        }
        if (navigationView != null) {
            View header = navigationView.getHeaderCount() > 0 ? navigationView.getHeaderView(0) : null;
            TextView email = header != null ? header.findViewById(R.id.navHeaderEmail) : null;
            if (email != null) email.setText(session().getEmail());
            navigationView.setNavigationItemSelectedListener(item -> {
                boolean handled = handleMenuItem(item.getItemId());
                if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.START);
                return handled;
            });
        }
    }

    protected MotoraApiClient api() {
        return ((MotoraApp) getApplication()).getApiClient();
    }

    protected SessionStore session() {
        return ((MotoraApp) getApplication()).getSessionStore();
    }

    protected void toast(String msg) {
        MotoraUi.toast(this, msg);
    }

    protected boolean handleMenuItem(int id) {
        return handleCommonMenuItem(id);
    }

    /** Itens comuns a todas as áreas: atualizações do app e sair. */
    protected boolean handleCommonMenuItem(int id) {
        if (id == R.id.nav_app_updates) {
            MotoraAppUpdateLauncher.runFromMenu(this);
            return true;
        }
        if (id == R.id.nav_logout) {
            performLogout();
            return true;
        }
        return false;
    }

    /**
     * Same order as the passenger menu: stop bubble and alert, server logout in the background,
     * clear the local session, restart at login with a new task.
     */
    protected void performLogout() {
        MotoraApp app = (MotoraApp) getApplication();
        DriverFloatingBubbleService.stop(this);
        DriverOfferAlert.stopIncomingAlert();
        new Thread(() -> app.getApiClient().logout()).start();
        app.getSessionStore().clear();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
