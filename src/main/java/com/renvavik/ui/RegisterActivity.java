package com.renvavik.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.renvavik.MotoraApp;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.util.AuthWebHelper;
import com.renvavik.util.LegalTextFormatter;
import com.renvavik.util.MotoraToolbarHelper;
import com.renvavik.util.MotoraUi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Passenger and driver sign-up in four steps: type, data, access (password and terms), and the
 * code the server sends. The company type goes on to RegisterCompanyActivity. A confirmed code
 * logs the new user in, and the role's home replaces the task.
 */
public class RegisterActivity extends AppCompatActivity {
    /** Roles in the order of R.array.register_main_types. */
    private static final String[] ROLES = {"passageiro", "motorista", "empresa"};
    /** Driver categories in the order of R.array.register_driver_subtypes. */
    private static final String[] SUBTYPES = {"carro", "moto", "frete", "guincho"};
    /** Values in the order of both register_gender_*_labels arrays. */
    private static final String[] GENDERS = {"feminino", "masculino", "outro"};

    /** One background thread runs the calls in click order; onDestroy shuts it down. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final View[] steps = new View[4];
    private TextView stepTitle, errorView, codeMessage;
    private ProgressBar progressBar;
    private AutoCompleteTextView mainType, subtype, gender, uf, city;
    private TextView name, email, phone, cpf, birth, cep, street, neighborhood, number,
            cnh, vehicleModel, vehicleColor, vehiclePlate, password, code, editEmail;
    private MaterialCheckBox termsPassenger, termsDriver;
    /** Set when the type step is passed; "" until then. */
    private String role = "";
    /** Empty until sendCode succeeds. */
    private String registerToken = "";
    private String pendingDocType = "";
    private ActivityResultLauncher<String> pickDoc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        MaterialToolbar toolbar = findViewById(R.id.registerToolbar);
        MotoraToolbarHelper.bindBackToolbar(this, toolbar, R.string.register_title, this::finish);

        int[] stepIds = {R.id.registerStep0, R.id.registerStep1, R.id.registerStep2, R.id.registerStep3};
        for (int i = 0; i < steps.length; i++) {
            steps[i] = findViewById(stepIds[i]);
        }
        stepTitle = findViewById(R.id.regStepTitle);
        errorView = findViewById(R.id.regError);
        progressBar = findViewById(R.id.regProgress);
        codeMessage = findViewById(R.id.regCodeMessage);
        mainType = findViewById(R.id.regMainType);
        subtype = findViewById(R.id.regDriverSubtype);
        gender = findViewById(R.id.regGender);
        uf = findViewById(R.id.regUf);
        city = findViewById(R.id.regCity);
        name = findViewById(R.id.regName);
        email = findViewById(R.id.regEmail);
        phone = findViewById(R.id.regPhone);
        cpf = findViewById(R.id.regCpf);
        birth = findViewById(R.id.regBirth);
        cep = findViewById(R.id.regCep);
        street = findViewById(R.id.regStreet);
        neighborhood = findViewById(R.id.regNeighborhood);
        number = findViewById(R.id.regNumber);
        cnh = findViewById(R.id.regCnh);
        vehicleModel = findViewById(R.id.regVehicleModel);
        vehicleColor = findViewById(R.id.regVehicleColor);
        vehiclePlate = findViewById(R.id.regVehiclePlate);
        password = findViewById(R.id.regPassword);
        code = findViewById(R.id.regCode);
        editEmail = findViewById(R.id.regEditEmail);
        termsPassenger = findViewById(R.id.regTermsPassenger);
        termsDriver = findViewById(R.id.regTermsDriver);

        fill(mainType, getResources().getStringArray(R.array.register_main_types));
        fill(subtype, getResources().getStringArray(R.array.register_driver_subtypes));
        // The driver's category is asked only for the driver type.
        mainType.addTextChangedListener(onChange(() -> findViewById(R.id.regSubtypeLayout).setVisibility(
                choice(mainType, R.array.register_main_types) == 1 ? View.VISIBLE : View.GONE)));
        // The driver sign-up link (cadastro-motorista.php) opens this screen with role=motorista.
        if ("motorista".equals(getIntent().getStringExtra("role"))) {
            mainType.setText(getResources().getStringArray(R.array.register_main_types)[1], false);
        }
        cep.addTextChangedListener(onChange(this::lookupCep));
        uf.addTextChangedListener(onChange(() -> {
            city.setText("", false);
            loadCities(text(uf));
        }));
        pickDoc = registerForActivityResult(new ActivityResultContracts.GetContent(), this::uploadDoc);

