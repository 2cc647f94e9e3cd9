/*
 * Lists the trips open for browsing and lets the passenger request a seat on one. onPageReady
 * wires pull-to-refresh to load, which fetches the trip list through runApi and rebuilds the
 * adapter on the UI thread. Tapping a trip passes its JSON to requestSeat. A seat request refused
 * with a payment-required error code sends the user to the subscription screen instead of showing
 * an error.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class PassengerViagensBrowseActivity extends PassengerBaseActivity {
    private SwipeRefreshLayout swipe;
    private RecyclerView recycler;
    private TextView emptyView;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_list;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.viagens_browse);
    }

    @Override
    protected void onPageReady() {
        swipe = findViewById(R.id.swipeRefresh);
        recycler = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        swipe.setColorSchemeColors(getColor(R.color.motora_accent));
        // The first show and every pull-to-refresh both go through load, which stops the refresh
        // spinner itself.
        swipe.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().viagensTripList(MotoraApiClient.params());
            runOnUiThread(() -> {
                // The loader and the swipe spinner are both cleared before the result is checked,
                // so a failure leaves neither running.
                setLoading(false);
                swipe.setRefreshing(false);
                if (!result.ok) {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }
                JSONArray trips = result.json.optJSONArray("trips");
                List<JSONObject> list = JsonUtil.asList(trips);
                recycler.setLayoutManager(new LinearLayoutManager(this));
                // Each load sets a fresh adapter that replaces the old list, with requestSeat as
                // the click callback.
                recycler.setAdapter(new ViagensTripAdapter(list, this::requestSeat));
                // The empty text is shown only for an empty list; otherwise it is hidden and
                // blanked.
                emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                emptyView.setText(list.isEmpty() ? getString(R.string.viagens_empty) : "");
            });
        });
    }

    private void requestSeat(JSONObject trip) {
        // A trip without a positive id is ignored, so no request is sent for that row.
        int tripId = trip.optInt("id", 0);
        if (tripId <= 0) {
            return;
        }
        setLoading(true);
        runApi(() -> {
            // The request always asks for one seat.
            MotoraApiClient.ApiResult result = api().viagensRequestCreate(tripId, 1);
            runOnUiThread(() -> {
                setLoading(false);
                if (result.ok) {
                    toast(getString(R.string.viagens_requested));
                } else if ("viagens_pay_required".equals(result.json.optString("error_code"))) {
                    open(PassengerViagensSubscriptionActivity.class);
                } else {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                }
            });
        });
    }
}
