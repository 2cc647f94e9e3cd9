/*
 * Loads the driver's ride history and shows each ride as a three-line text row; pulling to refresh
 * runs the same load again. Each successful load builds the rows with line and installs a new
 * adapter. The empty view is shown only when the server returns no rides.
 */
package com.renvavik.ui.driver;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvavik.R;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Histórico de corridas do motorista: uma linha por corrida (data, status, rota, valor), com
 * puxar para atualizar.
 */
public class DriverHistoryActivity extends DriverBaseActivity {

    private SwipeRefreshLayout swipe;
    private RecyclerView recycler;
    private TextView emptyView;

    @Override
    protected int getLayoutRes() {
        // Uses the passenger list layout, so that layout must contain swipeRefresh, recyclerView
        // and emptyView.
        return R.layout.activity_passenger_list;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_historico);
    }

    @Override
    protected void onPageReady() {
        swipe = findViewById(R.id.swipeRefresh);
        recycler = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        swipe.setColorSchemeColors(getColor(R.color.motora_accent));
        swipe.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().driverRideHistoryList();
            runOnUiThread(() -> {
                setLoading(false);
                // The refresh indicator is stopped on failure as well as on success.
                swipe.setRefreshing(false);
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                List<String> lines = new ArrayList<>();
                for (JSONObject ride : JsonUtil.asList(r.json.optJSONArray("rides"))) {
                    lines.add(line(ride));
                }
                // A new adapter replaces the rows from any earlier load.
                recycler.setAdapter(new DriverSimpleTextAdapter(lines));
                emptyView.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
                emptyView.setText(lines.isEmpty() ? getString(R.string.driver_history_empty) : "");
            });
        });
    }

    /**
     * "#12 · 2024-05-01 14:30 · Concluída", then the route, then value, distance and passenger.
     */
    private static String line(JSONObject ride) {
        String when = JsonUtil.str(ride, "created_at");
        // Strings longer than 16 characters are cut to 16; for a timestamp of the form yyyy-MM-dd
        // HH:mm:ss, this drops the seconds. Shorter strings are kept as they are.
        if (when.length() > 16) {
            when = when.substring(0, 16);
        }
        String pax = JsonUtil.str(ride, "passenger_name");
        return "#" + ride.optInt("id", 0) + " · " + when + " · "
                + JsonUtil.rideStatusPt(JsonUtil.str(ride, "status")) + "\n"
                + JsonUtil.str(ride, "origin_text") + " → " + JsonUtil.str(ride, "destination_text") + "\n"
                + JsonUtil.money(ride.optDouble("price_total", 0))
                + String.format(Locale.getDefault(), " · %.1f km", ride.optDouble("distance_km", 0))
                + (pax.isEmpty() ? "" : " · " + pax);
    }
}
