/*
 * Static helpers that open passenger pages through the drawer navigation or the link router. Each
 * started intent is turned into a Robolectric activity that has been through setup. They read
 * text, list rows, toasts and dialogs back from those pages. store() and user() give tests the
 * server's rows, which they read again after an action to see its effect.
 */
package com.renvavik.passengerpages;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.MotoraApp;
import com.renvavik.StubTestSupport;
import com.renvavik.stub.Store;
import com.renvavik.ui.passenger.PassengerHomeActivity;
import com.renvavik.ui.passenger.PassengerMenuNavigation;
import com.renvavik.util.MotoraLinkRouter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opens passenger pages the way the app does (drawer menu, site links) and reads what they show. */
final class PaxPages {
    private PaxPages() {
    }

    /**
     * Tests reread rows taken from here after a page acts, expecting to see the page's change in
     * them.
     */
    static Store store() {
        return StubTestSupport.server().store();
    }

    static MotoraApp app() {
        return (MotoraApp) RuntimeEnvironment.getApplication();
    }

    /** The page the passenger drawer opens for the item, as it opens from home. */
    static Activity menu(int itemId) {
        // A bare host activity stands in for home, so only PassengerMenuNavigation.handle decides
        // what starts. The drawer gets one start-gravity child so it has a drawer view to act on.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerLayout drawer = new DrawerLayout(host);
        drawer.addView(new View(host), new DrawerLayout.LayoutParams(10, 10, GravityCompat.START));
        PassengerMenuNavigation.handle(host, itemId, drawer, PassengerHomeActivity.class);
        return next(host);
    }

    /** The page a site link opens (MotoraLinkRouter, as WebPageActivity routes it). */
    static Activity link(String url) {
        // A null intent means the router has no screen for the link. The assertion then fails with
        // the URL as its message.
        Intent i = MotoraLinkRouter.route(app(), Uri.parse(url), app().getSessionStore());
        assertNotNull(url, i);
        return start(i);
    }

    static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a later call sees the following
        // start, or null.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return start(i);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent i) {
        try {
            // The intent must name its component explicitly. setup() takes the activity through
            // create, start and resume before it is returned.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            return Robolectric.buildActivity(c, i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    /** Row i of a list, bound by its adapter as on screen. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static View row(RecyclerView list, int i) {
        // A new holder is created and bound for every call instead of reading a laid-out child.
        // This works before any layout pass, but changes made to the returned view never reach the
        // list.
        RecyclerView.Adapter ad = list.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(list, ad.getItemViewType(i));
        ad.bindViewHolder(h, i);
        return h.itemView;
    }

    static int count(RecyclerView list) {
        // A page whose adapter is not set yet counts as empty, so waitUntil can poll before the
        // page loads.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static String toast() {
        // With no toast yet, String.valueOf turns null into the text "null", so equals checks
        // inside waitUntil never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Types into the latest dialog's text box and presses OK. */
    static void answerDialog(String typed) {
        // The first EditText found depth-first under the latest dialog receives the text. The
        // dialog must be an androidx AlertDialog for the cast that presses OK.
        Dialog d = ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), android.widget.EditText.class).setText(typed);
        ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first in pre-order, so the root itself wins if it has the type. It
        // returns null when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static JSONObject user(int id) {
        return store().byId("users", id);
    }
}
