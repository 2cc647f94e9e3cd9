/*
 * Loads the driver profile into text fields and checkboxes and saves them back, with up to three
 * picked files. FIELD_IDS with FIELD_KEYS, and CHECK_IDS with CHECK_KEYS, are parallel arrays:
 * entry i of one pairs with entry i of the other, so each pair must change together. Save compares
 * phone and e-mail with the loaded values. A change made without a code first asks the server for
 * one and shows the code field; the next save then sends the code as otp. load resets the code,
 * the loaded contact values and the picked files, and it runs again after each successful save.
 */
package com.renvavik.ui.driver;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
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
 * Edição do perfil do motorista. Trocar celular ou e-mail pede um código: o primeiro salvar
 * envia o código (profileContactChangeSend), o segundo leva o código junto (campo otp).
 */
public class DriverProfileEditActivity extends DriverBaseActivity {

    /** Text fields and the profile keys they load from and save to (CPF is office-only). */
    private static final int[] FIELD_IDS = {R.id.fName, R.id.fEmail, R.id.fPhone, R.id.fCpf,
            R.id.fBirthDate, R.id.fCep, R.id.fStreet, R.id.fNumber, R.id.fNeighborhood, R.id.fCity,
            R.id.fUf, R.id.fVehicleModel, R.id.fVehiclePlate, R.id.fVehicleColor, R.id.fRenavam,
            R.id.fCnhNumber, R.id.fPixKey, R.id.fEmergencyName, R.id.fEmergencyPhone};
    /**
     * Same length and order as FIELD_IDS; onPageReady pairs the two by index.
     */
    private static final String[] FIELD_KEYS = {"name", "email", "phone", "cpf",
            "birth_date", "cep", "street", "house_number", "neighborhood", "city",
            "uf", "vehicle_model", "vehicle_plate", "vehicle_color", "renavam",
            "cnh_number", "pix_key", "emergency_name", "emergency_phone"};
    /** Special services the driver accepts (1/0). */
    private static final int[] CHECK_IDS = {R.id.cbPet, R.id.cbCompras, R.id.cbCrianca,
            R.id.cbMulher, R.id.cbEntregas, R.id.cbViagens};
    /**
     * Same length and order as CHECK_IDS.
     */
    private static final String[] CHECK_KEYS = {"accepts_pet", "accepts_compras", "accepts_crianca",
            "accepts_mulher", "accepts_entregas", "accepts_viagens"};

