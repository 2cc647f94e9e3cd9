/*
 * Lists the passenger's deliveries in a pull-to-refresh recycler and saves receiver changes that
 * the adapter reports back. onPageReady wires the views and calls load. load and saveReceiver each
 * run their API call through runApi on the page's single background thread, then post the result
 * back with runOnUiThread. A successful save calls load again, so the list is rebuilt from the
 * server's copy.
 */
package com.renvavik.ui.passenger;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * The passenger's deliveries from "deliveries"; while one is under way its receiver can be changed
 * (DeliveryAdapter decides when), and a saved change reloads the list.
 */
public class PassengerDeliveriesActivity extends PassengerBaseActivity {

    private SwipeRefreshLayout swipe;
    private TextView emptyView;
    private DeliveryAdapter adapter;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_list;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_entregas);
    }

    @Override
    protected void onPageReady() {
        swipe = findViewById(R.id.swipeRefresh);
        emptyView = findViewById(R.id.emptyView);
        RecyclerView recycler = findViewById(R.id.recyclerView);
        // The adapter calls saveReceiver with the ride id and the edited name and WhatsApp number.
        adapter = new DeliveryAdapter(this::saveReceiver);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        swipe.setColorSchemeColors(getColor(R.color.motora_accent));
        // A pull gesture runs the same load as the first open, so both paths end the spinner the
        // same way.
        swipe.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().passengerDeliveryList();
            runOnUiThread(() -> {
                setLoading(false);
                // Stops the pull spinner on every result, and before the early return on failure,
                // whether or not load came from a swipe.
                swipe.setRefreshing(false);
                if (!result.ok) {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }
                List<JSONObject> list = JsonUtil.asList(result.json.optJSONArray("deliveries"));
                adapter.setItems(list);
                // The placeholder shows only for an empty list; its text is also cleared when
                // items exist.
                emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                emptyView.setText(list.isEmpty() ? getString(R.string.no_deliveries) : "");
            });
        });
    }

    private void saveReceiver(int rideId, String name, String whatsapp) {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().passengerDeliveryUpdateReceiver(rideId, name, whatsapp);
            runOnUiThread(() -> {
                setLoading(false);
                if (result.ok) {
                    toast(getString(R.string.saved_ok));
                    // The reload is queued on the same single thread after this save, and it
                    // replaces the adapter's items with the server's list.
                    load();
                } else {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                }
            });
        });
    }
}
