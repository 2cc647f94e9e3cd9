/*
 * Loads the passenger's profile into nine text fields and a photo, and saves edits back. Changing
 * the phone or e-mail adds a confirmation-code step. load fills the fields and remembers the
 * loaded phone and e-mail; save compares the form against them, then runs either the code request
 * or the profile update on the page's single background thread. A photo picked in between is
 * copied to the cache and sent with the update. A successful update calls load, which hides the
 * code field and drops the pending photo. Leaving the CEP field triggers an address lookup that
 * overwrites street, neighborhood, city and UF.
 */
package com.renvavik.ui.passenger;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraFormHelper;
import com.renvavik.util.WebImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Edição do perfil do passageiro (twin of DriverProfileEditActivity). Trocar celular ou e-mail
 * pede um código: o primeiro salvar envia o código (profileContactChangeSend), o segundo leva o
 * código junto (campo otp).
 */
public class PassengerProfileEditActivity extends PassengerBaseActivity {

    /** Text fields and the profile keys they load from and save to. */
    private static final int[] FIELD_IDS = {R.id.fName, R.id.fEmail, R.id.fPhone, R.id.fCep,
            R.id.fStreet, R.id.fNumber, R.id.fNeighborhood, R.id.fCity, R.id.fUf};
    /**
     * Matches FIELD_IDS by index, so the two arrays must keep the same length and order.
     */
    private static final String[] FIELD_KEYS = {"name", "email", "phone", "cep",
            "street", "house_number", "neighborhood", "city", "uf"};

