/*
 * Shows the driver's freight ads in a list and lets each one be added or edited in a dialog, or
 * deleted after a confirmation. The list reloads after every successful save or delete. The editor
 * fills its fields from the ad's JSON, or leaves them blank for a new ad. It loads the UFs, and
 * then the cities of the chosen UF, into spinners whose position 0 is a hint; save sends the form
 * together with an optional cached photo. dialogView and pickedPhoto belong to the open dialog,
 * while ufSiglas and cityNames mirror the spinners' real entries so that save can turn positions
 * back into values.
 */
package com.renvavik.ui.driver;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraUi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Painel de fretes: os anúncios do freteiro por cidade/bairro (até 4 espaços). Cada espaço é
 * criado ou editado no diálogo dialog_frete_ad_edit e pode ser excluído.
 */
public class DriverFretePanelActivity extends DriverDrawerActivity {

    /**
     * Created in onPageReady and filled by load with the server's "ads" array.
     */
    private FreteAdSlotAdapter adapter;
    /**
     * Registered once per page; every result goes to onPhotoPicked, which writes into whichever
     * dialog is open at that moment.
     */
    private ActivityResultLauncher<String> photoPicker;
    /** State of the open editor dialog; null while none is open. */
    private View dialogView;
    /**
     * Reset to null each time the editor opens, so a photo picked in an earlier dialog is not
     * uploaded with the next ad.
     */
    private File pickedPhoto;
    /**
     * Real UF values behind the UF spinner: value i is shown at spinner position i + 1, and
     * fillSpinner refills this list in place.
     */
    private final List<String> ufSiglas = new ArrayList<>();
    /**
     * Real city names behind the city spinner, indexed the same way as ufSiglas; it is emptied
     * whenever a UF is selected, before the new cities arrive.
     */
    private final List<String> cityNames = new ArrayList<>();

