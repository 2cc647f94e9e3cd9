/*
 * Lets the signed-in account pick another driver account to act as. Opening the screen runs a
 * search with the current query, and the search key on the keyboard runs it again. Each result row
 * opens a confirmation dialog, and confirming calls the enter endpoint. The `drivers` field holds
 * the JSON objects in the same order as the adapter's text lines, so a row's adapter position
 * picks its driver. On success the reply is stored in the session and the driver home is brought
 * to the front in place of this screen.
 */
package com.renvavik.ui.driver;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;
import com.renvavik.util.MotoraToolbarHelper;
import com.renvavik.util.MotoraUi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Trocar de conta: busca os motoristas que esta conta pode operar e, após confirmar, entra na
 * conta escolhida. A home passa então a mostrar o item "sair da troca".
 */
public class DriverSwitchAccountActivity extends DriverBaseActivity {

    private TextInputEditText searchInput;
    private TextView emptyView;
    private RecyclerView list;
    /**
     * Filled by `search()` in the same order as the rows it builds, so index i here is row i on
     * screen.
     */
    private final List<JSONObject> drivers = new ArrayList<>();

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_driver_switch_account;
    }

    @Override
    protected void onPageReady() {
        // This layout names its own toolbar and progress bar.
        pageProgress = findViewById(R.id.switchProgress);
        MotoraToolbarHelper.bindBackToolbar(this, findViewById(R.id.switchToolbar),
                getString(R.string.driver_switch_title), this::onBackPressed);
        searchInput = findViewById(R.id.switchSearchInput);
        emptyView = findViewById(R.id.switchEmpty);
        list = findViewById(R.id.switchDriversList);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The rows come from `DriverSimpleTextAdapter`, which sets no click listener, so one is
        // set here each time a row is attached.
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                row.setOnClickListener(v -> {
                    int pos = list.getChildAdapterPosition(v);
                    // `getChildAdapterPosition` returns -1 for a row not tied to an adapter
                    // position. The upper bound guards against a row whose list was cleared by a
                    // newer search.
                    if (pos >= 0 && pos < drivers.size()) {
                        confirm(drivers.get(pos));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
        // The first search uses whatever the input holds, normally an empty query.
        search();
    }

    private void search() {
        // A null `Editable` is sent as an empty query instead of failing.
        String q = searchInput.getText() != null ? searchInput.getText().toString() : "";
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().driverSwitchListDrivers(q);
            runOnUiThread(() -> {
                setLoading(false);
                // Cleared before checking the result, so a failed search leaves no stale drivers
                // behind. The rows are rebuilt empty and the empty view appears.
                drivers.clear();
                if (r.ok) {
                    drivers.addAll(JsonUtil.asList(r.json.optJSONArray("drivers")));
                } else {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                }
                List<String> lines = new ArrayList<>();
                for (JSONObject d : drivers) {
                    lines.add(JsonUtil.str(d, "name") + "\n" + JsonUtil.str(d, "email")
                            + " · " + JsonUtil.str(d, "phone"));
                }
                // A new adapter is created for every search instead of updating the old one, so
                // rows and `drivers` always come from the same reply.
                list.setAdapter(new DriverSimpleTextAdapter(lines));
                emptyView.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    /**
     * The negative button has no listener, so cancelling only closes the dialog. A driver JSON
     * without an "id" sends 0 to `enter`.
     */
    private void confirm(JSONObject driver) {
        MotoraUi.alert(this)
                .setTitle(R.string.driver_switch_confirm_title)
                .setMessage(getString(R.string.driver_switch_confirm_msg, JsonUtil.str(driver, "name")))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.driver_switch_confirm_ok, (d, w) -> enter(driver.optInt("id", 0)))
                .show();
    }

    private void enter(int driverUserId) {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().driverSwitchEnter(driverUserId);
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                // Same reply shape as driver_switch_status, so the home menu shows the exit item.
                session().applyDriverSwitchStatus(r.json);
                toast(getString(R.string.driver_switch_entered));
                // CLEAR_TOP with SINGLE_TOP reuses a driver home already on the stack and closes
                // the screens above it. `finish()` also removes this one.
                startActivity(new Intent(this, DriverHomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            });
        });
    }
}
