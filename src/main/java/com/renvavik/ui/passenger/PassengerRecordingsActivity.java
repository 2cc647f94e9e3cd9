/*
 * Shows the passenger's ride recordings in a pull-to-refresh list. onPageReady wires up the list
 * and the refresh gesture and starts the first load. Each load fetches the library through runApi
 * and hands the recordings array to the adapter on the UI thread.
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

public class PassengerRecordingsActivity extends PassengerBaseActivity {

    private SwipeRefreshLayout swipe;
    private RecyclerView recycler;
    private RecordingAdapter adapter;
    private TextView emptyView;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_passenger_list;
    }

    @Override
    protected CharSequence getPageTitle() {
        return getString(R.string.nav_gravacoes);
    }

    @Override
    protected void onPageReady() {
        swipe = findViewById(R.id.swipeRefresh);
        recycler = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        adapter = new RecordingAdapter();
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        swipe.setColorSchemeColors(getColor(R.color.motora_accent));
        // Pulling down reruns the same load that filled the list the first time.
        swipe.setOnRefreshListener(this::load);
        load();
    }

    private void load() {
        setLoading(true);
        runApi(() -> {
            MotoraApiClient.ApiResult result = api().rideRecordingMyLibrary();
            runOnUiThread(() -> {
                setLoading(false);
                // The loading state and the refresh spinner are both cleared before the result is
                // checked, so a failure leaves neither showing.
                swipe.setRefreshing(false);
                if (!result.ok) {
                    toast(result.error != null ? result.error : getString(R.string.error_generic));
                    return;
                }
                JSONArray recs = result.json.optJSONArray("recordings");
                List<JSONObject> list = JsonUtil.asList(recs);
                adapter.setItems(list);
                // A failed request returns above and keeps the previous items. Otherwise an empty
                // list shows the no-recordings message, and a non-empty one hides the label and
                // blanks its text.
                emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                emptyView.setText(list.isEmpty() ? getString(R.string.no_recordings) : "");
            });
        });
    }
}
