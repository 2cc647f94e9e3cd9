/*
 * Logs each role out from its home screen, by a drawer item or a button, and checks both sides. On
 * the app side the session store is emptied and the login screen is started. On the server side
 * the old session id is no longer accepted.
 */
package com.renvavik.entry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.navigation.NavigationView;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.ui.AdminHomeActivity;
import com.renvavik.ui.LoginActivity;
import com.renvavik.ui.driver.DriverHomeActivity;
import com.renvavik.ui.passenger.PassengerHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogoutTest extends EntryTestBase {

    /** Logs in, opens the home, leaves it with the given action; checks both sides are logged out. */
    private void logout(String email, Class<? extends Activity> home, java.util.function.Consumer<Activity> leave) {
        StubTestSupport.login(email);
        // The id is kept before leaving because logout clears the store; it is put back later only
        // to ask the server about it.
        String sid = app().getSessionStore().getSessionId();
        Activity a = Robolectric.buildActivity(home).setup().get();
        leave.accept(a);
        assertStarted(a, LoginActivity.class);
        assertFalse(app().getSessionStore().isLoggedIn());
        // The old session cookie no longer belongs to a logged-in user on the server.
        MotoraApp app = app();
        // Restoring the old id lets a new API client present the former cookie.
        app.getSessionStore().setSessionId(sid);
        // This is polled because the server side of logout may complete after the screen has moved
        // on; me() must fail for the old id.
        StubTestSupport.waitUntil(() -> !new MotoraApiClient(app.getSessionStore()).me().ok);
        assertTrue(a.isFinishing());
    }

    private static void drawerLogout(Activity a) {
        NavigationView nav = a.findViewById(R.id.navigationView);
        // Fires the drawer's logout item as if it were tapped; 0 means no extra menu flags.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
    }

    @Test
    public void passengerLogsOutFromTheDrawer() {
        logout("passageiro@motora.test", PassengerHomeActivity.class, LogoutTest::drawerLogout);
    }

    @Test
    public void driverLogsOutFromTheDrawer() {
        logout("motorista@motora.test", DriverHomeActivity.class, LogoutTest::drawerLogout);
    }

    @Test
    public void adminLogsOutWithTheButton() {
        logout("admin@motora.test", AdminHomeActivity.class, a -> click(a, R.id.btnAdminLogout));
    }
}
