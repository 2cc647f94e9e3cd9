/*
 * Walks the multi-step sign-up screen for a passenger, a driver and a company, reading each
 * verification code from the test server's log. Shared helpers fill the phone and password steps
 * and the terms check, and a final direct login proves that each new account holds its role. The
 * driver case covers the postal-code lookup and changing the e-mail after the code step opens. The
 * company case reaches its own form both from the login screen and from the type chooser.
 */
package com.renvavik.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.ui.LoginActivity;
import com.renvavik.ui.RegisterActivity;
import com.renvavik.ui.RegisterCompanyActivity;
import com.renvavik.ui.driver.DriverHomeActivity;
import com.renvavik.ui.passenger.PassengerHomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterTest extends EntryTestBase {

    /**
     * Passing false to setText stops the AutoCompleteTextView from filtering, so the chosen label
     * is set without opening the suggestion list.
     */
    private static void choose(RegisterActivity a, int id, String label) {
        ((AutoCompleteTextView) a.findViewById(id)).setText(label, false);
    }

    private static void waitVisible(RegisterActivity a, int id) {
        StubTestSupport.waitUntil(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** Phone and password, then the code is sent (the data step is open). */
    private static void finishAndSend(RegisterActivity a, int termsId) {
        type(a, R.id.regPhone, "11988887777");
        click(a, R.id.btnRegStep1);
        type(a, R.id.regPassword, "segredo1");
        click(a, R.id.btnRegStep2);
        // The first press without the terms box ticked must be refused with the terms-required
        // message; only after ticking does the second press send the code.
        assertEquals(a.getString(R.string.register_accept_terms_required), text(a, R.id.regError));
        // termsId differs by role, because passengers and drivers have separate terms boxes.
        click(a, termsId);
        click(a, R.id.btnRegStep2);
        waitVisible(a, R.id.registerStep3);
    }

    /** The new account logs in with its password and holds the role. */
    private static void assertCanLogIn(String email, String password, String role) {
        MotoraApiClient.ApiResult r = app().getApiClient().login(email, password);
        // The server's error text is used as the failure message, so a failed login says why it
        // failed.
        assertTrue(r.error, r.ok);
        assertEquals(role, r.json.optString("role"));
    }

    @Test
    public void passengerSignsUpAndAWrongCodeIsRefused() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        choose(a, R.id.regMainType, "Passageiro");
        click(a, R.id.btnRegStep0);
        choose(a, R.id.regGender, "Feminino");
        type(a, R.id.regName, "Gina Nova");
        type(a, R.id.regEmail, "gina@motora.test");
        finishAndSend(a, R.id.regTermsPassenger);

        String code = sentCode("gina@motora.test");
        // A wrong code must show the error and must leave no session stored.
        type(a, R.id.regCode, wrong(code));
        click(a, R.id.btnRegConfirm);
        StubTestSupport.waitUntil(() -> text(a, R.id.regError).equals("Código incorreto."));
        assertTrue(!app().getSessionStore().isLoggedIn());

        type(a, R.id.regCode, code);
        click(a, R.id.btnRegConfirm);
        assertStarted(a, PassengerHomeActivity.class);
        assertEquals("passageiro", app().getSessionStore().getRole());
        // The label Feminino ends up stored as feminino.
        assertEquals("feminino", app().getSessionStore().getPassengerGender());
        assertTrue(app().getApiClient().me().ok);
        assertCanLogIn("gina@motora.test", "segredo1", "passageiro");
    }

    @Test
    public void driverSignsUpWithCepLookupAndAChangedEmail() {
        // The role extra preselects Motorista in the type field, so no choice is made there.
        Intent link = new Intent(app(), RegisterActivity.class).putExtra("role", "motorista");
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, link).setup().get();
        assertEquals("Motorista", text(a, R.id.regMainType));
        choose(a, R.id.regDriverSubtype, "Moto");
        click(a, R.id.btnRegStep0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.regDriverBlock).getVisibility());

        // Typing the postal code starts a lookup that fills city, state and street; the test waits
        // on the city because the result arrives asynchronously.
        type(a, R.id.regCep, "01310-100");
        StubTestSupport.waitUntil(() -> text(a, R.id.regCity).equals("São Paulo"));
        assertEquals("SP", text(a, R.id.regUf));
        assertEquals("Avenida Paulista", text(a, R.id.regStreet));
        type(a, R.id.regVehiclePlate, "XYZ9A88");
        type(a, R.id.regName, "Hugo Moto");
        type(a, R.id.regEmail, "hugo@errado.test");
        finishAndSend(a, R.id.regTermsDriver);

        // The e-mail is changed from the code step. The wait below checks that the data field took
        // the new address, and the code is then read for that address.
        click(a, R.id.btnRegToggleEditEmail);
        type(a, R.id.regEditEmail, "hugo@motora.test");
        click(a, R.id.btnRegSaveEmail);
        StubTestSupport.waitUntil(() -> text(a, R.id.regEmail).equals("hugo@motora.test"));
        type(a, R.id.regCode, sentCode("hugo@motora.test"));
        click(a, R.id.btnRegConfirm);
        assertStarted(a, DriverHomeActivity.class);

        assertCanLogIn("hugo@motora.test", "segredo1", "motorista");
        // The Moto subtype is stored in the user record's category as moto.
        JSONObject user = StubTestSupport.server().store().find("users", "email", "hugo@motora.test");
        assertEquals("moto", user.optString("category"));
    }

    @Test
    public void companyTypeGoesToTheCompanyForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // assertStarted consumes this click's intent, so started(login) below returns the intent
        // from the register button.
        click(login, R.id.btnLoginRegisterCompany);
        assertStarted(login, RegisterCompanyActivity.class);
        click(login, R.id.btnLoginRegister);
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, started(login)).setup().get();
        // Choosing Empresa leaves the sign-up screen for the company form instead of opening the
        // next step.
        choose(r, R.id.regMainType, "Empresa");
        click(r, R.id.btnRegStep0);
        Intent next = started(r);
        assertEquals(RegisterCompanyActivity.class.getName(), next.getComponent().getClassName());

        RegisterCompanyActivity c = Robolectric.buildActivity(RegisterCompanyActivity.class, next).setup().get();
        type(c, R.id.compLegalName, "Transportes Ideal Ltda");
        type(c, R.id.compCnpj, "12345678000190");
        type(c, R.id.compEmail, "contato@ideal.test");
        type(c, R.id.compPassword, "empresa1");
        click(c, R.id.compTerms);
        click(c, R.id.btnCompSendCode);
        StubTestSupport.waitUntil(() -> c.findViewById(R.id.companyStep2).getVisibility() == View.VISIBLE);
        type(c, R.id.compCode, sentCode("contato@ideal.test"));
        click(c, R.id.btnCompConfirm);
        // A company account lands on the passenger home, with the role empresa.
        assertStarted(c, PassengerHomeActivity.class);
        assertEquals("empresa", app().getSessionStore().getRole());
        assertCanLogIn("contato@ideal.test", "empresa1", "empresa");
    }
}
