/*
 * Lists the passenger's own trip requests and lets them agree to one. load fetches the requests
 * through runApi, stops both spinners and rebuilds the adapter, showing an empty message when
 * there are none; pull-to-refresh calls load again. agree sends the request id and, on success,
 * reloads the list so it reflects the new state.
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

public class PassengerViagensMineActivity extends PassengerBaseActivity {
    private SwipeRefreshLayout swipe;
    private RecyclerView recycler;
    private TextView emptyView;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_list;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_viagens);
    }

    @Override
    protected void onPageReady() {
        swipe = findViewById(R.id.swipeRefresh);
        recycler = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        swipe.setColorSchemeColors(getColor(R.color.motora_accent));
        swipe.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().viagensPassengerMine();
            runOnUiThread(() -> {
                setLoading(false);
                // The swipe spinner is stopped on both success and failure, since a refresh
                // started by a pull also lands here.
                swipe.setRefreshing(false);
                if (!result.ok) {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }
                // The rows come from the "requests" array of the reply.
                JSONArray rows = result.json.optJSONArray("requests");
                List<JSONObject> list = JsonUtil.asList(rows);
                recycler.setLayoutManager(new LinearLayoutManager(this));
                // A new adapter is set on every load, with agree as the callback for each row's
                // action.
                recycler.setAdapter(new ViagensMineAdapter(list, this::agree));
                emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                emptyView.setText(list.isEmpty() ? getString(R.string.viagens_mine_empty) : "");
            });
        });
    }

    private void agree(JSONObject row) {
        // Uses request_id, not id; a row without a positive one sends nothing.
        int reqId = row.optInt("request_id", 0);
        if (reqId <= 0) {
            return;
        }
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().viagensPassengerAgree(reqId);
            runOnUiThread(() -> {
                setLoading(false);
                // One toast covers both outcomes: the saved text on success, otherwise the server
                // error or the generic one.
                toast(result.ok ? getString(R.string.saved_ok) : (result.error != null ? result.error : getString(R.string.error_generic)));
                if (result.ok) {
                    // Reload only after success, so the list is refreshed from the server.
                    load();
                }
            });
        });
    }
}
