/*
 * Checks where the launcher screen sends the user in three session states: no session, one the
 * server accepts, and one it refuses.
 */
package com.renvavik.entry;

import static org.junit.Assert.assertFalse;

import com.renvavik.StubTestSupport;
import com.renvavik.ui.LauncherActivity;
import com.renvavik.ui.LoginActivity;
import com.renvavik.ui.driver.DriverHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends EntryTestBase {

    @Test
    public void withoutSessionGoesToLogin() {
        assertStarted(Robolectric.buildActivity(LauncherActivity.class).setup().get(), LoginActivity.class);
    }

    @Test
    public void acceptedSessionOpensTheRoleHome() {
        StubTestSupport.login("motorista@motora.test");
        assertStarted(Robolectric.buildActivity(LauncherActivity.class).setup().get(), DriverHomeActivity.class);
    }

    @Test
    public void refusedSessionIsClearedAndGoesToLogin() {
        // This session id was never produced by a login on the freshly reset server, and it is
        // saved as a passenger login so that the launcher's check gets refused.
        app().getSessionStore().saveLogin("expired-session", "passageiro@motora.test", "passageiro", false);
        assertStarted(Robolectric.buildActivity(LauncherActivity.class).setup().get(), LoginActivity.class);
        // The refusal must also wipe the stored login, not just navigate.
        assertFalse(app().getSessionStore().isLoggedIn());
    }
}