    /**
     * Profile key to field, filled in onPageReady; save and load look fields up by key.
     */
    private final Map<String, TextInputEditText> fields = new HashMap<>();
    private TextInputEditText fOtp;
    private ImageView imgProfilePhoto;
    private TextView profilePhotoLabel, cnhPhotoLabel, vehicleDocLabel;
    /** Phone and e-mail as loaded; a change to either needs a confirmation code. */
    private String loadedPhone = "", loadedEmail = "";
    /**
     * null means no new file for that slot; onPicked sets each one and load clears them.
     */
    private File profilePhoto, cnhPhoto, vehicleDoc;
    /** Which file the running picker fills: "profile", "cnh" or "doc". */
    private String picking = "";
    /**
     * Every result goes to onPicked, which uses picking to choose the slot.
     */
    private ActivityResultLauncher<String> picker;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_driver_profile_edit;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_perfil_editar);
    }

    @Override
    protected void onPageReady() {
        for (int i = 0; i < FIELD_IDS.length; i++) {
            // An id array longer than the key array would throw here, so the two arrays must stay
            // the same length.
            fields.put(FIELD_KEYS[i], findViewById(FIELD_IDS[i]));
        }
        fOtp = findViewById(R.id.fOtp);
        imgProfilePhoto = findViewById(R.id.imgProfilePhoto);
        profilePhotoLabel = findViewById(R.id.txtProfilePhotoLabel);
        cnhPhotoLabel = findViewById(R.id.txtCnhPhotoLabel);
        vehicleDocLabel = findViewById(R.id.txtVehicleDocLabel);
        picker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPicked);
        findViewById(R.id.btnPickProfilePhoto).setOnClickListener(v -> pick("profile", "image/*"));
        findViewById(R.id.btnPickCnhPhoto).setOnClickListener(v -> pick("cnh", "image/*"));
        // The vehicle document may be a PDF as well as a photo.
        findViewById(R.id.btnPickVehicleDoc).setOnClickListener(v -> pick("doc", "*/*"));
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
            MotoraApiClient.ApiResult r = api().driverProfileGet();
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                JSONObject p = r.json.optJSONObject("profile");
                if (p == null) {
                    // Accepts the profile either nested under "profile" or at the top level of the
                    // response.
                    p = r.json;
                }
                for (String key : FIELD_KEYS) {
                    fields.get(key).setText(JsonUtil.str(p, key));
                }
                for (int i = 0; i < CHECK_IDS.length; i++) {
                    ((CheckBox) findViewById(CHECK_IDS[i])).setChecked(p.optInt(CHECK_KEYS[i], 0) == 1);
                }
                loadedPhone = JsonUtil.str(p, "phone");
                loadedEmail = JsonUtil.str(p, "email");
                fOtp.setText("");
                setOtpVisible(false);
                String photo = JsonUtil.str(p, "photo_path");
                WebImageLoader.load(imgProfilePhoto, photo);
                profilePhotoLabel.setText(photo.isEmpty() ? R.string.profile_photo_none : R.string.profile_photo);
                cnhPhotoLabel.setText(JsonUtil.str(p, "cnh_photo_path").isEmpty()
                        ? R.string.driver_profile_cnh_photo_none : R.string.driver_profile_cnh_photo_sent);
                vehicleDocLabel.setText(JsonUtil.str(p, "vehicle_doc_path").isEmpty()
                        ? R.string.driver_profile_vehicle_doc_none : R.string.driver_profile_vehicle_doc_sent);
                // A successful save has already sent these files, so nothing stays marked as
                // picked.
                profilePhoto = cnhPhoto = vehicleDoc = null;
            });
        });
    }

    private void save() {
        TextInputEditText name = fields.get("name");
        if (!MotoraFormHelper.requireText(MotoraFormHelper.layoutOf(name), name,
                getString(R.string.register_full_name_required))) {
            // Shown in addition to the field's own error when the name is blank.
            MotoraFormHelper.announceFormError(this, null, getString(R.string.register_full_name_required), name);
            return;
        }
        Map<String, String> data = new HashMap<>();
        for (String key : FIELD_KEYS) {
            data.put(key, text(fields.get(key)));
        }
        // CPF is shown but never sent.
        data.remove("cpf");
        for (int i = 0; i < CHECK_IDS.length; i++) {
            data.put(CHECK_KEYS[i], ((CheckBox) findViewById(CHECK_IDS[i])).isChecked() ? "1" : "0");
        }
        // Compares trimmed text with the loaded values; for example, an unchanged phone with an
        // edited e-mail still counts as a change.
        boolean contactChanged = !data.get("phone").equals(loadedPhone) || !data.get("email").equals(loadedEmail);
        // Read on the UI thread before the background task starts.
        String otp = text(fOtp);
        setLoading(true);
        runApi(() -> {
            // A new phone or e-mail without a code first asks the server to send one.
            if (contactChanged && otp.isEmpty()) {
                // Only phone and e-mail go to the code request; the rest of the form is not saved
                // in this round.
                MotoraApiClient.ApiResult sent = api().profileContactChangeSend(MotoraApiClient.params(
                        "phone", data.get("phone"), "email", data.get("email")));
                runOnUiThread(() -> {
                    setLoading(false);
                    if (sent.ok) {
                        // Reveals the code field; the driver saves again once the code is entered.
                        setOtpVisible(true);
                        toast(getString(R.string.profile_otp_sent));
                    } else {
                        toast(sent.error != null ? sent.error : getString(R.string.error_generic));
                    }
                });
                return;
            }
            if (contactChanged) {
                // otp is added only when a contact changed, so plain edits never send it.
                data.put("otp", otp);
            }
            // With no file picked, the plain update is used. If any file is picked, the overload
            // with files runs, and the slots not picked are passed as null.
            MotoraApiClient.ApiResult r = profilePhoto == null && cnhPhoto == null && vehicleDoc == null
                    ? api().driverProfileUpdate(data)
                    : api().driverProfileUpdate(data, profilePhoto, cnhPhoto, vehicleDoc);
            runOnUiThread(() -> {
                setLoading(false);
                if (r.ok) {
                    toast(getString(R.string.saved_ok));
                    // Reloading also refreshes loadedPhone and loadedEmail, so the next save does
                    // not ask for a code again.
                    load();
                } else {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                }
            });
        });
    }

    private void lookupCep() {
        // Non-digits are stripped; for example, "12345-678" becomes "12345678".
        String cep = text(fields.get("cep")).replaceAll("\\D", "");
        // Only exactly 8 digits trigger a lookup; anything else leaves the address fields alone.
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
                // Overwrites street, neighborhood, city and UF; the house number and complement
                // stay as typed.
                fields.get("street").setText(JsonUtil.str(r.json, "logradouro"));
                fields.get("neighborhood").setText(JsonUtil.str(r.json, "bairro"));
                fields.get("city").setText(JsonUtil.str(r.json, "localidade"));
                fields.get("uf").setText(JsonUtil.str(r.json, "uf"));
            });
        });
    }

    private void setOtpVisible(boolean visible) {
        // Hides the surrounding layout when there is one, so its hint and error are hidden too;
        // otherwise only the field is hidden.
        View layout = MotoraFormHelper.layoutOf(fOtp);
        (layout != null ? layout : fOtp).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void pick(String which, String mime) {
        // Set before launching, so onPicked knows which slot to fill; the value stays until the
        // next pick.
        picking = which;
        picker.launch(mime);
    }

    /**
     * The chosen file is copied into the cache (the upload needs a File) and its label updated.
     */
    private void onPicked(Uri uri) {
        if (uri == null) {
            return;
        }
        String mime = getContentResolver().getType(uri);
        // The name depends on the slot and the type: a PDF picked for "doc" becomes
        // driver_doc.pdf, and anything else gets .jpg. Each slot has its own file, which a new
        // pick overwrites.
        File out = new File(getCacheDir(), "driver_" + picking
                + ("application/pdf".equals(mime) ? ".pdf" : ".jpg"));
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                os.write(buf, 0, n);
            }
        } catch (Exception e) {
            // On failure the slot keeps its previous file and label.
            toast(getString(R.string.error_generic));
            return;
        }
        if ("profile".equals(picking)) {
            profilePhoto = out;
            profilePhotoLabel.setText(out.getName());
            // The preview is shown from the picked Uri, not from the cached copy.
            imgProfilePhoto.setImageURI(uri);
        } else if ("cnh".equals(picking)) {
            cnhPhoto = out;
            cnhPhotoLabel.setText(out.getName());
        } else {
            vehicleDoc = out;
            vehicleDocLabel.setText(out.getName());
        }
    }

    private static String text(TextInputEditText e) {
        return e.getText() != null ? e.getText().toString().trim() : "";
    }
}
