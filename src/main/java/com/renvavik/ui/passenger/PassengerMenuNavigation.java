/*
 * Maps the passenger drawer's item ids to navigation actions shared by the passenger pages. handle
 * returns true when it consumes the id and false otherwise, so the caller can handle other ids.
 * Every consumed id closes the drawer first. current is the caller's class: it stops a page from
 * reopening itself and decides whether the caller is finished. The logout item also ends the local
 * session and restarts at login.
 */
package com.renvavik.ui.passenger;

import android.app.Activity;
import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.service.DriverFloatingBubbleService;
import com.renvavik.ui.AppUpdatesActivity;
import com.renvavik.ui.LoginActivity;
import com.renvavik.util.DriverOfferAlert;

/** Menu lateral compartilhado entre páginas do passageiro. */
public final class PassengerMenuNavigation {

    /**
     * Only static methods are offered, so instances are blocked.
     */
    private PassengerMenuNavigation() {
    }

    public static boolean handle(Activity activity, int itemId, DrawerLayout drawerLayout, Class<?> current) {
        if (itemId == R.id.nav_app_updates) {
            drawerLayout.closeDrawer(GravityCompat.START);
            // App updates opens without finishing the current page, so Back returns to it.
            activity.startActivity(new Intent(activity, AppUpdatesActivity.class));
            return true;
        }
        if (itemId == R.id.nav_home) {
            drawerLayout.closeDrawer(GravityCompat.START);
            // From home only the drawer closes. Elsewhere, CLEAR_TOP with SINGLE_TOP brings an
            // existing home forward, and the caller is finished.
            if (current != PassengerHomeActivity.class) {
                Intent i = new Intent(activity, PassengerHomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(i);
                activity.finish();
            }
            return true;
        }
        if (itemId == R.id.nav_entregas) {
            drawerLayout.closeDrawer(GravityCompat.START);
            openIfNeeded(activity, current, PassengerDeliveriesActivity.class);
            return true;
        }
        if (itemId == R.id.nav_viagens) {
            drawerLayout.closeDrawer(GravityCompat.START);
            openIfNeeded(activity, current, PassengerViagensMineActivity.class);
            return true;
        }
        if (itemId == R.id.nav_perfil_editar) {
            drawerLayout.closeDrawer(GravityCompat.START);
            openIfNeeded(activity, current, PassengerProfileEditActivity.class);
            return true;
        }
        if (itemId == R.id.nav_financeiro) {
            drawerLayout.closeDrawer(GravityCompat.START);
            openIfNeeded(activity, current, PassengerFinancialActivity.class);
            return true;
        }
        if (itemId == R.id.nav_encontre_me) {
            drawerLayout.closeDrawer(GravityCompat.START);
            openIfNeeded(activity, current, PassengerEncontreMeActivity.class);
            return true;
        }
        if (itemId == R.id.nav_gravacoes) {
            drawerLayout.closeDrawer(GravityCompat.START);
            openIfNeeded(activity, current, PassengerRecordingsActivity.class);
            return true;
        }
        if (itemId == R.id.nav_promocoes) {
            drawerLayout.closeDrawer(GravityCompat.START);
            openIfNeeded(activity, current, PassengerPromotionsActivity.class);
            return true;
        }
        if (itemId == R.id.nav_privacidade) {
            drawerLayout.closeDrawer(GravityCompat.START);
            openIfNeeded(activity, current, PassengerPrivacyActivity.class);
            return true;
        }
        // The bubble service and incoming alert stop, and the server logout runs on its own thread
        // without being awaited. The local session is cleared immediately, and NEW_TASK with
        // CLEAR_TASK drops the back stack before login.
        if (itemId == R.id.nav_logout) {
            drawerLayout.closeDrawer(GravityCompat.START);
            MotoraApp app = (MotoraApp) activity.getApplication();
            DriverFloatingBubbleService.stop(activity);
            DriverOfferAlert.stopIncomingAlert();
            new Thread(() -> app.getApiClient().logout()).start();
            app.getSessionStore().clear();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        // Unrecognised ids are left to the caller.
        return false;
    }

    /**
     * Does nothing when target is the current page. Home stays beneath the opened page, but other
     * pages are finished: Home to Entregas to Viagens leaves Home then Viagens on the stack.
     */
    private static void openIfNeeded(Activity activity, Class<?> current, Class<?> target) {
        if (current == target) {
            return;
        }
        activity.startActivity(new Intent(activity, target));
        if (current != PassengerHomeActivity.class) {
            activity.finish();
        }
    }
}