        findViewById(R.id.btnRegStep0).setOnClickListener(v -> afterType());
        findViewById(R.id.btnRegStep1).setOnClickListener(v -> afterData());
        findViewById(R.id.btnRegStep2).setOnClickListener(v -> sendCode());
        findViewById(R.id.btnRegBackStep1).setOnClickListener(v -> showStep(0));
        findViewById(R.id.btnRegBackStep2).setOnClickListener(v -> showStep(1));
        findViewById(R.id.btnRegBackStep3).setOnClickListener(v -> showStep(2));
        findViewById(R.id.btnRegConfirm).setOnClickListener(v -> confirm());
        findViewById(R.id.btnRegResendCode).setOnClickListener(v -> resend(null));
        findViewById(R.id.btnRegToggleEditEmail).setOnClickListener(v -> toggleEditEmail());
        findViewById(R.id.btnRegSaveEmail).setOnClickListener(v -> resend(text(editEmail)));
        findViewById(R.id.btnRegUploadCnh).setOnClickListener(v -> pickDocument("cnh"));
        findViewById(R.id.btnRegUploadRg).setOnClickListener(v -> pickDocument("rg"));
        findViewById(R.id.regTermsPassengerLink).setOnClickListener(v -> showTerms("terms_passenger"));
        findViewById(R.id.regTermsDriverLink).setOnClickListener(v -> showTerms("terms_driver"));
        showStep(0);
    }

    private void afterType() {
        int type = choice(mainType, R.array.register_main_types);
        if (type < 0) {
            showError(getString(R.string.register_select_type));
            return;
        }
        if ("empresa".equals(ROLES[type])) {
            // Companies sign up on their own screen.
            startActivity(new Intent(this, RegisterCompanyActivity.class));
            finish();
            return;
        }
        boolean driver = type == 1;
        if (driver && choice(subtype, R.array.register_driver_subtypes) < 0) {
            showError(getString(R.string.register_select_subtype));
            return;
        }
        if (!ROLES[type].equals(role)) {
            // The gender labels differ per type, so a choice made for the other type is dropped.
            fill(gender, getResources().getStringArray(genderLabels(driver)));
            gender.setText("", false);
        }
        role = ROLES[type];
        findViewById(R.id.regDriverBlock).setVisibility(driver ? View.VISIBLE : View.GONE);
        findViewById(R.id.regTermsDriverBlock).setVisibility(driver ? View.VISIBLE : View.GONE);
        findViewById(R.id.regTermsPassengerBlock).setVisibility(driver ? View.GONE : View.VISIBLE);
        if (uf.getAdapter() == null) {
            loadUfs();
        }
        showStep(1);
    }

    private void afterData() {
        if (text(name).isEmpty()) {
            showError(getString(R.string.register_full_name_required));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(text(email)).matches()) {
            showError(getString(R.string.register_email_invalid));
            return;
        }
        showStep(2);
    }

    private void sendCode() {
        MaterialCheckBox terms = "motorista".equals(role) ? termsDriver : termsPassenger;
        if (!terms.isChecked()) {
            showError(getString(R.string.register_accept_terms_required));
            return;
        }
        Map<String, String> fields = buildFields();
        setLoading(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().registerSendCode(fields);
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    showError(errorOf(r));
                    return;
                }
                registerToken = r.json.optString("token", "");
                showStep(3);
                codeMessage.setText(r.json.optString("message", getString(R.string.register_code_lead)));
            });
        });
    }

    private void confirm() {
        String typed = text(code);
        setLoading(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().registerConfirm(registerToken, typed);
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    showError(errorOf(r));
                    return;
                }
                // The confirm reply comes with the session cookie of the new, logged-in user.
                SessionStore session = ((MotoraApp) getApplication()).getSessionStore();
                String newRole = r.json.optString("role", role);
                session.saveLogin(session.getSessionId(), r.json.optString("email", text(email)), newRole,
                        false, "passageiro".equals(newRole) ? genderValue() : "");
                MotoraUi.toast(this, getString(R.string.register_success));
                Intent home = AuthWebHelper.homeIntentForRole(this, newRole);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(home);
                finish();
            });
        });
    }

    /** Sends the code again; with a new e-mail the registration moves to it first. */
    private void resend(String newEmail) {
        if (newEmail != null && !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
            showError(getString(R.string.register_email_invalid));
            return;
        }
        setLoading(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().registerResendCode(registerToken, newEmail);
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    showError(errorOf(r));
                    return;
                }
                hideError();
                if (newEmail != null) {
                    email.setText(newEmail);
                    toggleEditEmail();
                }
                String message = r.json.optString("message", getString(R.string.register_code_lead));
                codeMessage.setText(message);
                MotoraUi.toast(this, message);
            });
        });
    }

    private void toggleEditEmail() {
        View layout = findViewById(R.id.regEditEmailLayout);
        int visibility = layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        layout.setVisibility(visibility);
        findViewById(R.id.btnRegSaveEmail).setVisibility(visibility);
        editEmail.setText(text(email));
    }

    private void pickDocument(String docType) {
        pendingDocType = docType;
        pickDoc.launch("image/*");
    }

    /** Driver document photos are optional; each one is sent as soon as it is picked. */
    private void uploadDoc(Uri uri) {
        if (uri == null) {
            return;
        }
        String docType = pendingDocType;
        setLoading(true);
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = null;
            File file = new File(getCacheDir(), "register_" + docType + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                }
            } catch (Exception e) {
                file = null;
            }
            if (file != null) {
                r = api().registerUploadDoc(file, docType);
            }
            MotoraApiClient.ApiResult result = r;
            runOnUiThread(() -> {
                setLoading(false);
                MotoraUi.toast(this, result == null ? getString(R.string.error_generic)
                        : result.ok ? result.json.optString("message", "") : errorOf(result));
            });
        });
    }

    /** Fills street, neighbourhood, UF and city once the CEP has its 8 digits. */
    private void lookupCep() {
        String digits = text(cep).replaceAll("\\D", "");
        if (digits.length() != 8) {
            return;
        }
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().cadastroViaCep(digits);
            runOnUiThread(() -> {
                if (!r.ok) {
                    showError(errorOf(r));
                    return;
                }
                hideError();
                street.setText(r.json.optString("logradouro", ""));
                neighborhood.setText(r.json.optString("bairro", ""));
                // Set after the UF, whose change clears the city.
                uf.setText(r.json.optString("uf", ""), false);
                city.setText(r.json.optString("localidade", ""), false);
            });
        });
    }

    private void loadUfs() {
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().cadastroUfsList();
            // On failure the UF still comes from the CEP lookup.
            runOnUiThread(() -> {
                if (r.ok) {
                    fill(uf, names(r.json.optJSONArray("ufs"), "sigla"));
                }
            });
        });
    }

    private void loadCities(String sigla) {
        if (sigla.length() != 2) {
            return;
        }
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().cadastroMunicipios(sigla);
            runOnUiThread(() -> {
                if (r.ok) {
                    fill(city, names(r.json.optJSONArray("municipios"), "nome"));
                }
            });
        });
    }

    private void showTerms(String page) {
        executor.execute(() -> {
            MotoraApiClient.ApiResult r = api().legalText(page);
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                MotoraUi.alert(this)
                        .setTitle(r.json.optString("title", ""))
                        .setMessage(r.ok ? LegalTextFormatter.forDisplay(r.json.optString("text", "")) : errorOf(r))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            });
        });
    }

    private Map<String, String> buildFields() {
        Map<String, String> m = new HashMap<>();
        m.put("role", role);
        m.put("name", text(name));
        m.put("email", text(email));
        m.put("password", text(password));
        m.put("terms_accepted", "1");
        m.put("e_phone_single", text(phone));
        m.put("cpf", text(cpf));
        m.put("birth_date", text(birth));
        m.put("gender", genderValue());
        m.put("e_cep", text(cep));
        m.put("e_uf", text(uf));
        m.put("e_city", text(city));
        m.put("e_street", text(street));
        m.put("e_neighborhood", text(neighborhood));
        m.put("e_house_number", text(number));
        if ("motorista".equals(role)) {
            m.put("category", SUBTYPES[choice(subtype, R.array.register_driver_subtypes)]);
            m.put("cnh", text(cnh));
            m.put("vehicle_model", text(vehicleModel));
            m.put("vehicle_color", text(vehicleColor));
            m.put("vehicle_plate", text(vehiclePlate));
        }
        return m;
    }

    private String genderValue() {
        int g = choice(gender, genderLabels("motorista".equals(role)));
        return g >= 0 ? GENDERS[g] : "";
    }

    private static int genderLabels(boolean driver) {
        return driver ? R.array.register_gender_driver_labels : R.array.register_gender_passenger_labels;
    }

    private void showStep(int step) {
        int[] titles = {R.string.register_step_type, R.string.register_step_data,
                R.string.register_step_access, R.string.register_step_confirm};
        for (int i = 0; i < steps.length; i++) {
            steps[i].setVisibility(i == step ? View.VISIBLE : View.GONE);
        }
        stepTitle.setText(titles[step]);
        hideError();
    }

    /** Position of the field's text in the array of labels, or -1. */
    private int choice(TextView field, int arrayRes) {
        return Arrays.asList(getResources().getStringArray(arrayRes)).indexOf(text(field));
    }

    private void fill(AutoCompleteTextView field, String[] items) {
        field.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }

    private static String[] names(JSONArray rows, String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) {
                out.add(row.optString(key, ""));
            }
        }
        return out.toArray(new String[0]);
    }

    private static TextWatcher onChange(Runnable action) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                action.run();
            }
        };
    }

    private MotoraApiClient api() {
        return ((MotoraApp) getApplication()).getApiClient();
    }

    private String errorOf(MotoraApiClient.ApiResult r) {
        return r.error != null ? r.error : getString(R.string.error_generic);
    }

    private static String text(TextView e) {
        return e.getText() != null ? e.getText().toString().trim() : "";
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showError(String msg) {
        errorView.setText(msg);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