    @Override
    protected int getContentLayoutRes() {
        return R.layout.content_driver_frete_panel;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_frete_panel);
    }

    @Override
    protected void onPageReady() {
        RecyclerView recycler = findViewById(R.id.recyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FreteAdSlotAdapter();
        adapter.setListener(new FreteAdSlotAdapter.Listener() {
            @Override
            public void onAdd(int slotIndex) {
                // The slot index is not used; a null ad opens a blank form, and save then sends no
                // id.
                openEditor(null);
            }

            @Override
            public void onEdit(JSONObject ad) {
                openEditor(ad);
            }

            @Override
            public void onDelete(JSONObject ad) {
                MotoraUi.alert(DriverFretePanelActivity.this)
                        .setTitle(R.string.frete_ad_delete_title)
                        .setMessage(R.string.frete_ad_delete_msg)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.delete, (d, w) -> delete(ad.optInt("id", 0)))
                        .show();
            }
        });
        recycler.setAdapter(adapter);
        photoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPhotoPicked);
        load();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().freteCityAdsList();
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                // Replaces the adapter's whole list with the ads from this response.
                adapter.setAds(JsonUtil.asList(r.json.optJSONArray("ads")));
            });
        });
    }

    private void openEditor(JSONObject ad) {
        View v = getLayoutInflater().inflate(R.layout.dialog_frete_ad_edit, null);
        // Kept so that onPhotoPicked can reach this dialog's photo label.
        dialogView = v;
        // A new dialog starts with no picked photo.
        pickedPhoto = null;
        setText(v, R.id.dlgBairro, ad, "neighborhood");
        setText(v, R.id.dlgCep, ad, "cep");
        setText(v, R.id.dlgStreet, ad, "street");
        setText(v, R.id.dlgNumber, ad, "house_number");
        setText(v, R.id.dlgAddressExtra, ad, "address_extra");
        setText(v, R.id.dlgTitle, ad, "title");
        setText(v, R.id.dlgDesc, ad, "description");
        CheckBox active = v.findViewById(R.id.dlgActive);
        // A new ad starts active; an existing ad with no is_active value also counts as active.
        active.setChecked(ad == null || ad.optInt("is_active", 1) == 1);
        Spinner vehicle = v.findViewById(R.id.dlgVehicleType);
        // indexOf gives -1 when the ad has no vehicle type or one missing from the array, and
        // Math.max turns that into position 0. For example, a type at array index 2 selects
        // position 2, while an unknown type selects the first entry.
        int vPos = Arrays.asList(getResources().getStringArray(R.array.frete_vehicle_types))
                .indexOf(JsonUtil.str(ad, "vehicle_type"));
        vehicle.setSelection(Math.max(vPos, 0));
        TextView photoLabel = v.findViewById(R.id.photoLabel);
        // Shows the stored photo path of an edited ad; picking a photo later replaces this text.
        photoLabel.setText(JsonUtil.str(ad, "vehicle_photo_path"));
        v.findViewById(R.id.btnPickPhoto).setOnClickListener(b -> photoPicker.launch("image/*"));

        Spinner ufSpinner = v.findViewById(R.id.dlgUf);
        Spinner citySpinner = v.findViewById(R.id.dlgCity);
        // Captured once, so that every UF selection tries to preselect the ad's city. If the city
        // is not in the new UF's list, fillSpinner falls back to the hint.
        String adCity = JsonUtil.str(ad, "city");
        ufSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the hint; a real UF loads its cities (keeping the ad's city).
                fillSpinner(citySpinner, getString(R.string.freteiros_city_hint), cityNames, new ArrayList<>(), "");
                if (position > 0) {
                    // position - 1 maps the spinner position back into ufSiglas, because position
                    // 0 is the hint.
                    loadCities(citySpinner, ufSiglas.get(position - 1), adCity);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // When the list arrives, the ad's UF is selected, and that selection fires the listener
        // above, which loads its cities.
        loadUfs(ufSpinner, JsonUtil.str(ad, "uf"));

        AlertDialog dialog = MotoraUi.alert(this)
                .setTitle(ad == null ? R.string.frete_ad_new_title : R.string.frete_ad_edit_title)
                .setView(v)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        // Clearing dialogView means a picker result that arrives after the dialog closes is
        // ignored.
        dialog.setOnDismissListener(d -> dialogView = null);
        // The positive button is bound after show so a refused form keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(b -> save(dialog, v, ad)));
        dialog.show();
    }

    private void save(AlertDialog dialog, View v, JSONObject ad) {
        int ufPos = ((Spinner) v.findViewById(R.id.dlgUf)).getSelectedItemPosition();
        int cityPos = ((Spinner) v.findViewById(R.id.dlgCity)).getSelectedItemPosition();
        String bairro = text(v, R.id.dlgBairro);
        // Position 0 is the hint. The upper bound keeps cityPos - 1 a valid index into cityNames,
        // so a city must actually be chosen from a loaded list.
        if (ufPos <= 0 || cityPos <= 0 || cityPos > cityNames.size()) {
            toast(getString(R.string.frete_ad_city_required));
            return;
        }
        if (bairro.isEmpty()) {
            toast(getString(R.string.frete_ad_bairro_required));
            return;
        }
        // The returned map is later given an id with put, so it must accept new entries;
        // vehicle_type is the text of the selected spinner item.
        Map<String, String> fields = MotoraApiClient.params(
                "uf", ufSiglas.get(ufPos - 1),
                "city", cityNames.get(cityPos - 1),
                "neighborhood", bairro,
                "cep", text(v, R.id.dlgCep),
                "street", text(v, R.id.dlgStreet),
                "house_number", text(v, R.id.dlgNumber),
                "address_extra", text(v, R.id.dlgAddressExtra),
                "title", text(v, R.id.dlgTitle),
                "description", text(v, R.id.dlgDesc),
                "vehicle_type", String.valueOf(((Spinner) v.findViewById(R.id.dlgVehicleType)).getSelectedItem()),
                "is_active", ((CheckBox) v.findViewById(R.id.dlgActive)).isChecked() ? "1" : "0");
        if (ad != null) {
            // Only an edited ad carries its id; a new ad is sent without one.
            fields.put("id", String.valueOf(ad.optInt("id", 0)));
        }
        // Copied now, so a photo picked while the request runs does not change what this request
        // sends.
        File photo = pickedPhoto;
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().freteCityAdSave(fields, photo);
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                // The dialog closes only on success; on failure it stays open with the form as
                // typed.
                dialog.dismiss();
                toast(getString(R.string.saved_ok));
                load();
            });
        });
    }

    private void delete(int id) {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().freteCityAdDelete(id);
            runOnUiThread(() -> {
                setLoading(false);
                // Exactly one toast is shown either way: the success text, the server error, or
                // the generic error.
                toast(r.ok ? getString(R.string.deleted_ok)
                        : r.error != null ? r.error : getString(R.string.error_generic));
                if (r.ok) {
                    load();
                }
            });
        });
    }

    private void loadUfs(Spinner spinner, String selectUf) {
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().cadastroUfsList();
            runOnUiThread(() -> {
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                List<String> siglas = new ArrayList<>();
                // The sigla order here becomes the spinner order, which save relies on through
                // ufSiglas.
                for (JSONObject u : JsonUtil.asList(r.json.optJSONArray("ufs"))) {
                    siglas.add(JsonUtil.str(u, "sigla"));
                }
                fillSpinner(spinner, getString(R.string.freteiros_uf_hint), ufSiglas, siglas, selectUf);
            });
        });
    }

    private void loadCities(Spinner spinner, String uf, String selectCity) {
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().cadastroMunicipios(uf);
            runOnUiThread(() -> {
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                List<String> names = new ArrayList<>();
                for (JSONObject m : JsonUtil.asList(r.json.optJSONArray("municipios"))) {
                    names.add(JsonUtil.str(m, "nome"));
                }
                fillSpinner(spinner, getString(R.string.freteiros_city_hint), cityNames, names, selectCity);
            });
        });
    }

    /**
     * Position 0 is the hint, so value i sits at position i + 1 (as on the freteiros search).
     */
    private void fillSpinner(Spinner spinner, String hint, List<String> target, List<String> values, String select) {
        // The target list is cleared and refilled in place because it is a final field shared with
        // save and the UF listener.
        target.clear();
        target.addAll(values);
        List<String> labels = new ArrayList<>();
        labels.add(hint);
        labels.addAll(values);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // indexOf + 1 moves past the hint. For example, with values [A, B] and select B, index 1
        // gives position 2; a value not in the list gives -1 + 1 = 0, the hint.
        spinner.setSelection(values.indexOf(select) + 1);
    }

    /**
     * The picked image is copied into the cache, since the upload needs a File.
     */
    private void onPhotoPicked(Uri uri) {
        // A cancelled pick arrives as a null Uri; a closed dialog has no label to update.
        if (uri == null || dialogView == null) {
            return;
        }
        TextView label = dialogView.findViewById(R.id.photoLabel);
        // The same cache file name is used every time, so each pick overwrites the previous copy.
        File out = new File(getCacheDir(), "frete_photo.jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 only at end of stream, so a read of 0 bytes just loops again.
            while ((n = in.read(buf)) >= 0) {
                os.write(buf, 0, n);
            }
            pickedPhoto = out;
            label.setText(R.string.frete_ad_photo_selected);
        } catch (Exception e) {
            // Any failure clears pickedPhoto, so a partly written file is never sent.
            pickedPhoto = null;
            label.setText(R.string.frete_ad_photo_error);
        }
    }

    /**
     * Puts the value of one key from the ad into a text field; the same call serves new and edited
     * ads.
     */
    private static void setText(View root, int id, JSONObject ad, String key) {
        ((TextView) root.findViewById(id)).setText(JsonUtil.str(ad, key));
    }

    private static String text(View root, int id) {
        TextInputEditText e = root.findViewById(id);
        // Returns the trimmed text, or an empty string when the field has no Editable.
        return e.getText() != null ? e.getText().toString().trim() : "";
    }
}
