package com.renvavik.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.ui.AppUpdatesActivity;
import com.renvavik.ui.driver.DriverHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Before
    public void setUp() {
        StubTestSupport.reset();
        StubTestSupport.login("motorista@motora.test");
    }

    /** "Check for updates" from the drawer; without Play the updates screen follows, after the toast. */
    private String check(DriverHomeActivity home) {
        Menu menu = home.<NavigationView>findViewById(R.id.navigationView).getMenu();
        menu.performIdentifierAction(R.id.nav_app_updates, 0);
        StubTestSupport.waitUntil(() -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            return next != null && AppUpdatesActivity.class.getName().equals(next.getComponent().getClassName());
        });
        shadowOf(home).getNextStartedActivity();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aNewerAnnouncedVersionIsReportedElseTheAppIsUpToDate() {
        DriverHomeActivity home = Robolectric.buildActivity(DriverHomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.app_update_play_not_ready, 139), check(home));

        StubTestSupport.server().store().all("app_releases").removeIf(r -> r.optInt("version_code") > 137);
        assertEquals(home.getString(R.string.app_update_up_to_date), check(home));
    }
}
