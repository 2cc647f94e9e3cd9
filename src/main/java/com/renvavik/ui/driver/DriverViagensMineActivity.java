/*
 * Shows the driver's published trips, with a banner of alert messages above them. `load` fetches
 * both lists in one background task and redraws the banner and rows, and pulling to refresh runs
 * it again. Tapping a row fetches that trip's seat requests and lists them in a dialog. Picking a
 * pending request offers accept or reject, and a successful status change reloads the whole
 * screen. The `trips` field keeps the same order as the adapter's lines so a row position maps to
 * its trip.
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
import com.renvavik.util.MotoraUi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Viagens do motorista: avisos no topo e as viagens publicadas. Tocar numa viagem abre os pedidos
 * de vaga; um pedido pendente é confirmado ou recusado.
 */
public class DriverViagensMineActivity extends DriverBaseActivity {

    private TextView alertsBanner;
    private TextView emptyView;
    private SwipeRefreshLayout swipe;
    private RecyclerView recycler;
    /**
     * Holds the trip JSON objects behind the rows. Index i is the trip shown in row i.
     */
    private final List<JSONObject> trips = new ArrayList<>();

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_driver_viagens_mine;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_viagens);
    }

    @Override
    protected void onPageReady() {
        alertsBanner = findViewById(R.id.alertsBanner);
        emptyView = findViewById(R.id.emptyView);
        swipe = findViewById(R.id.swipeRefresh);
        recycler = findViewById(R.id.recyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // Rows come from DriverSimpleTextAdapter (text only); each attached row opens its trip.
        recycler.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                row.setOnClickListener(v -> {
                    int pos = recycler.getChildAdapterPosition(v);
                    // A position of -1, or one past the end after a reload shrank the list, is
                    // ignored.
                    if (pos >= 0 && pos < trips.size()) {
                        openRequests(trips.get(pos));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });
        swipe.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            // The two requests run one after the other in the same task, and the UI is updated
            // once both replies are in.
            MotoraApiClient.ApiResult mine = api().viagensTripMine();
            MotoraApiClient.ApiResult alerts = api().viagensDriverAlerts();
            runOnUiThread(() -> {
                setLoading(false);
                swipe.setRefreshing(false);
                // Alerts are optional: a failure or an empty list just hides the banner.
                List<String> msgs = new ArrayList<>();
                if (alerts.ok) {
                    for (JSONObject a : JsonUtil.asList(alerts.json.optJSONArray("alerts"))) {
                        msgs.add(JsonUtil.str(a, "message"));
                    }
                }
                alertsBanner.setVisibility(msgs.isEmpty() ? View.GONE : View.VISIBLE);
                alertsBanner.setText(String.join("\n", msgs));
                // On failure `trips` and the adapter are left untouched, so the previous rows stay
                // visible. The banner has already been updated above.
                if (!mine.ok) {
                    toast(mine.error != null ? mine.error : getString(R.string.error_generic));
                    return;
                }
                trips.clear();
                trips.addAll(JsonUtil.asList(mine.json.optJSONArray("trips")));
                List<String> lines = new ArrayList<>();
                for (JSONObject t : trips) {
                    int pending = t.optInt("pending_count", 0);
                    // For example, origin "A", destination "B", depart_at "08:00", 3 seats, price
                    // 25 and 2 pending give three lines. A fourth line with the pending label and
                    // 2 is added only when pending_count is above 0.
                    lines.add(JsonUtil.str(t, "origin_text") + " → " + JsonUtil.str(t, "destination_text")
                            + "\nSaída: " + JsonUtil.str(t, "depart_at")
                            + "\nVagas: " + t.optInt("seats_available", 0) + " · "
                            + JsonUtil.money(t.optDouble("price_per_seat", 0)) + "/assento"
                            + (pending > 0 ? "\n" + getString(R.string.driver_viagens_pending) + ": " + pending : ""));
                }
                recycler.setAdapter(new DriverSimpleTextAdapter(lines));
                emptyView.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
                // Set on every successful load, whether or not the view is visible.
                emptyView.setText(R.string.driver_viagens_empty);
            });
        });
    }

    private void openRequests(JSONObject trip) {
        int tripId = trip.optInt("id", 0);
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().viagensDriverRequestsList(tripId);
            runOnUiThread(() -> {
                setLoading(false);
                if (!r.ok) {
                    toast(r.error != null ? r.error : getString(R.string.error_generic));
                    return;
                }
                List<JSONObject> reqs = JsonUtil.asList(r.json.optJSONArray("requests"));
                if (reqs.isEmpty()) {
                    toast(getString(R.string.driver_viagens_no_requests));
                    return;
                }
                // Each entry reads as name · seats vaga(s) · status label, with seats defaulting
                // to 1 when absent. The index of an entry is the index into `reqs`, which the item
                // listener uses.
                String[] items = new String[reqs.size()];
                for (int i = 0; i < items.length; i++) {
                    JSONObject request = reqs.get(i);
                    items[i] = JsonUtil.str(request, "passenger_name") + " · " + request.optInt("seats", 1)
                            + " vaga(s) · " + JsonUtil.str(request, "status_label");
                }
                // Picking an item closes the list and passes that request to `answer`. The close
                // button only dismisses the dialog.
                MotoraUi.alert(this)
                        .setTitle(R.string.driver_viagens_requests_title)
                        .setItems(items, (d, which) -> answer(reqs.get(which)))
                        .setNegativeButton(R.string.close, null)
                        .show();
            });
        });
    }

    /**
     * Only pending requests can be answered; the others were already decided.
     */
    private void answer(JSONObject req) {
        // The status is compared case-insensitively, so "PENDING" also counts. Any other status
        // ends the method without a message.
        if (!"pending".equalsIgnoreCase(JsonUtil.str(req, "status"))) {
            return;
        }
        int requestId = req.optInt("id", 0);
        MotoraUi.alert(this)
                .setMessage(getString(R.string.driver_viagens_request_msg,
                        JsonUtil.str(req, "passenger_name"), req.optInt("seats", 1)))
                .setPositiveButton(R.string.driver_viagens_confirm, (d, w) -> setStatus(requestId, "accepted"))
                .setNegativeButton(R.string.driver_viagens_reject, (d, w) -> setStatus(requestId, "rejected"))
                .show();
    }

    private void setStatus(int requestId, String status) {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult r = api().viagensRequestSetStatus(requestId, status);
            runOnUiThread(() -> {
                setLoading(false);
                // Shows the saved message on success. On failure it shows the server error, or the
                // generic error when none was returned.
                toast(r.ok ? getString(R.string.saved_ok)
                        : r.error != null ? r.error : getString(R.string.error_generic));
                // After a reload, pending counts and seat numbers reflect the new status.
                if (r.ok) {
                    load();
                }
            });
        });
    }
}
