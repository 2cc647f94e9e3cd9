/*
 * Drives the password reset screen end to end against the test server. An unknown login is refused
 * and the request step stays open, while a phone number finds the account and opens the confirm
 * step. A too-short password and then a wrong code are rejected before the right code leads to the
 * login screen. The last steps call the API client directly to prove that the old password stopped
 * working and the new one works.
 */
package com.renvavik.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.ui.ForgotPasswordActivity;
import com.renvavik.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordTest extends EntryTestBase {

    @Test
    public void codeAndNewPasswordReplaceTheOldOne() {
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(a, R.id.forgotLoginId, "ninguem@motora.test");
        click(a, R.id.btnForgotSend);
        StubTestSupport.waitUntil(() -> a.findViewById(R.id.forgotError).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.forgotStepRequest).getVisibility());

        type(a, R.id.forgotLoginId, "11990000001"); // Ana's phone
        click(a, R.id.btnForgotSend);
        StubTestSupport.waitUntil(() -> a.findViewById(R.id.forgotStepConfirm).getVisibility() == View.VISIBLE);
        String code = sentCode("passageiro@motora.test");

        type(a, R.id.forgotCode, code);
        // Five characters is one below the six-character minimum, and the message is checked at
        // once with no wait.
        type(a, R.id.forgotNewPassword, "12345");
        click(a, R.id.btnForgotConfirm);
        assertEquals("Informe o código e a nova senha (mín. 6 caracteres).", text(a, R.id.forgotError));

        // wrong keeps the first five digits and adds one to the last modulo 10, so 482015 becomes
        // 482016 and 482019 becomes 482010.
        type(a, R.id.forgotCode, wrong(code));
        type(a, R.id.forgotNewPassword, "novaSenha9");
        click(a, R.id.btnForgotConfirm);
        StubTestSupport.waitUntil(() -> text(a, R.id.forgotError).equals("Código incorreto."));

        type(a, R.id.forgotCode, code);
        click(a, R.id.btnForgotConfirm);
        assertStarted(a, LoginActivity.class);

        MotoraApiClient api = app().getApiClient();
        assertFalse(api.login("passageiro@motora.test", "senha123").ok);
        assertTrue(api.login("passageiro@motora.test", "novaSenha9").ok);
    }
}