    /**
     * Filled once in onPageReady; load, save and lookupCep read it by key, so every key they use
     * must be in FIELD_KEYS.
     */
    private final Map<String, TextInputEditText> fields = new HashMap<>();
    private TextInputEditText fOtp;
    private ImageView imgProfilePhoto;
    private TextView photoLabel;
    /** Phone and e-mail as loaded; a change to either needs a confirmation code. */
    private String loadedPhone = "", loadedEmail = "";
    /**
     * Null until a photo is picked, and cleared by every load so a saved photo is not sent again.
     */
    private File profilePhoto;
    private final ActivityResultLauncher<String> picker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPicked);

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_profile_edit;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_perfil_editar);
    }

    @Override
    protected void onPageReady() {
        for (int i = 0; i < FIELD_IDS.length; i++) {
            fields.put(FIELD_KEYS[i], findViewById(FIELD_IDS[i]));
        }
        fOtp = findViewById(R.id.fOtp);
        imgProfilePhoto = findViewById(R.id.imgProfilePhoto);
        photoLabel = findViewById(R.id.txtProfilePhotoLabel);
        findViewById(R.id.btnPickProfilePhoto).setOnClickListener(v -> picker.launch("image/*"));
        // CEP lookup once the field is left with 8 digits.
        fields.get("cep").setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                lookupCep();
            }
        });
        findViewById(R.id.btnSaveProfile).setOnClickListener(v -> save());
        load();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().passengerProfileGet();
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                // The profile may be nested under "profile" or be the top-level object; both are
                // read the same way.
                JSONObject p = r.json.optJSONObject("profile");
                if (p == null) {
                    p = r.json;
                }
                for (String key : FIELD_KEYS) {
                    fields.get(key).setText(JsonUtil.str(p, key));
                }
                // Taken from the same JSON as the fields, so an unedited form compares equal on
                // save.
                loadedPhone = JsonUtil.str(p, "phone");
                loadedEmail = JsonUtil.str(p, "email");
                fOtp.setText("");
                // After each load the code step starts hidden again.
                setOtpVisible(false);
                String photo = JsonUtil.str(p, "photo_path");
                WebImageLoader.load(imgProfilePhoto, photo);
                photoLabel.setText(photo.isEmpty() ? R.string.profile_photo_none : R.string.profile_photo);
                profilePhoto = null;
            });
        });
    }

    private void save() {
        TextInputEditText name = fields.get("name");
        // The name is the only required field; every other value is sent even when empty.
        if (!MotoraFormHelper.requireText(MotoraFormHelper.layoutOf(name), name,
                getString(R.string.register_full_name_required))) {
            MotoraFormHelper.announceFormError(this, null, getString(R.string.register_full_name_required), name);
            return;
        }
        Map<String, String> data = new HashMap<>();
        for (String key : FIELD_KEYS) {
            data.put(key, text(fields.get(key)));
        }
        // Compares trimmed form text with the loaded values. Example: loaded phone "11999990000"
        // and typed "11988880000" counts as a change, while editing only the address does not.
        boolean contactChanged = !data.get("phone").equals(loadedPhone) || !data.get("email").equals(loadedEmail);
        String otp = text(fOtp);
        // Copied to a local so the background task sends the photo chosen when save was pressed.
        File photo = profilePhoto;
        setLoading(true);
        runApi(() -> {
            // A new phone or e-mail without a code first asks the server to send one.
            if (contactChanged && otp.isEmpty()) {
                // Only the new phone and e-mail are sent here. The rest of the form is not saved
                // yet; the user presses save again with the code.
                MotoraApiClient.ApiResult sent = api().profileContactChangeSend(MotoraApiClient.params(
                        "phone", data.get("phone"), "email", data.get("email")));
                runOnUiThread(() -> {
                    setLoading(false);
                    if (sent.ok) {
                        setOtpVisible(true);
                        toast(getString(R.string.profile_otp_sent));
                    } else {
                        toast(sent.error != null ? sent.error : getString(R.string.error_generic));
                    }
                });
                // Returns so that no profile update is sent without a code.
                return;
            }
            if (contactChanged) {
                // The code is sent with the update only when the contact changed; otherwise any
                // text left in the code field is ignored.
                data.put("otp", otp);
            }
            // Without a photo, the overload that takes only the field map is used.
            MotoraApiClient.ApiResult r = photo == null
                    ? api().passengerProfileUpdate(data)
                    : api().passengerProfileUpdate(data, photo);
            runOnUiThread(() -> {
                setLoading(false);
                if (r.ok) {
                    toast(getString(R.string.saved_ok));
                    load();
                } else {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                }
            });
        });
    }

    private void lookupCep() {
        // Non-digits are removed first, so "01310-100" becomes "01310100", has 8 digits and is
        // looked up, while "0131010" is skipped.
        String cep = text(fields.get("cep")).replaceAll("\\D", "");
        if (cep.length() != 8) {
            return;
        }
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().cadastroViaCep(cep);
            runOnUiThread(() -> {
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                // A successful lookup overwrites the four address fields and replaces anything
                // typed there; the house number and CEP are left as they are.
                fields.get("street").setText(JsonUtil.str(r.json, "logradouro"));
                fields.get("neighborhood").setText(JsonUtil.str(r.json, "bairro"));
                fields.get("city").setText(JsonUtil.str(r.json, "localidade"));
                fields.get("uf").setText(JsonUtil.str(r.json, "uf"));
            });
        });
    }

    private void setOtpVisible(boolean visible) {
        // Hides the surrounding input layout when there is one, so the box and its hint disappear
        // together; otherwise only the edit text is hidden.
        View layout = MotoraFormHelper.layoutOf(fOtp);
        (layout != null ? layout : fOtp).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The chosen photo is copied into the cache (the upload needs a File) and shown.
     */
    private void onPicked(Uri uri) {
        if (uri == null) {
            return;
        }
        // The name is fixed, so each pick writes to the same cached file.
        File out = new File(getCacheDir(), "passenger_profile.jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                os.write(buf, 0, n);
            }
        } catch (Exception e) {
            toast(getString(R.string.error_generic));
            return;
        }
        // Assigned only after the copy completes without an exception.
        profilePhoto = out;
        photoLabel.setText(out.getName());
        // The preview loads the picked uri directly, not the cached copy.
        imgProfilePhoto.setImageURI(uri);
    }

    /**
     * Returns trimmed text, or "" when the text is null; save and lookupCep compare and send these
     * trimmed values.
     */
    private static String text(TextInputEditText e) {
        return e.getText() != null ? e.getText().toString().trim() : "";
    }
}
