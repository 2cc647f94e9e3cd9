/*
 * Maps a drawer item id to its driver page and opens it. handle returns false for ids it does not
 * know, so the caller can handle them. For known ids it closes the drawer, and does nothing more
 * when the target is the page already shown. Home is reopened with CLEAR_TOP and SINGLE_TOP and is
 * never finished, while every other page finishes after starting the next one.
 */
package com.renvavik.ui.driver;

import android.app.Activity;
import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renvavik.R;

/** Menu lateral das páginas do motorista (twin of PassengerMenuNavigation). */
public final class DriverMenuNavigation {

    /**
     * The class has only static members, so no instances are made.
     */
    private DriverMenuNavigation() {
    }

    /**
     * Returns true for items handled here. current is the calling page's class, used to avoid
     * reopening the same page; pages other than home finish after opening another.
     */
    public static boolean handle(Activity activity, int itemId, DrawerLayout drawerLayout, Class<?> current) {
        Class<?> target = null;
        if (itemId == R.id.nav_home) {
            target = DriverHomeActivity.class;
        } else if (itemId == R.id.nav_abrir_corrida) {
            target = DriverOpenRideActivity.class;
        } else if (itemId == R.id.nav_historico) {
            target = DriverHistoryActivity.class;
        } else if (itemId == R.id.nav_viagens) {
            target = DriverViagensMineActivity.class;
        } else if (itemId == R.id.nav_frete_panel) {
            target = DriverFretePanelActivity.class;
        } else if (itemId == R.id.nav_perfil_editar) {
            target = DriverProfileEditActivity.class;
        } else if (itemId == R.id.nav_financeiro) {
            target = DriverFinancialActivity.class;
        } else if (itemId == R.id.nav_lifetime_fleet) {
            target = DriverLifetimeFleetActivity.class;
        } else if (itemId == R.id.nav_encontre_me) {
            target = DriverEncontreMeActivity.class;
        } else if (itemId == R.id.nav_promocoes) {
            target = DriverPromotionsActivity.class;
        } else if (itemId == R.id.nav_privacidade) {
            target = DriverPrivacyActivity.class;
        } else if (itemId == R.id.nav_switch_account) {
            target = DriverSwitchAccountActivity.class;
        }
        // Unknown ids return before the drawer is touched, leaving it to the caller.
        if (target == null) {
            return false;
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        // Choosing the current page only closes the drawer.
        if (current == target) {
            return true;
        }
        Intent i = new Intent(activity, target);
        if (target == DriverHomeActivity.class) {
            // Home is brought forward instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(i);
        if (current != DriverHomeActivity.class) {
            // finish runs after startActivity, so the new page is already starting when this one
            // closes.
            activity.finish();
        }
        return true;
    }
}
