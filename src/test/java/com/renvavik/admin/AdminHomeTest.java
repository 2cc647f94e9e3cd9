package com.renvavik.admin;

import static com.renvavik.StubTestSupport.login;
import static com.renvavik.StubTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.ui.AdminHomeActivity;
import com.renvavik.ui.admin.AdminDriversListActivity;
import com.renvavik.ui.admin.AdminMenu;
import com.renvavik.ui.admin.AdminPricingActivity;
import com.renvavik.ui.driver.DriverHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The admin home: menu, numbers, role gate and logout, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdminHomeTest {

    @Before
    public void setUp() {
        // Restores the server's data before each test so one test's changes cannot affect the
        // next.
        StubTestSupport.reset();
    }

    private static MotoraApp app() {
        return (MotoraApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void homeShowsAdminStatsAndOpensEachMenuScreen() {
        login("super@motora.test");
        // setup() takes the activity through create, start and resume, so the views are built
        // before the checks.
        AdminHomeActivity home = Robolectric.buildActivity(AdminHomeActivity.class).setup().get();
        assertEquals("super@motora.test", ((TextView) home.findViewById(R.id.adminWelcome)).getText().toString());
        assertEquals("super_admin", ((TextView) home.findViewById(R.id.adminRole)).getText().toString());
        TextView stats = home.findViewById(R.id.adminStats);
        // The expected count is taken from the server's own user store, so the test follows the
        // seed data instead of a fixed number.
        int drivers = StubTestSupport.server().store().where("users", u -> "motorista".equals(u.optString("role"))).size();
        // The numbers arrive from a background request, so the main looper is idled for up to 10 s
        // until they appear. Only the driver part of the text is checked exactly.
        waitUntil(() -> stats.getText().toString().startsWith("Motoristas: " + drivers + " · Passageiros: "));

        ViewGroup menu = home.findViewById(R.id.adminMenuList);
        // The menu has one row per AdminMenu.ITEMS entry, in the same order.
        assertEquals(AdminMenu.ITEMS.length, menu.getChildCount());
        for (int i = 0; i < AdminMenu.ITEMS.length; i++) {
            TextView row = menu.getChildAt(i).findViewById(R.id.adminMenuTitle);
            assertEquals(home.getString(AdminMenu.ITEMS[i].titleRes), row.getText().toString());
            row.performClick();
            // getNextStartedActivity consumes the started intent, so each pass of the loop sees
            // only the screen its own click opened.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(AdminMenu.ITEMS[i].activity.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void nonAdminSessionGetsNoAdminScreen() {
        login("motorista@motora.test");
        AdminHomeActivity home = Robolectric.buildActivity(AdminHomeActivity.class).setup().get();
        // A driver session finishes the admin home and hands off to the driver home.
        assertTrue(home.isFinishing());
        assertEquals(DriverHomeActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        for (Class<? extends android.app.Activity> screen : new Class[] {
                AdminDriversListActivity.class, AdminPricingActivity.class}) {
            android.app.Activity a = Robolectric.buildActivity(screen).setup().get();
            assertTrue(a.isFinishing());
            // A null toolbar shows that no page layout was set before the screen finished.
            assertNull(a.findViewById(R.id.pageToolbar));
        }
        // The server refuses the admin actions to this session too.
        assertFalse(app().getApiClient().adminDriversList(1).ok);
    }
}
