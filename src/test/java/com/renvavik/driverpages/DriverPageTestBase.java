/*
 * Prepares every driver-page test with a freshly reset server and a logged-in driver, then offers
 * helpers that open pages through the drawer as a user would and read their toolbar, rows, toasts
 * and dialogs. Pages load asynchronously, so the helpers that depend on loaded state poll through
 * StubTestSupport.waitUntil before touching views.
 */
package com.renvavik.driverpages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.stub.Store;
import com.renvavik.ui.driver.DriverHomeActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bruno (motorista@motora.test) logged in against the reseeded stand-in; pages opened from the drawer. */
abstract class DriverPageTestBase {

    @Before
    public void setUp() {
        // Reset comes before login, so the session is created against the reseeded data and not
        // against data a previous test changed.
        StubTestSupport.reset();
        StubTestSupport.login("motorista@motora.test");
    }

    static Store store() {
        return StubTestSupport.server().store();
    }

    static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static DriverHomeActivity home() {
        return Robolectric.buildActivity(DriverHomeActivity.class).setup().get();
    }

    /** Taps the (visible) drawer item on the driver home and starts the page it opens. */
    static <T extends Activity> T fromDrawer(int itemId, Class<T> page) {
        DriverHomeActivity home = home();
        NavigationView nav = home.findViewById(R.id.navigationView);
        StubTestSupport.waitUntil(() -> nav.getMenu().findItem(itemId).isVisible());
        nav.getMenu().performIdentifierAction(itemId, 0);
        // Under Robolectric a started activity is only recorded, so the test reads the intent,
        // checks its target class, and builds the page from that same intent to keep its extras.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(page.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(page, next).setup().get();
    }

    /** The page's title as its toolbar shows it. */
    static String title(Activity a) {
        return String.valueOf(((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getTitle());
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String row(RecyclerView rv, int i) {
        // getChildAt indexes attached children, not adapter positions, so only rows currently laid
        // out can be read this way.
        return text(rv.getChildAt(i));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The dialog shown last, once it shows. */
    static AlertDialog dialog() {
        // The latest dialog may be one dismissed earlier in the test, so the wait also requires it
        // to be showing.
        StubTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
