/*
 * Lets a passenger browse freight drivers by state, and optionally by city and neighbourhood.
 * onPageReady wires the views and starts loadUfs. Choosing a state in the first spinner triggers
 * loadCities, and the search button runs search. search sends the chosen filters in one request
 * and shows only the response section that matches the most specific filter given. ufSiglas and
 * cityNames are kept in step with their spinners' labels. Each label list starts with one hint
 * entry, so spinner position p always maps to list index p - 1.
 */
package com.renvavik.ui.passenger;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassengerFreteirosActivity extends PassengerBaseActivity {

    /**
     * State codes in the same order as the UF spinner labels, minus the leading hint. For example,
     * spinner position 3 reads ufSiglas.get(2).
     */
    private final List<String> ufSiglas = new ArrayList<>();
    /**
     * City names matching the city spinner labels, minus the leading hint. The list is cleared
     * whenever cities are reset or reloaded, so it never holds another state's cities.
     */
    private final List<String> cityNames = new ArrayList<>();
    private Spinner spinnerUf;
    private Spinner spinnerCity;
    private TextInputEditText inputBairro;
    private TextView resultTitle;
    private TextView emptyView;
    private RecyclerView recycler;
    private FreteiroAdapter adapter;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_freteiros;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.freteiros_title);
    }

    @Override
    protected void onPageReady() {
        spinnerUf = findViewById(R.id.spinnerUf);
        spinnerCity = findViewById(R.id.spinnerCity);
        inputBairro = findViewById(R.id.inputBairro);
        resultTitle = findViewById(R.id.resultTitle);
        emptyView = findViewById(R.id.emptyView);
        recycler = findViewById(R.id.recyclerView);
        MaterialButton btnSearch = findViewById(R.id.btnSearch);

        adapter = new FreteiroAdapter();
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        spinnerUf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the hint entry, meaning no state is chosen. The city spinner falls
                // back to its hint and is disabled.
                if (position <= 0) {
                    resetCities();
                    return;
                }
                loadCities(ufSiglas.get(position - 1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnSearch.setOnClickListener(v -> search());
        loadUfs();
    }

    /**
     * Fills the UF spinner from cadastroUfsList. ufSiglas and labels are rebuilt together, and
     * each UF yields a label such as "nome (sigla)". On failure only a toast is shown, and the
     * spinner and ufSiglas are left as they were.
     */
    private void loadUfs() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().cadastroUfsList();
            runOnUiThread(() -> {
                setLoading(false);
                if (!result.ok) {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }
                ufSiglas.clear();
                List<String> labels = new ArrayList<>();
                labels.add(getString(R.string.freteiros_uf_hint));
                JSONArray ufs = result.json.optJSONArray("ufs");
                if (ufs != null) {
                    for (int i = 0; i < ufs.length(); i++) {
                        JSONObject u = ufs.optJSONObject(i);
                        // Null entries are skipped in both lists, so the codes stay aligned with
                        // the labels.
                        if (u == null) {
                            continue;
                        }
                        String sigla = JsonUtil.str(u, "sigla");
                        String nome = JsonUtil.str(u, "nome");
                        ufSiglas.add(sigla);
                        labels.add(nome + " (" + sigla + ")");
                    }
                }
                ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, labels);
                spinnerUf.setAdapter(ad);
            });
        });
    }

    /**
     * Leaves the city spinner with only the hint and disables it. This way no city can be picked
     * until a load for the current state succeeds.
     */
    private void resetCities() {
        cityNames.clear();
        List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.freteiros_city_hint));
        ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, labels);
        spinnerCity.setAdapter(ad);
        spinnerCity.setEnabled(false);
    }

    /**
     * Resets first so a city from the previously chosen state cannot be submitted while this
     * request runs. If the request fails, the spinner stays disabled with only the hint.
     */
    private void loadCities(String uf) {
        resetCities();
        spinnerCity.setEnabled(false);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().cadastroMunicipios(uf);
            runOnUiThread(() -> {
                if (!result.ok) {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }
                cityNames.clear();
                List<String> labels = new ArrayList<>();
                labels.add(getString(R.string.freteiros_city_hint));
                JSONArray ms = result.json.optJSONArray("municipios");
                if (ms != null) {
                    for (int i = 0; i < ms.length(); i++) {
                        JSONObject m = ms.optJSONObject(i);
                        if (m == null) {
                            continue;
                        }
                        String nome = JsonUtil.str(m, "nome");
                        // The name is appended to both lists at once so city positions and
                        // cityNames indexes match.
                        cityNames.add(nome);
                        labels.add(nome);
                    }
                }
                ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, labels);
                spinnerCity.setAdapter(ad);
                spinnerCity.setEnabled(true);
            });
        });
    }

    /**
     * A state is required, while city and neighbourhood are optional and become "" when absent.
     */
    private void search() {
        int ufPos = spinnerUf.getSelectedItemPosition();
        // The second test rejects a position the codes list cannot serve. For example, with 5
        // codes, position 6 gives index 5, which is >= 5 and is refused.
        if (ufPos <= 0 || ufPos - 1 >= ufSiglas.size()) {
            toast(getString(R.string.freteiros_select_uf));
            return;
        }
        String uf = ufSiglas.get(ufPos - 1);
        int cityPos = spinnerCity.getSelectedItemPosition();
        // Position 0 (the hint) or an out-of-range position gives "", meaning no city filter.
        String city = cityPos > 0 && cityPos - 1 < cityNames.size()
                ? cityNames.get(cityPos - 1)
                : "";
        // Trimming makes a whitespace-only entry count as empty, which decides the branch below.
        String bairro = inputBairro.getText() != null
                ? inputBairro.getText().toString().trim()
                : "";

        setLoading(true);
        // Both result views are hidden while the request runs, so stale results do not show
        // alongside the spinner state.
        emptyView.setVisibility(View.GONE);
        recycler.setVisibility(View.GONE);

        runApi(() -> {
            MotoraApiClient.ApiResult result = api().passengerFreteDirectory(uf, city, bairro);
            runOnUiThread(() -> {
                setLoading(false);
                if (!result.ok) {
                    // The error text is shown in emptyView. The recycler is still hidden from
                    // before the request, so old items are not visible.
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }

                String title;
                String empty;
                JSONArray rows = null;
                // Picks the response section for the most specific filter: city and neighbourhood
                // use bairro_lista, city alone uses cidade, and anything else uses estado. A
                // neighbourhood typed without a city is still sent, but the state section is
                // shown.
                if (!city.isEmpty() && !bairro.isEmpty()) {
                    JSONObject bairroLista = result.json.optJSONObject("bairro_lista");
                    if (bairroLista != null) {
                        rows = bairroLista.optJSONArray("drivers");
                    }
                    title = getString(R.string.freteiros_title_bairro);
                    empty = getString(R.string.freteiros_empty_bairro);
                } else if (!city.isEmpty()) {
                    JSONObject cidade = result.json.optJSONObject("cidade");
                    if (cidade != null) {
                        rows = cidade.optJSONArray("drivers");
                    }
                    title = getString(R.string.freteiros_title_city);
                    empty = getString(R.string.freteiros_empty_city);
                } else {
                    JSONObject estado = result.json.optJSONObject("estado");
                    if (estado != null) {
                        rows = estado.optJSONArray("drivers");
                    }
                    title = getString(R.string.freteiros_title_state);
                    empty = getString(R.string.freteiros_empty_state);
                }

                resultTitle.setText(title);
                // If the chosen section or its drivers array is missing, rows stays null and is
                // passed to JsonUtil.asList as is.
                List<JSONObject> list = JsonUtil.asList(rows);
                adapter.setItems(list);
                // An empty result shows the message that matches the chosen section instead of the
                // list.
                if (list.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(empty);
                    recycler.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    recycler.setVisibility(View.VISIBLE);
                }
            });
        });
    }
}
