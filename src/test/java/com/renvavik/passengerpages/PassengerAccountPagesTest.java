/*
 * Covers passenger pages reached from the menu or from links: profile editing with an address
 * lookup and a phone change confirmed by code, account deletion with a code, and the device list.
 * Each test starts from a reset server and a logged-in passenger. Codes are read back from the
 * stub server's store, and the rows the test holds are asserted on after the server changes them.
 */
package com.renvavik.passengerpages;

import static com.renvavik.StubTestSupport.login;
import static com.renvavik.StubTestSupport.waitUntil;
import static com.renvavik.passengerpages.PaxPages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvavik.R;
import com.renvavik.StubTestSupport;
import com.renvavik.util.MotoraFormHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** Profile, account deletion, promotions and find-my-device pages of passenger 1. */
@RunWith(RobolectricTestRunner.class)
public class PassengerAccountPagesTest {

    @Before
    public void setUp() {
        StubTestSupport.reset();
        login("passageiro@motora.test");
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
    public void profileSavesAddressAndChangesThePhoneWithItsCode() {
        Activity a = menu(R.id.nav_perfil_editar);
        // The profile loads asynchronously, so the wait holds until the name field is filled.
        waitUntil(() -> text(a, R.id.fName).equals("Ana Souza"));
        assertEquals("11990000001", text(a, R.id.fPhone));

        // An empty name is refused on the form itself.
        type(a, R.id.fName, "");
        a.findViewById(R.id.btnSaveProfile).performClick();
        // The error is set on the field's surrounding input layout, so it is read from there.
        assertEquals(a.getString(R.string.register_full_name_required),
                String.valueOf(MotoraFormHelper.layoutOf(a.findViewById(R.id.fName)).getError()));

        type(a, R.id.fName, "Ana Souza Lima");
        View cep = a.findViewById(R.id.fCep);
        type(a, R.id.fCep, "01310100");
        // The address lookup starts on focus loss, so the listener is invoked directly instead of
        // moving focus.
        cep.getOnFocusChangeListener().onFocusChange(cep, false);
        waitUntil(() -> text(a, R.id.fStreet).equals("Avenida Paulista"));
        type(a, R.id.fNumber, "1578");
        // A picked photo is shown (the host opens java.io for its decoder) and sent with the profile.
        a.findViewById(R.id.btnPickProfilePhoto).performClick();
        Uri photo = Uri.fromFile(new File("src/main/res/mipmap-mdpi/ic_launcher.png").getAbsoluteFile());
        // The photo is returned as the result of the picker the button just started.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals("passenger_profile.jpg", text(a, R.id.txtProfilePhotoLabel));
        type(a, R.id.fPhone, "11990009999");
        // A changed phone is not saved at once: the save sends a code and shows the code field.
        a.findViewById(R.id.btnSaveProfile).performClick();
        waitUntil(() -> toast().equals(a.getString(R.string.profile_otp_sent)));
        assertEquals(View.VISIBLE, MotoraFormHelper.layoutOf(a.findViewById(R.id.fOtp)).getVisibility());
        List<JSONObject> codes = store().all("contact_changes");
        // The newest contact change holds the code for this request.
        String code = codes.get(codes.size() - 1).optString("code");

        type(a, R.id.fOtp, code);
        // Saving again with the code commits the phone along with the other edits.
        a.findViewById(R.id.btnSaveProfile).performClick();
        JSONObject me = user(1);
        waitUntil(() -> "11990009999".equals(me.optString("phone")));
        assertEquals("Ana Souza Lima", me.optString("name"));
        assertEquals("Avenida Paulista", me.optString("street"));
        // The city was filled by the postal-code lookup, not typed.
        assertEquals("São Paulo", me.optString("city"));
        assertEquals("uploads/perfil/passageiro_1.jpg", me.optString("photo_path"));
        // After the save the form reloads: the number is kept and the code field no longer shows
        // the used code.
        waitUntil(() -> text(a, R.id.fNumber).equals("1578") && !text(a, R.id.fOtp).equals(code));

        // Opened again, the page shows the photo from the server.
        ImageView shown = menu(R.id.nav_perfil_editar).findViewById(R.id.imgProfilePhoto);
        // A fresh page fetches the stored photo, which shows up as a drawable once loaded.
        waitUntil(() -> shown.getDrawable() != null);
    }

    @Test
    public void deletionAsksForTheCodeAndQueuesTheRequest() {
        Activity a = link("https://rides.example/motora/exclusao-cadastro.php");
        type(a, R.id.fIdentifier, "passageiro@motora.test");
        type(a, R.id.fReason, "Mudei de cidade");
        a.findViewById(R.id.btnStart).performClick();
        waitUntil(() -> a.findViewById(R.id.formCode).getVisibility() == View.VISIBLE);
        List<JSONObject> reqs = store().all("account_deletion_requests");
        JSONObject req = reqs.get(reqs.size() - 1);
        assertEquals(1, req.optInt("user_id"));
        assertEquals("Mudei de cidade", req.optString("reason_text"));
        // The status before verification is kept to show the right code changes it.
        String waiting = req.optString("status");

        // Prefixing "x" makes the typed code differ from the real one.
        type(a, R.id.fCode, "x" + req.optString("code"));
        a.findViewById(R.id.btnVerify).performClick();
        waitUntil(() -> toast().equals("Código incorreto."));
        type(a, R.id.fCode, req.optString("code"));
        a.findViewById(R.id.btnVerify).performClick();
        waitUntil(() -> toast().equals(a.getString(R.string.deletion_queued)));
        assertNotEquals(waiting, req.optString("status"));
    }

    @Test
    public void encontreMeListsThisPassengersDevices() throws Exception {
        // One more device for this passenger, so at least one row has a known label.
        store().insert("device_track_devices", new JSONObject().put("user_id", 1).put("device_key", "k0test")
                .put("label", "Moto G da Ana").put("lat", -23.56).put("lng", -46.65).put("last_seen_at", "2024-05-02 08:30:00"));
        // The count covers seeded devices as well as the one just inserted.
        int devices = store().where("device_track_devices", d -> d.optInt("user_id") == 1).size();
        Activity a = menu(R.id.nav_encontre_me);
        RecyclerView list = a.findViewById(R.id.deviceList);
        // The stats view starts with the device count followed by a line break.
        waitUntil(() -> text(a, R.id.statDevices).startsWith(devices + "\n") && count(list) >= devices);
        boolean shown = false;
        for (int i = 0; i < count(list); i++) {
            shown |= text(row(list, i).findViewById(R.id.deviceTitle)).contains("Moto G da Ana");
        }
        assertTrue(shown);
    }
}
