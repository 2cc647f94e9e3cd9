/*
 * Checks the app-update flow from the driver's drawer, with no Play update service present. The
 * drawer item toasts a result and then opens the updates screen. The toast reports an announced
 * newer release until releases above 137 are removed from the store. A second test shows that the
 * install dialog, shown again on a rebuilt updates screen after the first one is destroyed, is a
 * new and visible dialog.
 */
package com.renvavik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.ui.AppUpdatesActivity;
import com.renvavik.ui.driver.DriverHomeActivity;
import com.renvavik.util.PlayAppUpdateCoordinator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Before
    public void setUp() {
        // Every test starts from a reset store with the driver account logged in.
        StubTestSupport.reset();
        StubTestSupport.login("motorista@motora.test");
    }

    /** "Check for updates" from the drawer; without Play the updates screen follows, after the toast. */
    private String check(DriverHomeActivity home) {
        // The menu action is fired directly, with no drawer interaction.
        Menu menu = home.<NavigationView>findViewById(R.id.navigationView).getMenu();
        menu.performIdentifierAction(R.id.nav_app_updates, 0);
        // The wait ends only when the started intent targets AppUpdatesActivity. Consuming it
        // afterwards lets the next call wait for a fresh one.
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
        // With the seeded releases, the message names version 139 as announced but not ready
        // without Play.
        assertEquals(home.getString(R.string.app_update_play_not_ready, 139), check(home));

        // The release list is edited in place. After every release above 137 is dropped, the same
        // check is expected to report up to date.
        StubTestSupport.server().store().all("app_releases").removeIf(r -> r.optInt("version_code") > 137);
        assertEquals(home.getString(R.string.app_update_up_to_date), check(home));
    }

    @Test
    public void theInstallDialogShowsAgainAfterTheScreenUnderItIsDestroyed() {
        ActivityController<AppUpdatesActivity> first = Robolectric.buildActivity(AppUpdatesActivity.class).setup();
        // The dialog is shown over the first screen, which is then destroyed, and the looper is
        // idled so the teardown runs.
        PlayAppUpdateCoordinator.showCompleteDialog(first.get());
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        first.pause().stop().destroy(); // e.g. a rotation
        shadowOf(Looper.getMainLooper()).idle();
        PlayAppUpdateCoordinator.showCompleteDialog(Robolectric.buildActivity(AppUpdatesActivity.class).setup().get());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second call must create and show a new dialog, not return the one tied to the
        // destroyed screen. Pressing the negative button closes it.
        assertTrue(again != shown && again.isShowing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }
}
