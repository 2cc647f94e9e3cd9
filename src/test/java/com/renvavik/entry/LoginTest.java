/*
 * Logs in through the login form and, for each role, checks the landing screen, the stored role
 * and a live session. It also covers two failure paths: a local message for an empty field and an
 * error sent by the server.
 */
package com.renvavik.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.ui.AdminHomeActivity;
import com.renvavik.ui.LoginActivity;
import com.renvavik.ui.driver.DriverHomeActivity;
import com.renvavik.ui.passenger.PassengerHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends EntryTestBase {

    /**
     * Builds a fresh login activity on each call, so every case in the loop below starts from a
     * new screen with its own queue of started activities.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.loginEmail, email);
        type(a, R.id.loginPassword, password);
        click(a, R.id.loginButton);
        return a;
    }

    @Test
    public void eachRoleReachesItsHome() {
        Object[][] cases = {
            {"passageiro@motora.test", "passageiro", PassengerHomeActivity.class},
            {"motorista@motora.test", "motorista", DriverHomeActivity.class},
            {"admin@motora.test", "admin", AdminHomeActivity.class},
        };
        for (Object[] c : cases) {
            assertStarted(login((String) c[0], "senha123"), (Class<?>) c[2]);
            // The session store must hold the role the server returned, and me() proves the saved
            // session is accepted.
            assertEquals(c[1], app().getSessionStore().getRole());
            assertTrue(app().getApiClient().me().ok);
        }
    }

    @Test
    public void emptyPasswordShowsTheAppMessage() {
        LoginActivity a = login("passageiro@motora.test", "");
        assertEquals("Informe e-mail e senha.", text(a, R.id.loginError));
        // Null means the empty password was caught before any screen was started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServerError() {
        // Calls the API once directly to learn the server's exact error text, so the screen
        // message is compared with that text rather than with a hard-coded string.
        String serverError = app().getApiClient().login("passageiro@motora.test", "errada").error;
        LoginActivity a = login("passageiro@motora.test", "errada");
        StubTestSupport.waitUntil(() -> text(a, R.id.loginError).equals(serverError));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(!app().getSessionStore().isLoggedIn());
    }
}
