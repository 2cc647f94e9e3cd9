/*
 * Drives each admin screen under Robolectric against the server from StubTestSupport, logged in as
 * an admin, and checks what the screens render. The private helpers read the screens back. open
 * builds an activity through its lifecycle. rows binds every adapter position into a fresh holder
 * and joins the texts. text and waitForText read a TextView by id. Screens load asynchronously, so
 * each check first waits with waitUntil until one expected fragment appears, and only then asserts
 * on the rest.
 */
package com.renvavik.admin;

import static com.renvavik.StubTestSupport.login;
import static com.renvavik.StubTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.ui.admin.AdminDebtsActivity;
import com.renvavik.ui.admin.AdminDeletionQueueActivity;
import com.renvavik.ui.admin.AdminDriverSearchActivity;
import com.renvavik.ui.admin.AdminDriverStatsActivity;
import com.renvavik.ui.admin.AdminDriversListActivity;
import com.renvavik.ui.admin.AdminEncontreMeActivity;
import com.renvavik.ui.admin.AdminIntegrationsActivity;
import com.renvavik.ui.admin.AdminMessagingActivity;
import com.renvavik.ui.admin.AdminPricingActivity;
import com.renvavik.ui.admin.AdminPublicityActivity;
import com.renvavik.ui.admin.AdminRecordingsActivity;
import com.renvavik.ui.admin.AdminReferralsActivity;
import com.renvavik.ui.admin.AdminStatsActivity;
import com.renvavik.ui.admin.AdminSwitchAccountsActivity;
import com.renvavik.ui.admin.AdminTrainingActivity;
import com.renvavik.ui.admin.AdminWhatsappQueueActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Each admin screen doing its job against the stand-in server, as an admin. */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {

    @Before
    public void setUp() {
        // Each test starts with a reset followed by an admin login, so the counts and rows read
        // later come from the same starting state.
        StubTestSupport.reset();
        login("admin@motora.test");
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() runs create, start, postCreate, resume and visible, so whatever load the screen
        // begins in those callbacks is under way before the caller reads it.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The list screen's rows, as its adapter binds them. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String rows(Activity a) {
        // All list screens are read through this one view id; if a screen lacks it, findViewById
        // returns null and getAdapter throws.
        RecyclerView list = a.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        // A screen whose adapter is not set yet gives an empty string rather than failing, which
        // lets waitUntil keep retrying.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Rows are inflated and bound off-screen rather than read from the laid-out list, so
            // rows past the visible area count too; the cast below requires each item view to be a
            // TextView.
            RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            sb.append(((TextView) h.itemView).getText()).append('\n');
        }
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        // Throws if the id is missing on this screen or is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitForText(Activity a, int id, String part) {
        waitUntil(() -> text(a, id).contains(part));
    }

    @Test
    public void listScreensShowTheServerRows() {
        // Totals are counted from the store at test time rather than written as constants, so the
        // expected lines follow whatever the seed holds.
        int users = StubTestSupport.server().store().all("users").size();
        // Only users whose role is exactly "motorista" count; a user without a role gives "" from
        // optString and is left out.
        int drivers = StubTestSupport.server().store().where("users", u -> "motorista".equals(u.optString("role"))).size();
        // Each case is a screen class, a fragment to wait for, and a second fragment asserted once
        // the first has shown; for the stats screen that means waiting for the total user line,
        // then requiring the driver count line.
        Object[][] cases = {
            {AdminDriversListActivity.class, "Total motoristas: " + drivers, "#2 · Bruno Lima\n11990000002 · carro\nAtivo: sim"},
            {AdminDebtsActivity.class, "Corrida #9001 · ", "Ana Souza · "},
            {AdminReferralsActivity.class, "Ana Souza · ANA10\nIndicados: 3 · Bônus: 1", "BRUNO5"},
            {AdminDeletionQueueActivity.class, "passageiro2@motora.test\nPapel: passageiro · Status: pending", "2024-03-01"},
            {AdminStatsActivity.class, "Usuários total: " + users, "motorista: " + drivers},
            {AdminSwitchAccountsActivity.class, "motorista@motora.test\nFrota Centro", "#1"},
            {AdminWhatsappQueueActivity.class, "Fila WhatsApp:", "11990000006 · pending"},
            {AdminPublicityActivity.class, "Auto Peças Silva · contato@autopecas.test\nAtivo: sim", "Revisão com 10% de desconto · pending"},
            {AdminIntegrationsActivity.class, "=== SMTP ===", "smtp.example"},
            {AdminDriverStatsActivity.class, "Bruno Lima (#2)\nOfertas vistas: 40 · Aceitas: 25 · Rejeitadas: 15", "Eva Rocha (#5)"},
            {AdminTrainingActivity.class, "\"status\":\"concluido\"", "agendado"},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Activity a = open((Class<? extends Activity>) c[0]);
            // The lambda captures the per-iteration a and c; waiting on the first fragment makes
            // sure the asynchronous load has finished before the assertion.
            waitUntil(() -> rows(a).contains((String) c[1]));
            // The message carries the class and the full row dump, so a failing case shows exactly
            // what the screen rendered.
            assertTrue(c[0] + ": " + rows(a), rows(a).contains((String) c[2]));
        }
    }

    @Test
    public void listRefreshesOnSwipe() throws Exception {
        Activity a = open(AdminDriversListActivity.class);
        // Waiting for a seeded row first ensures the initial load is done, so only the refresh can
        // bring in the user inserted next.
        waitUntil(() -> rows(a).contains("Eva Rocha"));
        // The new driver goes straight into the store, bypassing the app, so only a fresh request
        // can show it.
        StubTestSupport.server().store().insert("users", new JSONObject()
                .put("email", "gil@motora.test").put("role", "motorista").put("name", "Gil Novo"));
        // What the library does at the end of a pull: spinner on, then the page's refresh listener.
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefresh);
        // Refreshing is switched on before the listener runs, as the widget does; the final wait
        // then proves the screen turns the spinner off once its reload completes.
        swipe.setRefreshing(true);
        // mListener is SwipeRefreshLayout's private field holding the refresh listener; reading it
        // by reflection avoids simulating a drag, and the test throws NoSuchFieldException if the
        // library renames it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Both must hold at once: the new row is listed and the spinner is off.
        waitUntil(() -> rows(a).contains("Gil Novo") && !swipe.isRefreshing());
    }

    @Test
    public void searchScreensAnswerAndRefuseTooShortQueries() {
        // Each case is a screen, a query it must refuse, the toast it shows then, an accepted
        // query and a fragment of the result; the driver search, for example, refuses a single
        // letter and accepts a lowercase name.
        Object[][] cases = {
            {AdminDriverSearchActivity.class, "B", "Digite OS, nome ou CPF.", "bruno", "Motorista #2\nBruno Lima\nTel: 11990000002"},
            {AdminEncontreMeActivity.class, "9900006", "Informe o telefone.", "(11) 99000-0006", "Fabio Melo"},
            {AdminRecordingsActivity.class, "OS 12", "Informe o número da OS/corrida.", "9001", "· audio\n"},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Activity a = open((Class<? extends Activity>) c[0]);
            TextView query = a.findViewById(R.id.adminSearchQuery);
            query.setText((String) c[1]);
            a.findViewById(R.id.btnAdminSearch).performClick();
            // The refusal is checked right after the click without waiting, and the result view
            // must still be empty, so no result was written.
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertEquals("", text(a, R.id.adminSearchResult));
            // The same screen instance is reused, so the search must still work after a refusal.
            query.setText((String) c[3]);
            a.findViewById(R.id.btnAdminSearch).performClick();
            waitForText(a, R.id.adminSearchResult, (String) c[4]);
        }
        // A fresh driver search screen checks the no-match message for a query that matches
        // nobody.
        Activity a = open(AdminDriverSearchActivity.class);
        ((TextView) a.findViewById(R.id.adminSearchQuery)).setText("Ninguém");
        a.findViewById(R.id.btnAdminSearch).performClick();
        waitForText(a, R.id.adminSearchResult, "Nenhum resultado.");
    }

    @Test
    public void pricingLoadsSavesAndReloadsSavedValues() {
        AdminPricingActivity a = open(AdminPricingActivity.class);
        // Waiting on the radius field shows the loaded values are in, so the other two fields are
        // then read without waiting.
        waitForText(a, R.id.pricingRadius, "15.0");
        assertEquals("5.0", text(a, R.id.pricingCarBase));
        assertEquals("1.4", text(a, R.id.pricingMotoKm));
        ((TextView) a.findViewById(R.id.pricingCarBase)).setText("7.25");
        ((TextView) a.findViewById(R.id.pricingMotoKm)).setText("1,5");
        // The moto value was typed with a comma; the reload below expects "1.5", so a comma is
        // accepted on save and comes back as a dot.
        a.findViewById(R.id.btnPricingSave).performClick();
        waitForText(a, R.id.pricingStatus, "Salvo.");

        // A second instance loads from the server again, so the check covers the stored values,
        // not what the first screen still shows; the car per-km field was never edited and must
        // still read 2.2.
        AdminPricingActivity again = open(AdminPricingActivity.class);
        waitForText(again, R.id.pricingCarBase, "7.25");
        assertEquals("1.5", text(again, R.id.pricingMotoKm));
        assertEquals("2.2", text(again, R.id.pricingCarKm));
    }

    @Test
    public void messagingPreviewCountsRecipients() {
        AdminMessagingActivity a = open(AdminMessagingActivity.class);
        // With an empty body the preview is refused with a toast, checked at once without waiting.
        a.findViewById(R.id.btnMessagingPreview).performClick();
        assertEquals("Digite a mensagem.", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.messagingBody)).setText("Promoção de fim de semana!");
        a.findViewById(R.id.btnMessagingPreview).performClick();
        // The recipient count arrives with the server's answer to the preview, hence the wait.
        waitForText(a, R.id.messagingStatus, "Destinatários: 3");
    }

    @Test
    public void trainingShowsReportAndItsToolbarTriggerWorks() {
        AdminTrainingActivity a = open(AdminTrainingActivity.class);
        // Waits for the report to load before the toolbar action is used.
        waitUntil(() -> rows(a).contains("agendado"));
        MaterialToolbar toolbar = a.findViewById(R.id.pageToolbar);
        // findItem returns null when the menu has no such id, hence the explicit non-null check
        // before isVisible.
        MenuItem trigger = toolbar.getMenu().findItem(R.id.action_admin_trigger);
        assertNotNull("trigger item in the toolbar", trigger);
        assertTrue(trigger.isVisible());
        // performIdentifierAction runs the item's handling as a tap on the toolbar action would;
        // flag 0 asks for no special behaviour.
        toolbar.getMenu().performIdentifierAction(R.id.action_admin_trigger, 0);
        // After the trigger the report reloads and lists the admin's address; the confirmation
        // toast is checked only after that wait.
        waitUntil(() -> rows(a).contains("admin@motora.test"));
        assertEquals("Treino disparado.", ShadowToast.getTextOfLatestToast());
    }
}
